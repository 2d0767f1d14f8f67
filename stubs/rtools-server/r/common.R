# Shared by the stand-in's action scripts (see ../server.py): the posted arguments and files.
suppressMessages(library(jsonlite))
spec <- fromJSON(commandArgs(trailingOnly = TRUE)[1], simplifyVector = FALSE)
options(warn = 1)

# A text argument, or default when it is missing or blank.
arg <- function(name, default = "") {
  v <- spec$args[[name]]
  if (is.null(v) || !nzchar(trimws(v))) default else trimws(v)
}
num_arg <- function(name, default) {
  v <- suppressWarnings(as.numeric(arg(name)))
  if (is.na(v)) default else v
}
flag_arg <- function(name, default = TRUE) toupper(arg(name, if (default) "TRUE" else "FALSE")) == "TRUE"
# A comma separated list argument ("0,1,0,1" or "red, blue").
list_arg <- function(name) {
  v <- arg(name)
  if (!nzchar(v)) character(0) else trimws(strsplit(v, ",")[[1]])
}
input <- function(key) {
  f <- spec$files[[key]]
  if (is.null(f) || !file.exists(f)) stop("Missing input file: ", key)
  if (file.info(f)$size == 0) stop("The input file ", key, " is empty")
  f
}
# A table from the posted file: header on, separator and decimal mark from the form.
read_input <- function(key = "csv", row_names = TRUE, header = TRUE) {
  sep <- spec$args$separator
  if (is.null(sep) || sep == "") sep <- ","
  if (sep == " ") sep <- ""
  read.table(input(key), header = header, sep = sep, dec = arg("decimals", "."), quote = "\"'", strip.white = TRUE,
             comment.char = "", check.names = FALSE, stringsAsFactors = FALSE,
             row.names = if (row_names) 1 else NULL)
}
# The numeric columns of a table as a matrix; an error when there is none.
numeric_matrix <- function(d) {
  keep <- vapply(d, is.numeric, TRUE)
  if (!any(keep)) stop("The input has no numeric columns (check the separator)")
  as.matrix(d[, keep, drop = FALSE])
}
# The per-column groups argument, checked against the number of columns.
groups_arg <- function(name, ncols) {
  g <- list_arg(name)
  if (length(g) != ncols) stop(sprintf("'%s' names %d groups but the input has %d data columns", name, length(g), ncols))
  g
}
column <- function(d, name) {
  if (!name %in% names(d)) stop("No column named '", name, "' in the input; columns: ", paste(names(d), collapse = ", "))
  d[[name]]
}
# Lines of right margin that hold a legend of these labels beside the plot, drawn there with
# legend(par("usr")[2], par("usr")[4], ..., xpd = TRUE): every name shows and no point is covered.
legend_lines <- function(labels) 2 + (max(strwidth(labels, "inches")) + 6 * par("cin")[1]) / par("csi")
open_png <- function(file, width = 1500, height = 1500, res = 300, pointsize = 8) {
  png(file, width = num_arg("width", width), height = num_arg("height", height),
      res = num_arg("resolution", res), pointsize = num_arg("pointsize", pointsize))
}
# Tab separated, or comma separated for a .csv name.
write_table <- function(x, file, row.names = TRUE) {
  write.table(x, file, sep = if (grepl("\\.csv$", file)) "," else "\t", quote = FALSE,
              row.names = row.names, col.names = if (row.names) NA else TRUE)
}
file_name <- function(text, default) {
  n <- gsub("[^A-Za-z0-9_.-]+", "_", text)
  if (nzchar(n)) n else default
}
