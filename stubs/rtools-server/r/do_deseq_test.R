# DESeq2 differential expression: counts with genes in rows (first column: their names) and
# samples in columns; groups gives each column's group, groups_compare the pairs "1,2-1,3".
# Per pair: deseq_<a>_vs_<b>.csv (fold change of b over a) and its MA plot.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
suppressMessages(library(DESeq2))
counts <- round(numeric_matrix(read_input()))
groups <- factor(groups_arg("groups", ncol(counts)))
alpha <- num_arg("pvalue", 0.05)
pairs <- combn(levels(groups), 2, simplify = FALSE)
if (nzchar(arg("groups_compare"))) pairs <- lapply(strsplit(strsplit(arg("groups_compare"), "-")[[1]], ","), trimws)
for (p in pairs) if (length(p) != 2 || !all(p %in% levels(groups)))
  stop("Groups to compare: '", paste(p, collapse = ","), "' is not a pair of the groups ", paste(levels(groups), collapse = ","))
dds <- DESeqDataSetFromMatrix(counts, data.frame(group = groups, row.names = colnames(counts)), ~ group)
# Too few genes for the dispersion trend: the gene-wise estimates serve, as DESeq2 advises.
dds <- tryCatch(DESeq(dds, quiet = TRUE), error = function(e) {
  dds <- estimateDispersionsGeneEst(estimateSizeFactors(dds))
  dispersions(dds) <- mcols(dds)$dispGeneEst
  nbinomWaldTest(dds)
})
for (p in pairs) {
  res <- results(dds, contrast = c("group", p[2], p[1]), alpha = alpha)
  res <- res[order(res$padj), ]
  name <- paste0("deseq_", p[1], "_vs_", p[2])
  out <- data.frame(gene = rownames(res), signif(as.data.frame(res), 4), check.names = FALSE)
  out$significant <- !is.na(res$padj) & res$padj < alpha
  write_table(out, paste0(name, ".csv"), row.names = FALSE)
  open_png(paste0(name, ".png"), 1500, 1500, 300, 8)
  plotMA(res, alpha = alpha, main = paste(p[1], "vs", p[2]))
  invisible(dev.off())
}
