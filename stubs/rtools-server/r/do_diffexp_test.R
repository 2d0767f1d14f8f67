# Differential expression with edgeR (exact test) of a counts table (rows: genes, columns:
# samples) between the groups of the columns, for each pair in groups_compare ("1,2-1,3").
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
suppressMessages(library(edgeR))
m <- numeric_matrix(read_input())
g <- groups_arg("groups", ncol(m))
pvalue <- num_arg("pvalue", 0.05)
y <- calcNormFactors(DGEList(counts = round(m), group = factor(g)))
y <- estimateDisp(y)
pairs <- strsplit(strsplit(arg("groups_compare"), "-")[[1]], ",")
if (length(pairs) == 0) stop("Give the groups to compare, e.g. 1,2-1,3")
for (p in pairs) {
  p <- trimws(p)
  if (length(p) != 2 || !all(p %in% g)) stop("Cannot compare groups '", paste(p, collapse = ","), "': groups are ", paste(unique(g), collapse = ","))
  et <- exactTest(y, pair = p)
  top <- topTags(et, n = Inf)$table
  name <- paste0("edger_", p[1], "_vs_", p[2])
  write_table(signif(top, 4), paste0(name, ".csv"))
  write_table(signif(top[top$FDR < pvalue, ], 4), paste0(name, "_significant.csv"))
  open_png(paste0(name, "_smear.png"), 1500, 1500, 300, 8)
  plotSmear(et, de.tags = rownames(top)[top$FDR < pvalue], main = paste(p[1], "vs", p[2]))
  invisible(dev.off())
}
open_png("edger_mds.png", 1500, 1500, 300, 8)
plotMDS(y, col = rainbow(length(unique(g)))[as.integer(factor(g))], main = "MDS")
invisible(dev.off())
