# Boxplot: one box per numeric column, or per group of group_column within each numeric column;
# the statistics of every box in boxplot_statistics.csv.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
g <- arg("group_column")
m <- numeric_matrix(d[setdiff(names(d), g)])
cols <- list_arg("colors")
open_png(paste0(file_name(arg("title"), "boxplot"), ".png"), 2500, 2500, 300, 10)
par(mar = c(10, 5, 4, 2))
if (nzchar(g)) {
  groups <- factor(column(d, g))
  long <- data.frame(value = as.vector(m), group = rep(groups, ncol(m)),
                     variable = factor(rep(colnames(m), each = nrow(m)), levels = colnames(m)))
  b <- boxplot(value ~ group + variable, data = long, las = 2, xlab = "", main = arg("title"),
               ylab = arg("ylab"), col = if (length(cols)) cols else rainbow(nlevels(groups)))
} else {
  b <- boxplot(as.data.frame(m), las = 2, main = arg("title"), ylab = arg("ylab"),
               col = if (length(cols)) cols else "lightblue")
}
invisible(dev.off())
stats <- t(b$stats)
dimnames(stats) <- list(b$names, c("lower_whisker", "first_quartile", "median", "third_quartile", "upper_whisker"))
write_table(cbind(signif(stats, 4), n = b$n), "boxplot_statistics.csv")
