# KRONA chart (KronaTools' ktImportText, Debian package radiant) of a table whose first column is
# the count and the others the levels of the hierarchy (e.g. kingdom, phylum, ...): krona.html.
source(file.path(Sys.getenv("RTOOLS_R"), "common.R"))
d <- read_input(row_names = FALSE, header = FALSE)
if (!is.numeric(d[[1]])) d <- read_input(row_names = FALSE)
if (!is.numeric(d[[1]]) || ncol(d) < 2) stop("The first column must be the counts, followed by the levels of the hierarchy")
write.table(d, "krona_input.txt", sep = "\t", quote = FALSE, row.names = FALSE, col.names = FALSE)
status <- system2("ktImportText", c("-o", "krona.html", "krona_input.txt"), stdout = TRUE, stderr = TRUE)
if (!file.exists("krona.html")) stop("ktImportText failed: ", paste(status, collapse = "\n"))
# Plain HTML: with KronaTools' XHTML doctype and namespace, the client's viewer (WebKit) reads the
# local page as XML and stops at its inline script.
html <- readLines("krona.html", warn = FALSE)
html <- sub("^<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML[^>]*>", "<!DOCTYPE html>", html)
writeLines(sub("<html xmlns=\"http://www.w3.org/1999/xhtml\"", "<html", html, fixed = TRUE), "krona.html")
