package net.ralsania.jrdata.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.ralsania.jrdata.error.RDataException;

public class RDataAsciiInput implements RDataInput {
    private static final int NA_INTEGER = Integer.MIN_VALUE;
    private static final double NA_REAL = Double.longBitsToDouble(0x7FF00000000007A2L);

    private final BufferedReader reader;
    private long bytesConsumed;

    public RDataAsciiInput(InputStream aStream) {
        reader = new BufferedReader(new InputStreamReader(aStream, StandardCharsets.UTF_8));
    }

    public int readInt32() throws IOException {
        String line = readLine().trim();
        if ("NA".equals(line)) {
            return NA_INTEGER;
        }
        try {
            return Integer.parseInt(line);
        } catch (NumberFormatException e) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Invalid ASCII integer: " + line, e);
        }
    }

    public double readDouble() throws IOException {
        String line = readLine().trim();
        if ("NA".equals(line)) {
            return NA_REAL;
        }
        if ("Inf".equals(line)) {
            return Double.POSITIVE_INFINITY;
        }
        if ("-Inf".equals(line)) {
            return Double.NEGATIVE_INFINITY;
        }
        if ("NaN".equals(line)) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(line);
        } catch (NumberFormatException e) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Invalid ASCII double: " + line, e);
        }
    }

    public byte[] readBytes(int length) throws IOException {
        if (length <= 0) {
            return new byte[0];
        }
        // Read the hex-encoded line
        String line = readLine().trim();
        // Parse hex bytes
        if (line.length() < (long) length * 2) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Expected " + ((long) length * 2) + " hex chars, got " + line.length());
        }
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) Integer.parseInt(line.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public void skipBytes(long count) throws IOException {
        if (count > 0) {
            readLine();
        }
    }

    public int[] readIntVector(int length) throws IOException {
        checkLength(length);
        int[] vals = new int[length];
        for (int i = 0; i < length; i++) {
            vals[i] = readInt32();
        }
        return vals;
    }

    public double[] readDoubleVector(int length) throws IOException {
        checkLength(length);
        double[] vals = new double[length];
        for (int i = 0; i < length; i++) {
            vals[i] = readDouble();
        }
        return vals;
    }

    public void skipIntElements(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            readLine();
        }
    }

    public void skipDoubleElements(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            readLine();
        }
    }

    public long getBytesConsumed() {
        return bytesConsumed;
    }

    private static void checkLength(int length) throws IOException {
        if (length < 0) {
            throw new RDataException(RDataException.ErrorCode.PARSE, "Invalid vector length: " + length);
        }
    }

    /**
     * Read a string value, handling R escaping.
     */
    public String readStringContent(int length) throws IOException {
        String line = readLine();

        if (length <= 0) {
            return "";
        }

        // LENGTH is the unescaped byte length (strlen of C string), but we read
        // the escaped line directly. Don't slice by LENGTH — just process the whole line.
        // The \" and \\ are consumed as 2-char units (like R's own scanner).
        return unescapeRString(line);
    }

    private String readLine() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new RDataException(RDataException.ErrorCode.READ, "Unexpected end of stream in ASCII input");
        }
        bytesConsumed += line.length() + 1; // +1 for newline
        return line;
    }

    /**
     * Unescape R string escape sequences.
     */
    static String unescapeRString(String s) {
        if (s == null || s.indexOf('\\') < 0) {
            return s; // fast path
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char next = s.charAt(i + 1);
            switch (next) {
                case '"': sb.append('"'); i++; break;
                case '\'': sb.append('\''); i++; break;
                case '?': sb.append('?'); i++; break;
                case '\\': sb.append('\\'); i++; break;
                case 'n': sb.append('\n'); i++; break;
                case 't': sb.append('\t'); i++; break;
                case 'r': sb.append('\r'); i++; break;
                case 'a': sb.append('\u0007'); i++; break;
                case 'b': sb.append('\b'); i++; break;
                case 'f': sb.append('\f'); i++; break;
                case 'v': sb.append('\u000B'); i++; break;
                case 'x': {
                    if (i + 3 < s.length()) {
                        String hex = s.substring(i + 2, i + 4);
                        sb.append((char) Integer.parseInt(hex, 16));
                        i += 3;
                    } else {
                        sb.append(c);
                    }
                    break;
                }
                case 'u': {
                    if (i + 5 < s.length()) {
                        String hex = s.substring(i + 2, i + 6);
                        sb.append((char) Integer.parseInt(hex, 16));
                        i += 5;
                    } else {
                        sb.append(c);
                    }
                    break;
                }
                case 'U': {
                    if (i + 9 < s.length()) {
                        String hex = s.substring(i + 2, i + 10);
                        int cp = Integer.parseInt(hex, 16);
                        sb.appendCodePoint(cp);
                        i += 9;
                    } else {
                        sb.append(c);
                    }
                    break;
                }
                default:
                    if (next >= '0' && next <= '7') {
                        // Octal escape
                        int end = i + 2;
                        while (end < s.length() && end < i + 4 && s.charAt(end) >= '0' && s.charAt(end) <= '7') {
                            end++;
                        }
                        String oct = s.substring(i + 1, end);
                        sb.append((char) Integer.parseInt(oct, 8));
                        i = end - 1;
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
}
