# Makes the test fixtures of this folder (R 4.2). Run here twice:
#   LC_ALL=C.UTF-8 Rscript fixtures.R
#   LC_ALL=en_US.ISO-8859-1 Rscript fixtures.R   (latin1.rds only)
if (isTRUE(l10n_info()[["Latin-1"]])) {
    saveRDS(c("h\xe9llo", "na\xefve", NA), "latin1.rds", compress = FALSE)
    quit(save = "no")
}

df <- data.frame(
    id = c(1L, NA, 3L),
    x = c(1.5, NA, 3.25),
    s = c("h\u00e9llo", NA, "tab\there \"q\" \\"),
    b = c(TRUE, NA, FALSE),
    f = factor(c("lo", "hi", NA)),
    d = as.Date(c("2024-01-15", NA, "1970-01-02")),
    t = as.POSIXct(c(0, 1.5e9, NA), origin = "1970-01-01", tz = "UTC"),
    z = complex(real = c(1, 2, NA), imaginary = c(2.5, -1, NA)),
    row.names = c("r1", "r2", "r3"))
attr(df$x, "label") <- "X value"
attr(df, "label") <- "demo"
v <- c("alpha", NA)
save(df, v, file = "workspace.rda")
save(df, v, file = "workspace_v2.rda", version = 2, compress = FALSE)
save(df, v, file = "workspace_bzip2.rda", compress = "bzip2")
save(df, v, file = "workspace_xz.rda", compress = "xz")
save(df, v, file = "workspace_ascii.rda", ascii = TRUE)
saveRDS(df, "frame.rds")
saveRDS(list(as.character(c(1.5, NA)), "a?b"), "ascii.rds", ascii = TRUE)

# An environment, a list column holding an ALTREP vector with a pairlist attribute, integer dates
e <- new.env()
assign("v", 1, e)
z <- sort(c(3, 1, 2))
attr(z, "p") <- pairlist(1)
odd <- data.frame(n = c(1L, 2L), s = c("p", "q"))
odd$l <- list(z, "a")
odd$d <- structure(c(19000L, NA), class = "Date")
odd$k <- factor(c("a", "b"))
save(e, odd, file = "frames.rda")

saveRDS(list(n = NULL, s = "a", ss = c("b", NA), r = 2.5, rr = c(1, NA), i = 7L, ii = c(1L, NA),
             l = TRUE, ll = c(TRUE, NA), inner = structure(list(x = "y"), note = "hi")), "object.rds")

saveRDS(1:5, "intseq.rds")
saveRDS(sort(c(3.5, 1.5, 2.5)), "wrap_real.rds")
saveRDS(as.character(c(1.5, 100000, 1e15, 0.1, NA)), "deferred_real.rds")
saveRDS(as.character(c(1L, NA, 3L)), "deferred_int.rds")
saveRDS(list(a = 1.5, c = 1:3), "altrep_list.rds")
d <- data.frame(s = as.character(c(10.5, 2e5)), n = c(1.5, 2.5))
save(d, file = "deferred.rda")
saveRDS(3e9:(3e9 + 3), "realseq.rds")

m <- matrix(1:6, 2, dimnames = list(c("r1", "r2"), c("A", "B", "C")))
a <- array(1:8, c(2, 2, 2))
save(m, a, file = "matrix.rda")
