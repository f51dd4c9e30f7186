/*
 * Maps the encoding codes 1 to 5 to Java charset names, guesses a code from raw bytes and decodes
 * text with it. detectFile reads up to the first 64 KB and passes it to detect. detect checks for
 * a byte-order mark, then for the share of zero bytes at even and odd positions, then for valid
 * UTF-8, and otherwise falls back to GBK. decode drops a matching byte-order mark before building
 * the string, and readFile loads whole files for callers that decode them.
 */
package com.qq.reader.common.utils.charset;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Text encodings of local books: codes stored with a book (IBook.getEncoding, Mark.getEncoding),
 * detection from the bytes and decoding.
 */
public class EncodingUtils {

    public static final int GBK = 1;
    public static final int UTF16LE = 2;
    public static final int UTF16BE = 3;
    public static final int UTF8 = 4;
    public static final int BIG5 = 5;

    /** Java charset name of an encoding code; unknown codes read as GBK. */
    public static String getEncodingName(int encoding) {
        switch (encoding) {
            case UTF16LE:
                return "UTF-16LE";
            case UTF16BE:
                return "UTF-16BE";
            case UTF8:
                return "UTF-8";
            case BIG5:
                return "Big5";
            default:
                return "GBK";
        }
    }

    public static boolean isTextEncoding(int encoding) {
        // Codes 1 through 5 are known; 0 or any other value is not.
        return encoding >= GBK && encoding <= BIG5;
    }

    /** Detects the encoding of a file from its first 64 KB (GBK when unsure). */
    public static int detectFile(String path) {
        byte[] buf = new byte[64 * 1024];
        int len = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            int n;
            // read may return fewer bytes than asked, so the loop fills the buffer until it holds
            // 64 KB or the file ends. len holds how many bytes are valid.
            while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
            }
        } catch (IOException e) {
            // A missing or unreadable file is reported as GBK, the same as an undecided guess.
            return GBK;
        } finally {
            close(in);
        }
        return detect(buf, len);
    }

    /** BOM first, then UTF-16 zero-byte patterns, then UTF-8 validity; otherwise GBK. */
    public static int detect(byte[] b, int len) {
        if (len >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
            return UTF8;
        }
        if (len >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
            return UTF16LE;
        }
        if (len >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
            return UTF16BE;
        }
        // Counts zero bytes at each position of 2-byte pairs: ASCII text in UTF-16LE has its zero
        // in the second (odd) byte, and in UTF-16BE in the first.
        int evenZero = 0;
        int oddZero = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            if (b[i] == 0) {
                evenZero++;
            }
            if (b[i + 1] == 0) {
                oddZero++;
            }
        }
        int pairs = len / 2;
        // LE needs zeros in more than a third of the odd bytes and in fewer than a tenth of the
        // even ones. E.g. 100 pairs with 40 odd zeros and 5 even zeros: 120 > 100 and 50 < 100, so
        // UTF16LE.
        if (pairs > 0 && oddZero * 3 > pairs && evenZero * 10 < pairs) {
            return UTF16LE;
        }
        if (pairs > 0 && evenZero * 3 > pairs && oddZero * 10 < pairs) {
            return UTF16BE;
        }
        return isUtf8(b, len) ? UTF8 : GBK;
    }

    /** True when the bytes are valid UTF-8 with at least one multi-byte sequence (a cut tail is allowed). */
    static boolean isUtf8(byte[] b, int len) {
        // A lead byte 0xC2-0xDF, 0xE0-0xEF or 0xF0-0xF4 announces 1, 2 or 3 continuation bytes of
        // the form 10xxxxxx. Any other byte at or above 0x80 in a lead position fails at once.
        boolean multi = false;
        int i = 0;
        while (i < len) {
            int c = b[i] & 0xff;
            int more;
            if (c < 0x80) {
                i++;
                continue;
            } else if (c >= 0xC2 && c <= 0xDF) {
                more = 1;
            } else if (c >= 0xE0 && c <= 0xEF) {
                more = 2;
            } else if (c >= 0xF0 && c <= 0xF4) {
                more = 3;
            } else {
                return false;
            }
            for (int k = 1; k <= more; k++) {
                if (i + k >= len) {
                    // The data ended mid-sequence, as a 64 KB cut can. A lone trailing lead byte
                    // counts only if an earlier sequence was valid, while a lead followed by at
                    // least one good continuation byte is enough.
                    return multi || k > 1;
                }
                if ((b[i + k] & 0xC0) != 0x80) {
                    return false;
                }
            }
            multi = true;
            i += more + 1;
        }
        // Pure ASCII returns false, so an all-ASCII file is labelled GBK, which decodes ASCII the
        // same way.
        return multi;
    }

    /** Decodes text in the given encoding, skipping a byte-order mark. */
    public static String decode(byte[] data, int len, int encoding) throws UnsupportedEncodingException {
        int off = 0;
        // Only a BOM of the requested family is skipped. For either UTF-16 code, both the LE and
        // the BE mark are dropped.
        if (encoding == UTF8 && len >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB
                && (data[2] & 0xff) == 0xBF) {
            off = 3;
        } else if ((encoding == UTF16LE || encoding == UTF16BE) && len >= 2
                && ((data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE
                || (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF)) {
            off = 2;
        }
        return new String(data, off, len - off, getEncodingName(encoding));
    }

    /** Reads a whole file. */
    public static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            // The array is sized from the file length. If fewer bytes arrive, the loop stops early
            // and the result is trimmed to the bytes actually read.
            long size = f.length();
            byte[] data = new byte[(int) size];
            int len = 0;
            int n;
            while (len < data.length && (n = in.read(data, len, data.length - len)) > 0) {
                len += n;
            }
            if (len < data.length) {
                byte[] cut = new byte[len];
                System.arraycopy(data, 0, cut, 0, len);
                return cut;
            }
            return data;
        } finally {
            close(in);
        }
    }

    /**
     * Errors while closing are ignored so they cannot replace the result or an earlier exception.
     */
    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
