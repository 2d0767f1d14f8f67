# Grouped barplot: variables in rows (first column: their names), iterations in columns; the bars
# of each variable side by side, one per chosen iteration (all when none is named).
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
m <- numeric_matrix(read_input())
its <- list_arg("iterations")
if (length(its)) {
  missing <- setdiff(its, colnames(m))
  if (length(missing)) stop("No iteration (column) named: ", paste(missing, collapse = ", "))
  m <- m[, its, drop = FALSE]
}
if (ncol(m) < 2) stop("A grouped barplot needs two or more iterations")
cols <- list_arg("colors")
if (length(cols) < ncol(m)) cols <- rainbow(ncol(m))
open_png(paste0(file_name(arg("title"), "grouped_barplot"), ".png"), 3600, 2000, 300, 10)
par(mar = c(10, 5, 4, 2))
barplot(t(m), beside = TRUE, col = cols, las = 2, main = arg("title"), ylab = arg("ylab", "Counts"),
        legend.text = colnames(m), args.legend = list(x = "topright", bty = "n"))
invisible(dev.off())
