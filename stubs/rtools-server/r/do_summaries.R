# Summaries: per numeric column (and per group of group_column when given) the number of values,
# missing values, mean, standard deviation, minimum, quartiles, median and maximum.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
g <- arg("group_column")
m <- numeric_matrix(d[setdiff(names(d), g)])
groups <- if (nzchar(g)) factor(column(d, g)) else factor(rep("all", nrow(d)))
stats <- function(x) {
  q <- quantile(x, c(0, 0.25, 0.5, 0.75, 1), na.rm = TRUE, names = FALSE)
  c(n = sum(!is.na(x)), missing = sum(is.na(x)), mean = mean(x, na.rm = TRUE), sd = sd(x, na.rm = TRUE),
    min = q[1], first_quartile = q[2], median = q[3], third_quartile = q[4], max = q[5])
}
res <- do.call(rbind, lapply(levels(groups), function(l) {
  s <- t(apply(m[groups == l, , drop = FALSE], 2, stats))
  data.frame(group = l, variable = colnames(m), signif(s, 4), check.names = FALSE)
}))
if (!nzchar(g)) res$group <- NULL
write_table(res, "summaries.csv", row.names = FALSE)
