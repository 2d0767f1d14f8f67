# Diversity indices of each sample (column) of a counts table (rows: taxa), with vegan.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
suppressMessages(library(vegan))
m <- t(numeric_matrix(read_input()))
res <- data.frame(sha1 = diversity(m, "shannon"), sim1 = diversity(m, "simpson"),
                  invsimp = diversity(m, "invsimpson"), unbias.simp = simpson.unb(m),
                  alpha = suppressWarnings(fisher.alpha(m)), check.names = FALSE)
write_table(round(res, 4), "diversity_indices.csv")
open_png("diversity_indices.png", 2000, 1500)
par(mfrow = c(2, 3))
for (n in names(res)) barplot(res[[n]], names.arg = rownames(res), main = n, las = 2, col = "steelblue")
invisible(dev.off())
