# Fisher's exact test of independence on a contingency table (rows x columns of counts); the
# alternative applies to 2 x 2 tables, the Monte Carlo p-value to larger ones.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
m <- numeric_matrix(read_input())
alternative <- arg("alternative", "two.sided")
test <- fisher.test(m, alternative = alternative, simulate.p.value = flag_arg("montecarlo", FALSE),
                    B = 10000, workspace = 2e7)
sink("fisher_test.txt")
print(test)
sink()
res <- data.frame(p_value = signif(test$p.value, 4), alternative = test$alternative)
if (!is.null(test$estimate))
  res <- cbind(res, odds_ratio = signif(test$estimate, 4), conf_low = signif(test$conf.int[1], 4),
               conf_high = signif(test$conf.int[2], 4))
write_table(res, "fisher_test.csv", row.names = FALSE)
