# Scatter plot of one column (column_x) against another (column_y), with the least squares line
# and its equation; the fit's summary in regression.txt.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
x <- column(d, arg("column_x"))
y <- column(d, arg("column_y"))
if (!is.numeric(x) || !is.numeric(y)) stop("The X and Y columns must be numeric")
fit <- lm(y ~ x)
open_png(paste0(file_name(arg("title"), "plot_xy"), ".png"), 2500, 2500, 300, 10)
plot(x, y, pch = 19, col = arg("color", "blue"), main = arg("title"),
     xlab = arg("xlab", arg("column_x")), ylab = arg("ylab", arg("column_y")))
abline(fit, col = "red")
legend("topleft", bty = "n", legend = sprintf("y = %.4g + %.4g x   R2 = %.3f", coef(fit)[1], coef(fit)[2],
       summary(fit)$r.squared))
invisible(dev.off())
sink("regression.txt")
print(summary(fit))
sink()
