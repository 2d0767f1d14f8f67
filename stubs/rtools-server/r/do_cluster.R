# Cluster analysis of a data table: hierarchical (dist metric, hclust method, of the columns or the
# rows) and k-means of the columns on their correlation. The number of clusters is the fixed
# number when given, else the combo's, else ("auto") the best average silhouette.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
suppressMessages(library(cluster))
m <- numeric_matrix(read_input())
by_columns <- arg("por_columnas", "columns") != "rows"
x <- if (by_columns) t(m) else m
if (nrow(x) < 3) stop("Clustering needs at least three objects")
hc <- hclust(dist(x, method = arg("metric", "euclidean")), method = arg("method", "complete"))
cor_dist <- as.dist(1 - cor(m, method = arg("correlation", "pearson")))
k <- num_arg("num_clusters", suppressWarnings(as.numeric(arg("clusters", "auto"))))
kmax <- min(10, nrow(x) - 1, ncol(m) - 1)
if (is.na(k)) {
  ks <- 2:max(2, kmax)
  k <- ks[which.max(sapply(ks, function(k) mean(silhouette(cutree(hc, k), dist(x))[, 3])))]
}
if (k < 2 || k > nrow(x) - 1) stop(sprintf("The number of clusters must be between 2 and %d", nrow(x) - 1))
set.seed(1)
km <- kmeans(as.matrix(cor_dist), centers = min(k, ncol(m) - 1), nstart = 10)
write_table(data.frame(object = rownames(x), hierarchical_cluster = cutree(hc, k)), "hierarchical_clusters.csv", row.names = FALSE)
write_table(data.frame(column = colnames(m), kmeans_cluster = km$cluster), "kmeans_clusters.csv", row.names = FALSE)
g <- list_arg("groups")
labels <- rownames(x)
if (length(g) > 0 && by_columns) {
  g <- groups_arg("groups", ncol(m))
  gn <- list_arg("group_names")
  f <- factor(g, levels = unique(g))
  labels <- paste0(labels, " (", if (length(gn) == nlevels(f)) gn[as.integer(f)] else g, ")")
}
open_png("hierarchical_cluster.png", 2000, 1500, 300, 8)
plot(hc, labels = labels, main = sprintf("Hierarchical cluster (%s, %s)", arg("metric", "euclidean"), arg("method", "complete")), xlab = "", sub = "")
rect.hclust(hc, k = k, border = rainbow(k))
invisible(dev.off())
open_png("kmeans_cluster.png", 2000, 1500, 300, 8)
clusplot(as.matrix(cor_dist), km$cluster, color = TRUE, labels = 2, lines = 0, main = sprintf("K-means on %s correlation", arg("correlation", "pearson")))
invisible(dev.off())
