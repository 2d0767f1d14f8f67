# Average per group: the mean of each row over the columns of each group.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
m <- numeric_matrix(read_input())
g <- groups_arg("groups", ncol(m))
levels <- unique(g)
res <- sapply(levels, function(l) rowMeans(m[, g == l, drop = FALSE]))
res <- matrix(res, nrow = nrow(m), dimnames = list(rownames(m), NULL))
names <- list_arg("group_names")
colnames(res) <- if (length(names) == length(levels)) names else levels
write_table(round(res, 4), "average_per_group.csv")
