/*
 * Reads a UMD text book in a single pass over its bytes. Each '#' segment either gives metadata or
 * announces the '$' block that follows it. Chapter offsets and titles come from the announced
 * blocks, and the unannounced blocks are inflated and appended to form the book text. At the end
 * the parser stores the title and author on the book, sets the decoded text and adds one chapter
 * per offset. It also puts the text into the engine cache under the book path, the key loadText
 * looks up.
 */
package com.qq.reader.readengine.fileparse;

import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.readengine.cache.EngineCache;
import com.qq.reader.readengine.model.BookUmd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A text .umd book. The file: magic 0xde9a9b89, then records. '#' segment = id (2 bytes LE),
 * flag (1), length (1, counting the 5 header bytes), data; ids 2/3 title/author (UTF-16LE),
 * 0x0c end, and 0x81-0x87 announce the '$' block that follows. '$' block = check (4), length (4,
 * counting the 9 header bytes), data: chapter byte offsets (after 0x83), chapter titles as
 * length-prefixed UTF-16LE (after 0x84), or a zlib-compressed piece of the UTF-16LE text.
 * Paragraphs end with U+2029.
 */
public class UmdBookParser extends LocalBookParser {

    public UmdBookParser(BookUmd book) throws IOException {
        this.book = book;
        File f = new File(book.getBookPath());
        if (!f.isFile()) {
            throw new FileNotFoundException(book.getBookPath());
        }
        byte[] d = EncodingUtils.readFile(f);
        // readInt is little-endian; a file shorter than the 4-byte magic, or one with a different
        // value, is rejected.
        if (d.length < 4 || readInt(d, 0) != 0xde9a9b89) {
            throw new IOException("not a umd file: " + book.getBookPath());
        }
        String title = null;
        String author = null;
        List<Integer> offsets = new ArrayList<Integer>();
        List<String> titles = new ArrayList<String>();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // pending holds the id of the last announcing '#' segment and applies only to the very
        // next '$' block, which resets it to 0.
        int pending = 0;
        int p = 4;
        while (p < d.length) {
            // The p + 5 bound keeps the whole header readable. The flag byte at p + 3 is never
            // used.
            if (d[p] == '#' && p + 5 <= d.length) {
                int id = (d[p + 1] & 0xff) | (d[p + 2] & 0xff) << 8;
                int len = d[p + 4] & 0xff;
                // len counts the header, so a value below 5 would leave p unmoved or move it back;
                // parsing stops instead of looping.
                if (len < 5 || p + len > d.length) {
                    break;
                }
                if (id == 1 && len > 5 && d[p + 5] != 1) {
                    throw new IOException("image umd is not supported");
                } else if (id == 2) {
                    title = utf16(d, p + 5, len - 5);
                } else if (id == 3) {
                    author = utf16(d, p + 5, len - 5);
                } else if (id >= 0x81 && id <= 0x87) {
                    pending = id;
                }
                p += len;
                // p already points past this segment, so a 0x0c segment ends parsing and ignores
                // any bytes after it.
                if (id == 0x0c) {
                    break;
                }
            } else if (d[p] == '$' && p + 9 <= d.length) {
                // The 4 check bytes at p + 1 are skipped, and the length is read from p + 5.
                int len = readInt(d, p + 5);
                if (len < 9 || p + len > d.length) {
                    break;
                }
                int s = p + 9;
                int n = len - 9;
                if (pending == 0x83) {
                    // Only whole 4-byte entries are read, and trailing bytes are ignored.
                    for (int i = 0; i + 4 <= n; i += 4) {
                        offsets.add(readInt(d, s + i));
                    }
                } else if (pending == 0x84) {
                    // Each title is one length byte followed by that many bytes, clamped to the
                    // block. With n = 10, a first byte of 4 reads 4 bytes and moves i to 5.
                    for (int i = 0; i < n; ) {
                        int l = d[s + i] & 0xff;
                        titles.add(utf16(d, s + i + 1, Math.min(l, n - i - 1)));
                        i += 1 + l;
                    }
                } else if (pending == 0) {
                    inflate(d, s, n, content);
                }
                pending = 0;
                p += len;
            } else {
                break;
            }
        }
        byte[] raw = content.toByteArray();
        // A trailing odd byte is dropped. Both replacements swap one char for one char, so chapter
        // offsets stay valid.
        String t = new String(raw, 0, raw.length & ~1, "UTF-16LE").replace('\u2029', '\n').replace('\r', '\n');
        book.setInfo(title, author);
        setText(t);
        for (int i = 0; i < offsets.size(); i++) {
            // Offsets are unsigned byte counts into the UTF-16LE text, so halving gives char
            // offsets: byte 500 becomes char 250. They are clamped to the text length.
            long start = Math.min(t.length(), (offsets.get(i) & 0xffffffffL) / 2);
            // A chapter without a title gets its 1-based number instead.
            addChapter(start, i < titles.size() ? titles.get(i) : String.valueOf(i + 1));
        }
        EngineCache.put(book.getBookPath(), t);
    }

    @Override
    public int getBookType() {
        return TYPE_UMD;
    }

    private static int readInt(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | (d[p + 3] & 0xff) << 24;
    }

    /**
     * An odd byte count is rounded down to whole UTF-16 units.
     */
    private static String utf16(byte[] d, int p, int n) throws IOException {
        return new String(d, p, n & ~1, "UTF-16LE");
    }

    /**
     * Inflates one zlib block on its own and appends it to out. The loop stops at the end of the
     * stream, or when no output comes and more input or a dictionary is needed, as in a truncated
     * block; what was inflated so far is kept. A DataFormatException aborts the whole parse.
     */
    private static void inflate(byte[] d, int p, int n, ByteArrayOutputStream out) throws IOException {
        Inflater inf = new Inflater();
        try {
            inf.setInput(d, p, n);
            byte[] buf = new byte[0x8000];
            while (!inf.finished()) {
                int k = inf.inflate(buf);
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, k);
            }
        } catch (DataFormatException e) {
            throw new IOException("bad umd text block", e);
        } finally {
            // Frees the inflater's native zlib memory even when inflating fails.
            inf.end();
        }
    }
}
