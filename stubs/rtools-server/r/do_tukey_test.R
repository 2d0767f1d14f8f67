# Tukey's honest significant differences of term1 (dependent column) between the groups of term2,
# at level alpha (term3).
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
y <- column(d, arg("term1"))
g <- factor(column(d, arg("term2")))
alpha <- num_arg("term3", 0.05)
if (!is.numeric(y)) stop("Column '", arg("term1"), "' is not numeric")
if (nlevels(g) < 2) stop("The Tukey test needs at least two groups")
tukey <- TukeyHSD(aov(y ~ g), conf.level = 1 - alpha)
t <- tukey$g
res <- data.frame(comparison = rownames(t), difference = t[, "diff"], lower = t[, "lwr"], upper = t[, "upr"],
                  p_adjusted = t[, "p adj"])
res$significant <- res$p_adjusted < alpha
write_table(format(res, digits = 4), "tukey_test.csv", row.names = FALSE)
write_table(data.frame(group = levels(g), mean = signif(as.vector(tapply(y, g, mean)), 4), n = as.vector(table(g))),
            "tukey_means.csv", row.names = FALSE)
open_png("tukey_test.png", 2500, 2000, 300, 8)
par(mar = c(5, 10, 4, 2))
plot(tukey, las = 1)
invisible(dev.off())
