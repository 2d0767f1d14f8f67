# Reformat: a long table (one row per observation: variable, iteration, value) into the row x
# column table the heatmap and barplot scripts read; repeated observations summed or averaged,
# missing ones 0.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
v <- column(d, arg("row_column"))
it <- column(d, arg("iteration_column"))
x <- column(d, arg("value_column"))
if (!is.numeric(x)) stop("Column '", arg("value_column"), "' is not numeric")
m <- tapply(x, list(factor(v, levels = unique(v)), factor(it, levels = unique(it))),
            if (arg("function", "sum") == "mean") mean else sum)
m[is.na(m)] <- 0
write_table(m, "reformatted.csv")
