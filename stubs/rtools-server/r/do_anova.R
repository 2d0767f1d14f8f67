# ANOVA. analysis 0: per row, the values of the columns by their groups ("groups": one group per
# data column). 1: one way, term1 (dependent column) by term2. 2: two way, term1_2way (dependent)
# by term2_2way and term3_2way with their interaction.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
type <- arg("analysis", "0")
if (type == "0") {
  m <- numeric_matrix(read_input())
  g <- factor(groups_arg("groups", ncol(m)))
  if (nlevels(g) < 2) stop("ANOVA needs at least two groups")
  res <- t(apply(m, 1, function(v) {
    s <- summary(aov(v ~ g))[[1]]
    c(F_value = s[1, "F value"], p_value = s[1, "Pr(>F)"])
  }))
  res <- cbind(res, p_adjusted_BH = p.adjust(res[, "p_value"], "BH"))
  write_table(signif(res, 4), "anova_results.csv")
} else {
  d <- read_input(row_names = FALSE)
  terms <- if (type == "1") c(arg("term1"), arg("term2")) else c(arg("term1_2way"), arg("term2_2way"), arg("term3_2way"))
  if (any(!nzchar(terms))) stop("Give the column names of every term")
  for (t in terms) column(d, t)
  for (t in terms[-1]) d[[t]] <- factor(d[[t]])
  f <- as.formula(paste0("`", terms[1], "` ~ ", paste0("`", terms[-1], "`", collapse = " * ")))
  fit <- aov(f, data = d)
  sink("anova_results.txt")
  print(f)
  print(summary(fit))
  print(TukeyHSD(fit))
  sink()
  png("anova_boxplot.png", width = 1800, height = 1500, res = 300, pointsize = 8)
  boxplot(f, data = d, col = "lightblue", las = 2, main = "ANOVA")
  invisible(dev.off())
}
