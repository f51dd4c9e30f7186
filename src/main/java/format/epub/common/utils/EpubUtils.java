/*
 * Turns XHTML chapter markup into plain text with regular expressions, in a fixed order. Whole
 * unwanted blocks are dropped, block-level tags become line breaks, and the remaining tags are
 * stripped; only then are entities decoded, so a decoded < or > is never taken for a tag.
 * findTitle reuses the same tag and entity handling for headings, and resolve turns
 * package-relative hrefs into archive paths. The progress value is one shared volatile, so a
 * loading thread can write it and the UI thread can read it without locking.
 */
package format.epub.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EPUB helpers: XHTML to plain paragraphs, entity decoding, and the load progress of the book
 * being opened (the book core reports it with message 1206, the reader page stores it here).
 */
public class EpubUtils {

    private static volatile int progress;

    private static final Pattern DROP = Pattern.compile(
            "(?is)<head[\\s>].*?</head>|<script.*?</script>|<style.*?</style>|<!--.*?-->");
    private static final Pattern BLOCK = Pattern.compile(
            "(?i)</?(p|div|br|h[1-6]|li|tr|blockquote|section|article|pre|dd|dt|hr|table)(\\s[^>]*)?/?>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Covers named entities and decimal or hex character references; &copy; matches here but,
     * since unescape has no case for it, is kept as written.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Pattern HEADING = Pattern.compile("(?is)<h[1-3][^>]*>(.*?)</h[1-3]>");
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

    /** Load progress 0..100 of the EPUB being opened. */
    public static void update(int percent) {
        progress = percent;
    }

    public static int getProgress() {
        return progress;
    }

    /** The text of an XHTML document, one paragraph a line, without empty lines. */
    public static String toText(String html) {
        String s = DROP.matcher(html).replaceAll("");
        // Block tags must become newlines before TAG removes every tag, otherwise paragraphs would
        // run together on one line.
        s = BLOCK.matcher(s).replaceAll("\n");
        s = TAG.matcher(s).replaceAll("");
        // Decoding after stripping keeps an escaped &lt;b&gt; in the text as a literal <b> instead
        // of deleting it.
        s = unescape(s);
        StringBuilder sb = new StringBuilder();
        for (String line : s.split("\n")) {
            // Collapses runs of whitespace, no-break spaces and ideographic spaces into one space,
            // then trims, so a line holding only such spaces is dropped.
            String t = line.replaceAll("[\\s\\u00a0\\u3000]+", " ").trim();
            if (t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        return sb.toString();
    }

    /** The first h1-h3 heading of an XHTML document, else its title, else null. */
    public static String findTitle(String html) {
        Matcher m = HEADING.matcher(html);
        if (!m.find()) {
            m = TITLE.matcher(html);
            if (!m.find()) {
                return null;
            }
        }
        // Tags inside the match are removed and whitespace is collapsed, so <h2> Chapter
        // <b>1</b></h2> gives "Chapter 1". Any h1-h3 wins over the title, and a blank heading
        // yields null instead of falling back to the title.
        String t = unescape(TAG.matcher(m.group(1)).replaceAll("")).replaceAll("\\s+", " ").trim();
        return t.length() > 0 ? t : null;
    }

    public static String unescape(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.startsWith("#")) {
                try {
                    // &#65; and &#x41; both give A; an out-of-range or unparsable number keeps the
                    // entity text unchanged.
                    int cp = e.startsWith("#x") || e.startsWith("#X") ? Integer.parseInt(e.substring(2), 16)
                            : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
                } catch (Exception ex) {
                    r = m.group();
                }
            } else if ("amp".equals(e)) {
                r = "&";
            } else if ("lt".equals(e)) {
                r = "<";
            } else if ("gt".equals(e)) {
                r = ">";
            } else if ("quot".equals(e)) {
                r = "\"";
            } else if ("apos".equals(e)) {
                r = "'";
            } else if ("nbsp".equals(e)) {
                // nbsp becomes a plain space, so toText's whitespace collapse treats it like any
                // other space.
                r = " ";
            } else {
                r = m.group();
            }
            // quoteReplacement stops a $ or \ in the decoded text from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Resolves an href against the directory of the package file ("" or "OEBPS/"). */
    public static String resolve(String baseDir, String href) {
        String h = href;
        // The fragment is dropped, so chapter.xhtml#sec2 resolves to the file itself.
        int hash = h.indexOf('#');
        if (hash >= 0) {
            h = h.substring(0, hash);
        }
        try {
            // Plus signs are pre-encoded as %2B so that URLDecoder keeps them as + instead of
            // turning them into spaces; a malformed escape leaves the href undecoded.
            h = java.net.URLDecoder.decode(h.replace("+", "%2B"), "UTF-8");
        } catch (Exception ignored) {
        }
        // A leading slash means the path is relative to the archive root, and baseDir is ignored.
        String path = h.startsWith("/") ? h.substring(1) : baseDir + h;
        // fold "dir/../"
        String prev;
        do {
            prev = path;
            // Repeats until nothing changes. With baseDir OEBPS/, the href Text/../Images/a.png
            // becomes OEBPS/Images/a.png, while a leading ../ with no directory before it stays as
            // it is.
            path = path.replaceFirst("(^|/)[^/]+/\\.\\./", "$1").replace("/./", "/");
        } while (!path.equals(prev));
        return path;
    }
}
