# Multiple testing correction: the p-values of one column adjusted by one of R's p.adjust methods,
# added to the table as a new column.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
name <- arg("column", "pvalue")
p <- column(d, name)
if (!is.numeric(p) || any(p < 0 | p > 1, na.rm = TRUE)) stop("Column '", name, "' must hold p-values between 0 and 1")
method <- arg("method", "BH")
if (!method %in% p.adjust.methods) stop("Unknown correction method: ", method)
d[[paste0(name, "_", method)]] <- signif(p.adjust(p, method = method), 4)
write_table(d, "mtc_results.csv", row.names = FALSE)
