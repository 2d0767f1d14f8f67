# Dynamic heatmap: an HTML (plotly) heatmap of a row x column table, rows and/or columns ordered by
# clustering. The zip holds heatmap.html with its support files at the root: htmlwidgets.js,
# plotly.js, plotly-htmlwidgets.css, plotly-latest.min.js, LICENSE (the client moves these five
# into heatmap_files/..., the paths heatmap.html names) and the other libraries it loads.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
source(file.path(Sys.getenv("RTOOLS_R"), "heatmap_common.R"))
suppressMessages(library(plotly))
if (cluster_rows) scaled <- scaled[hclust(dist(scaled))$order, , drop = FALSE]
if (cluster_cols) scaled <- scaled[, hclust(dist(t(scaled)))$order, drop = FALSE]
cs <- colour_scale(arg("heatmap_range", "quantiles"))
pos <- (cs$breaks - min(cs$breaks)) / diff(range(cs$breaks))
scale_steps <- lapply(seq_along(cs$colors), function(i) list(list(pos[i], cs$colors[i]), list(pos[i + 1], cs$colors[i])))
colorscale <- do.call(c, scale_steps)
p <- plot_ly(z = scaled, x = colnames(scaled), y = if (flag_arg("rownames")) rownames(scaled) else NULL,
             type = "heatmap", colorscale = colorscale, zmin = min(cs$breaks), zmax = max(cs$breaks))
p <- layout(p, title = arg("title"), margin = list(t = 5 * num_arg("margen_top", 12), l = 10 * num_arg("margen_lateral", 9)))
htmlwidgets::saveWidget(p, "heatmap.html", selfcontained = FALSE, libdir = "lib")
html <- readLines("heatmap.html")
places <- c("htmlwidgets.js" = "heatmap_files/htmlwidgets-0.8/", "plotly.js" = "heatmap_files/plotly-binding-4.7.0/",
            "plotly-htmlwidgets.css" = "heatmap_files/plotlyjs-1.27.1/", "plotly-latest.min.js" = "heatmap_files/plotlyjs-1.27.1/")
for (f in list.files("lib", recursive = TRUE, full.names = TRUE)) {
  base <- basename(f)
  if (!grepl("\\.(js|css)$", base) || !any(grepl(f, html, fixed = TRUE))) next
  file.copy(f, base, overwrite = TRUE)
  html <- gsub(f, paste0(if (base %in% names(places)) places[[base]] else "", base), html, fixed = TRUE)
}
writeLines(html, "heatmap.html")
license <- "/usr/share/doc/r-cran-plotly/copyright"
if (file.exists(license)) file.copy(license, "LICENSE") else writeLines("plotly.js: MIT license", "LICENSE")
unlink("lib", recursive = TRUE)
write_table(round(scaled, 4), "heatmap_values.csv")
