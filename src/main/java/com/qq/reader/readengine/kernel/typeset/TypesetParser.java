/*
 * Turns an EPUB file into one plain text with chapter start offsets and titles, which open() hands
 * to the BookParser base through addChapter and setText. open() first asks EpubCacheManager for a
 * cached result. Only on a miss does it unzip the book, and it saves what readEpub builds.
 * readEpub follows container.xml to the package file, maps manifest ids to hrefs, walks the spine
 * in order and converts each chapter with EpubUtils.
 */
package com.qq.reader.readengine.kernel.typeset;

import android.os.Handler;

import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.kernel.layout.LayoutBookInput;

import format.epub.common.book.BookEPub;
import format.epub.common.cache.EpubCacheManager;
import format.epub.common.utils.EpubUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Input of typeset books (format 101). A plain .epub is read on open(): container.xml names the
 * package file, whose spine gives the XHTML chapters in order; their text becomes paragraphs.
 * The store's encrypted formats (.teb, .qteb, .trial) are not decoded: open() fails for them.
 */
public class TypesetParser extends BookParser implements LayoutBookInput {

    /**
     * Takes the full-path of the first rootfile element, in either quote sign, ignoring case and
     * spanning lines.
     */
    private static final Pattern ROOTFILE = Pattern.compile("(?is)<rootfile\\b[^>]*?full-path\\s*=\\s*[\"']([^\"']+)[\"']");
    /**
     * The word boundary after item keeps itemref tags out, since the next char r is a word char.
     * The optional prefix admits namespaced tags such as opf:item.
     */
    private static final Pattern ITEM = Pattern.compile("(?is)<(?:\\w+:)?item\\b([^>]*)>");
    private static final Pattern ITEMREF = Pattern.compile("(?is)<(?:\\w+:)?itemref\\b([^>]*)>");
    private static final Pattern TITLE = Pattern.compile("(?is)<dc:title[^>]*>(.*?)</dc:title>");
    private static final Pattern CREATOR = Pattern.compile("(?is)<dc:creator[^>]*>(.*?)</dc:creator>");

    private final String path;
    private final boolean encrypted;

    /** bookId 0 without a mark. The book is null while the file is not there (not downloaded yet). */
    public TypesetParser(String path, long bookId) {
        this.path = path;
        String lower = path.toLowerCase();
        this.encrypted = lower.endsWith(".teb") || lower.endsWith(".qteb") || lower.endsWith(".trial");
        // Checked only here: a file that arrives after construction still leaves book null, and
        // open() returns false until a new parser is made.
        this.book = new File(path).isFile() ? new BookEPub(path, bookId) : null;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** Reads the book (from the EPUB cache when valid); load progress goes to the handler as 1206. */
    public synchronized boolean open(Handler handler) throws IOException {
        if (ready) {
            return true;
        }
        if (book == null || encrypted) {
            return false;
        }
        List<Long> starts = new ArrayList<Long>();
        List<String> titles = new ArrayList<String>();
        String[] info = new String[2];
        String t = EpubCacheManager.load(path, starts, titles, info);
        // A miss may have left partial entries in the lists, so they are cleared before the zip is
        // parsed; the fresh result is then saved.
        if (t == null) {
            starts.clear();
            titles.clear();
            t = readEpub(handler, starts, titles, info);
            EpubCacheManager.save(path, starts, titles, info, t);
        }
        ((BookEPub) book).setInfo(info[0], info[1]);
        // starts and titles are filled in step, one entry per non-empty chapter, so index i pairs
        // an offset with its title.
        for (int i = 0; i < starts.size(); i++) {
            addChapter(starts.get(i), titles.get(i));
        }
        setText(t);
        return true;
    }

    private String readEpub(Handler handler, List<Long> starts, List<String> titles, String[] info) throws IOException {
        ZipFile zip = new ZipFile(path);
        try {
            Matcher m = ROOTFILE.matcher(read(zip, "META-INF/container.xml"));
            if (!m.find()) {
                throw new IOException("no package file in " + path);
            }
            String opfPath = m.group(1);
            String opf = read(zip, opfPath);
            // Spine hrefs are relative to the package file: for OEBPS/content.opf the base is
            // OEBPS/, and for a package at the zip root it is empty.
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            info[0] = find(TITLE, opf);
            info[1] = find(CREATOR, opf);
            Map<String, String> hrefs = new HashMap<String, String>();
            Matcher im = ITEM.matcher(opf);
            while (im.find()) {
                String id = attr(im.group(1), "id");
                String href = attr(im.group(1), "href");
                if (id != null && href != null) {
                    hrefs.put(id, href);
                }
            }
            List<String> spine = new ArrayList<String>();
            Matcher sm = ITEMREF.matcher(opf);
            while (sm.find()) {
                // An itemref without idref gives a null key, which the HashMap answers with null,
                // so such entries and ids absent from the manifest are dropped.
                String href = hrefs.get(attr(sm.group(1), "idref"));
                if (href != null) {
                    spine.add(EpubUtils.resolve(base, href));
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < spine.size(); i++) {
                String html;
                try {
                    html = read(zip, spine.get(i));
                } catch (IOException e) {
                    continue;
                }
                String body = EpubUtils.toText(html);
                if (body.length() == 0) {
                    continue;
                }
                String title = EpubUtils.findTitle(html);
                // Offsets are char positions in the joined text: chapters of 120 and 80 chars
                // start at 0 and 120.
                starts.add((long) sb.length());
                // Without a heading, the title is the first line cut to 30 chars, so a body
                // starting with Chapter One and a newline gives Chapter One.
                titles.add(title != null ? title : body.substring(0, Math.min(body.indexOf('\n') < 0 ? body.length()
                        : body.indexOf('\n'), 30)));
                sb.append(body);
                if (handler != null) {
                    // Progress counts skipped chapters too: after the second of four spine entries
                    // it sends 2 * 100 / 4 = 50.
                    handler.obtainMessage(1206, (i + 1) * 100 / spine.size(), 0).sendToTarget();
                }
            }
            return sb.toString();
        } finally {
            zip.close();
        }
    }

    private static String find(Pattern p, String s) {
        Matcher m = p.matcher(s);
        // Only the first match counts. Tags inside it are removed, entities unescaped and
        // whitespace trimmed, and a missing element gives null.
        return m.find() ? EpubUtils.unescape(m.group(1).replaceAll("<[^>]*>", "")).trim() : null;
    }

    private static String attr(String attrs, String name) {
        // The name must start the attribute text or follow whitespace, so id does not match inside
        // xml:id. The value ends at the first quote of either kind.
        Matcher m = Pattern.compile("(?i)(?:^|\\s)" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) {
            throw new IOException("missing " + name);
        }
        InputStream in = zip.getInputStream(e);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The whole entry is read into memory and decoded as UTF-8. The stream is closed in
            // finally even when reading fails.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    public int getBookType() {
        return TYPE_EPUB;
    }
}
