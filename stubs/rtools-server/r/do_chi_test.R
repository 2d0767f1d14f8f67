# Chi-square test: of independence on a contingency table (rows x columns of counts), or of
# goodness of fit (first data column: observed counts; second, when given: expected proportions).
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
m <- numeric_matrix(read_input())
mc <- flag_arg("montecarlo", FALSE)
if (arg("select_chi", "independence") == "goodness") {
  p <- if (ncol(m) > 1) m[, 2] / sum(m[, 2]) else rep(1 / nrow(m), nrow(m))
  test <- chisq.test(m[, 1], p = p, simulate.p.value = mc)
} else {
  test <- chisq.test(m, simulate.p.value = mc)
}
sink("chi_square_test.txt")
print(test)
sink()
write_table(round(test$expected, 4), "expected_frequencies.csv")
write_table(round(test$residuals, 4), "residuals.csv")
