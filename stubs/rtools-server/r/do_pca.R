# PCA (prcomp) of the columns (objects) of a data matrix whose rows are the variables, on the
# correlation or the covariance matrix; plot of the objects on the first two components.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
m <- numeric_matrix(read_input())
pca <- prcomp(t(m), scale. = arg("analysis", "cor") == "cor")
write_table(round(pca$x, 4), "pca_scores.csv")
write_table(round(pca$rotation, 4), "pca_loadings.csv")
write_table(round(summary(pca)$importance, 4), "pca_importance.csv")
g <- list_arg("groups")
cols <- list_arg("colors")
if (length(g) > 0) {
  g <- groups_arg("groups", ncol(m))
  f <- factor(g, levels = unique(g))
  if (length(cols) < nlevels(f)) cols <- rainbow(nlevels(f))
  point_cols <- cols[as.integer(f)]
} else {
  point_cols <- if (length(cols) == ncol(m)) cols else "steelblue"
}
# labels_size: pixels; a character of the 8 pt font at 300 ppi is about 33 px
cex <- num_arg("labels_size", 33) / 33
png("pca.png", width = 1800, height = 1800, res = 300, pointsize = 8)
if (length(g) > 0) {
  gn <- list_arg("col_names")
  if (length(gn) != nlevels(f)) gn <- levels(f)
  par(mar = c(par("mar")[1:3], legend_lines(gn)))
}
plot(pca$x[, 1], pca$x[, 2], col = point_cols, pch = 19,
     xlab = sprintf("PC1 (%.1f%%)", 100 * summary(pca)$importance[2, 1]),
     ylab = sprintf("PC2 (%.1f%%)", 100 * summary(pca)$importance[2, min(2, ncol(pca$x))]), main = "PCA")
text(pca$x[, 1], pca$x[, 2], rownames(pca$x), pos = 3, cex = cex)
if (length(g) > 0) legend(par("usr")[2], par("usr")[4], legend = gn, col = cols[seq_len(nlevels(f))], pch = 19, xpd = TRUE)
invisible(dev.off())
