# Shared by the two heatmap actions: the input matrix, its scaling, clustering and colour breaks.
m <- numeric_matrix(read_input())
if (nrow(m) < 2 || ncol(m) < 2) stop("A heatmap needs at least two rows and two data columns")
dendrogram <- arg("dendrogram", "both")
cluster_rows <- dendrogram %in% c("row", "both")
cluster_cols <- dendrogram %in% c("col", "both")
scale_by <- arg("scale", "none")
scaled <- switch(scale_by, row = t(scale(t(m))), column = scale(m), m)
scaled[is.na(scaled)] <- 0
# Colours and breaks: "auto" spreads the three colours over the range, "quantiles" breaks at the
# three quantiles, "numbers" at the given ranges with their own colours.
colour_scale <- function(range_mode) {
  v <- as.vector(scaled)
  if (range_mode == "numbers") {
    ranges <- list_arg("range_numbers")
    cols <- list_arg("range_numbers_colors")
    if (length(ranges) == 0 || length(ranges) != length(cols)) stop("Give as many colours as ranges (e.g. 1:10,11:20 and red,blue)")
    bounds <- t(sapply(strsplit(ranges, ":"), as.numeric))
    if (anyNA(bounds)) stop("Ranges must look like 1:10,11:20")
    return(list(breaks = c(bounds[1, 1], bounds[, 2]), colors = cols))
  }
  if (range_mode == "quantiles") {
    q <- quantile(v, c(num_arg("quantile1", 0.3), num_arg("quantile2", 0.6), num_arg("quantile3", 0.9)))
    breaks <- unique(c(min(v), q, max(v)))
    cols <- colorRampPalette(c(arg("color1", "dodgerblue4"), arg("color2", "white"), arg("color3", "firebrick")))(length(breaks) - 1)
    return(list(breaks = breaks, colors = cols))
  }
  suffix <- if (range_mode == "auto") "_auto" else ""
  list(breaks = seq(min(v), max(v), length.out = 101),
       colors = colorRampPalette(c(arg(paste0("color1", suffix), arg("color1", "dodgerblue4")),
                                   arg(paste0("color2", suffix), arg("color2", "white")),
                                   arg(paste0("color3", suffix), arg("color3", "firebrick"))))(100))
}
