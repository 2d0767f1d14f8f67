# Student-Newman-Keuls test of term1 (dependent column) by the groups of term2, at level alpha
# (term3), with the studentized range distribution of base R (ptukey/qtukey).
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE)
y <- column(d, arg("term1"))
g <- factor(column(d, arg("term2")))
alpha <- num_arg("term3", 0.05)
if (!is.numeric(y)) stop("Column '", arg("term1"), "' is not numeric")
if (nlevels(g) < 2) stop("SNK needs at least two groups")
fit <- aov(y ~ g)
mse <- deviance(fit) / df.residual(fit)
dfe <- df.residual(fit)
means <- sort(tapply(y, g, mean), decreasing = TRUE)
n <- tapply(y, g, length)[names(means)]
k <- length(means)
rows <- list()
for (i in 1:(k - 1)) for (j in (i + 1):k) {
  p <- j - i + 1
  se <- sqrt(mse / 2 * (1 / n[i] + 1 / n[j]))
  q <- (means[i] - means[j]) / se
  rows[[length(rows) + 1]] <- data.frame(comparison = paste(names(means)[i], "-", names(means)[j]),
    difference = means[i] - means[j], steps = p, q = q, q_critical = qtukey(1 - alpha, p, dfe),
    p_value = ptukey(q, p, dfe, lower.tail = FALSE))
}
res <- do.call(rbind, rows)
res$significant <- res$q > res$q_critical
write_table(format(res, digits = 4), "snk_test.csv", row.names = FALSE)
write_table(data.frame(group = names(means), mean = signif(means, 4), n = n), "snk_means.csv", row.names = FALSE)
