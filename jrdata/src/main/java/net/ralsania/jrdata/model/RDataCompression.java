/*
 * Compression kinds that an RDataHeader can report.
 */
package net.ralsania.jrdata.model;

public enum RDataCompression {
    NONE, GZIP, BZIP2, LZMA
}
