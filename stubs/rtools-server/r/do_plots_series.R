# Time series plot: one line per variable (column); the first column is the time when time_column
# is TRUE, else the rows are the times 1..n.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
if (flag_arg("time_column")) {
  x <- d[[1]]
  d <- d[-1]
} else {
  x <- seq_len(nrow(d))
}
m <- numeric_matrix(d)
cols <- list_arg("colors")
if (length(cols) < ncol(m)) cols <- rainbow(ncol(m))
open_png(paste0(file_name(arg("graph_name"), "series"), ".png"), 3600, 2500, 300, 10)
par(mar = c(5, 5, 4, legend_lines(colnames(m))), xpd = TRUE)
matplot(if (is.numeric(x)) x else seq_along(x), m, type = "o", pch = 19, lty = 1, col = cols,
        main = arg("title"), xlab = if (flag_arg("time_column")) names(read_input(row_names = FALSE))[1] else "Time",
        ylab = arg("ylab", "Counts"), xaxt = if (is.numeric(x)) "s" else "n")
if (!is.numeric(x)) axis(1, at = seq_along(x), labels = x)
legend(par("usr")[2], par("usr")[4], legend = colnames(m), col = cols, lty = 1, pch = 19)
invisible(dev.off())
