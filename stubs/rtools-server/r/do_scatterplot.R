# Scatterplot matrix: every numeric column against every other, coloured by the groups of
# group_column when given; the correlation of each pair in correlations.csv.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
g <- arg("group_column")
groups <- if (nzchar(g)) factor(column(d, g)) else NULL
m <- numeric_matrix(d[setdiff(names(d), g)])
if (ncol(m) < 2) stop("The scatterplot needs at least two numeric columns")
palette <- if (is.null(groups)) "steelblue" else rainbow(nlevels(groups))
open_png(paste0(file_name(arg("title"), "scatterplot"), ".png"), 2500, 2500, 300, 10)
pairs(m, pch = 19, col = if (is.null(groups)) palette else palette[groups], main = arg("title"),
      oma = c(3, 3, 5, if (is.null(groups)) 3 else 12))
if (!is.null(groups)) {
  par(xpd = TRUE)
  legend("right", legend = levels(groups), col = palette, pch = 19, bty = "n")
}
invisible(dev.off())
write_table(round(cor(m, use = "pairwise.complete.obs"), 4), "correlations.csv")
