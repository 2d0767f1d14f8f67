# GOseq. custom mode: assayed (gene names), length (gene, length), zip (one file of differentially
# expressed genes per case) and categories (gene, category): one enrichment table per case.
# auto mode: assayed (gene, 0/1 differentially expressed) on the genome "<genome>_:_<id>", which
# needs that genome's data (lengths and GO annotation packages) on this machine.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
suppressMessages(library(goseq))
read_any <- function(file, header = FALSE) {
  first <- readLines(file, n = 1)
  if (length(first) == 0) stop("The file ", basename(file), " is empty")
  read.table(file, header = header, sep = if (grepl(",", first)) "," else "", stringsAsFactors = FALSE,
             quote = "\"'", comment.char = "")
}
padjust <- function(res) {
  res$over_represented_padj <- p.adjust(res$over_represented_pvalue, arg("method", "BH"))
  res$under_represented_padj <- p.adjust(res$under_represented_pvalue, arg("method", "BH"))
  res
}
if (arg("mode", "custom") == "auto") {
  genome <- strsplit(arg("genome"), "_:_", fixed = TRUE)[[1]]
  if (length(genome) != 2) stop("Select a genome")
  a <- read_any(input("assayed"))
  de <- setNames(as.integer(a[[2]]), a[[1]])
  pwf <- nullp(de, genome[1], genome[2], plot.fit = FALSE)
  write_table(padjust(goseq(pwf, genome[1], genome[2])), "goseq_auto.csv", row.names = FALSE)
} else {
  genes <- unique(read_any(input("assayed"))[[1]])
  len <- read_any(input("length"))
  lengths <- len[[2]][match(genes, len[[1]])]
  if (all(is.na(lengths))) stop("No assayed gene has a length in the length file")
  cats <- read_any(input("categories"))[, 1:2]
  cases <- unzip(input("zip"), exdir = tempfile("cases"))
  cases <- cases[file.info(cases)$size > 0]
  if (length(cases) == 0) stop("The zip holds no list of differentially expressed genes")
  for (case in cases) {
    de <- setNames(as.integer(genes %in% read_any(case)[[1]]), genes)
    if (sum(de) == 0) stop("No gene of ", basename(case), " is among the assayed genes")
    pwf <- nullp(de, bias.data = lengths, plot.fit = FALSE)
    res <- padjust(goseq(pwf, gene2cat = cats))
    write_table(res, paste0("goseq_", tools::file_path_sans_ext(basename(case)), ".csv"), row.names = FALSE)
  }
}
