/*
 * Immutable record of a file header. It holds the raw header line, a format number, writer and
 * reader versions packed as integers, and the compression used. The version-string getters unpack
 * those integers through decodeVersion, and toString prints them in that decoded form.
 */
package net.ralsania.jrdata.model;

public class RDataHeader {

    private final String headerLine;
    private final int formatVersion;
    private final int writerVersion;
    private final int readerVersion;
    private final RDataCompression compression;

    public RDataHeader(String headerLine, int formatVersion, int writerVersion, int readerVersion,
                       RDataCompression compression) {
        this.headerLine = headerLine;
        this.formatVersion = formatVersion;
        this.writerVersion = writerVersion;
        this.readerVersion = readerVersion;
        this.compression = compression;
    }

    public String getHeaderLine() {
        return headerLine;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public int getWriterVersion() {
        return writerVersion;
    }

    public int getReaderVersion() {
        return readerVersion;
    }

    public RDataCompression getCompression() {
        return compression;
    }

    public String getWriterVersionString() {
        return decodeVersion(writerVersion);
    }

    public String getReaderVersionString() {
        return decodeVersion(readerVersion);
    }

    /**
     * Unpacks one byte-wide field per component. For example, 0x040302 (262914) gives major 262914
     * / 65536 = 4, minor 768 / 256 = 3 and patch 2, producing 4.3.2.
     */
    private static String decodeVersion(int version) {
        int major = version / 0x10000;
        int minor = (version % 0x10000) / 0x100;
        int patch = version % 0x100;
        return major + "." + minor + "." + patch;
    }

    @Override
    public String toString() {
        return "RDataHeader{" +
               "format=" + formatVersion +
               ", writer=" + getWriterVersionString() +
               ", reader=" + getReaderVersionString() +
               ", compression=" + compression +
               '}';
    }
}
