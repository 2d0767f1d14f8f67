# Heatmap image (pheatmap) of a row x column table, with clustering of rows and/or columns.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
source(file.path(Sys.getenv("RTOOLS_R"), "heatmap_common.R"))
suppressMessages(library(pheatmap))
cs <- colour_scale(arg("heatmap_range", "auto"))
name <- file_name(arg("title"), "heatmap")
pheatmap(scaled, color = cs$colors, breaks = cs$breaks, cluster_rows = cluster_rows, cluster_cols = cluster_cols,
         display_numbers = flag_arg("display_numbers_cells", FALSE), show_rownames = flag_arg("show_rownames"),
         show_colnames = flag_arg("show_colnames"), main = arg("title"), fontsize = num_arg("pointsize", 8),
         filename = paste0(name, ".png"), width = num_arg("width", 1500) / num_arg("resolution", 300),
         height = num_arg("height", 2500) / num_arg("resolution", 300))
write_table(round(scaled, 4), paste0(name, "_values.csv"))
