# Barplot per iteration: variables in rows (first column: their names), iterations in columns;
# one barplot_<iteration>.png per iteration, a bar per variable.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
m <- numeric_matrix(read_input())
for (it in colnames(m)) {
  open_png(paste0("barplot_", file_name(it, "iteration"), ".png"), 3000, 2000, 300, 10)
  par(mar = c(10, 5, 4, 2))
  barplot(m[, it], names.arg = rownames(m), las = 2, col = arg("color", "steelblue"),
          main = paste(arg("title", "Barplot"), it), ylab = arg("ylab", "Counts"))
  invisible(dev.off())
}
