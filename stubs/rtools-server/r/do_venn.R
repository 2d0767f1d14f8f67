# Venn diagram of 2 to 6 lists (csv1..csv6: the items in the first column; header "1": the first
# line is a header). Writes venn_results/ (venn.html, venn.png, counts.csv and csv/ with the items
# of each region) to the job's out.zip, the page of the region counts to the job's venn/venn.html
# (it loads data/jquery.min.js, data/bootstrap.min.js and the N-set template data/<N>.png), and
# answers a page whose links name both: id="download" the zip's URL, id="venn" the page's path.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
keys <- intersect(paste0("csv", 1:6), names(spec$files))
if (length(keys) < 2) stop("Provide two files at least")
sets <- lapply(keys, function(k) {
  d <- read.csv(input(k), header = arg("header", "0") == "1", stringsAsFactors = FALSE, check.names = FALSE)
  unique(trimws(as.character(d[[1]])))
})
names(sets) <- sub("\\.[^.]*$", "", vapply(spec$files[keys], basename, ""))
names(sets) <- make.unique(names(sets))
n <- length(sets)
all_items <- unique(unlist(sets))
member <- sapply(sets, function(s) all_items %in% s)
member <- matrix(member, ncol = n, dimnames = list(all_items, names(sets)))
region <- apply(member, 1, function(r) paste(names(sets)[r], collapse = "_AND_"))
dir.create("venn_results/csv", recursive = TRUE)
counts <- as.data.frame(table(region = region), stringsAsFactors = FALSE)
counts <- counts[order(-counts$Freq), ]
write.csv(counts, "venn_results/counts.csv", row.names = FALSE, quote = FALSE)
for (r in unique(region)) writeLines(all_items[region == r], file.path("venn_results/csv", paste0(r, ".csv")))
png("venn_results/venn.png", width = 1800, height = 1800, res = 300, pointsize = 8)
if (n <= 5) {
  suppressMessages(library(VennDiagram))
  futile.logger::flog.threshold(futile.logger::ERROR, name = "VennDiagramLogger")
  grid::grid.draw(venn.diagram(sets, filename = NULL, fill = rainbow(n), alpha = 0.4, cex = 1, cat.cex = 0.9,
                              euler.d = FALSE, scaled = FALSE))
} else {
  par(mar = c(5, 14, 3, 2))
  barplot(rev(counts$Freq), names.arg = rev(counts$region), horiz = TRUE, las = 1, cex.names = 0.6, main = "Items per region")
}
invisible(dev.off())
rows <- paste0("<tr><td>", gsub("_AND_", " &amp; ", counts$region), "</td><td>", counts$Freq, "</td></tr>", collapse = "\n")
table <- paste0("<table class=\"table table-striped\"><tr><th>Region</th><th>Items</th></tr>\n", rows, "\n</table>")
writeLines(c("<html><head><meta charset=\"utf-8\"><title>Venn diagram</title></head><body>",
             "<h2>Venn diagram</h2><img src=\"venn.png\" style=\"max-width:100%\">", table, "</body></html>"),
           "venn_results/venn.html")
page <- file.path(dirname(spec$out), "venn")
dir.create(page)
writeLines(c("<html><head><meta charset=\"utf-8\"><title>Venn diagram</title>",
             "<script src=\"data/jquery.min.js\"></script><script src=\"data/bootstrap.min.js\"></script></head>",
             "<body class=\"container\"><h2>Venn diagram of", paste(names(sets), collapse = ", "), "</h2>",
             sprintf("<img src=\"data/%d.png\">", n), table, "</body></html>"), file.path(page, "venn.html"))
job <- sub("^https?://[^/]+/", "", spec$url)
writeLines(c("<html><body>", sprintf("<a href=\"%s/out.zip\" id=\"download\">Download results</a>", spec$url),
             sprintf("<a href=\"%s/venn\" id=\"venn\">Venn diagram</a>", job), "</body></html>"), ".answer")
