/*
 * Checks the reading engine on local books opened through ACTION_VIEW: plain text in three
 * encodings, a UMD file built in memory, an EPUB zip, a protected ".teb", seeking and chapter
 * jumps, search, and cache handling on close and after the file changes. A page is compared as the
 * current page's lines joined without separators. Navigation goes through real key events and
 * handler messages, with the main looper idled after each one. The generated TEXT, the find helper
 * that walks a dialog's views, and the small UMD writer are shared by the tests.
 */
package com.qq.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qq.reader.TestSupport;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.readengine.cache.EngineCache;
import com.qq.reader.readengine.kernel.BookCore;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.stub.BookServer;
import com.qq.reader.stub.LicenceStub;
import com.qq.reader.view.AlertDialog;

import format.epub.common.cache.EpubCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EngineReaderTest {

    /**
     * Built once when the class loads and shared by every test that needs a long text.
     */
    static final String TEXT = book();

    static String book() {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            // Each heading is followed by an empty line. Pages drop newlines, so the joined pages
            // must equal TEXT with every "\n" removed.
            sb.append("第").append(c).append("章 标题").append(c).append("\n\n");
            for (int i = 0; i < 25; i++) {
                // Chapter 3 gets one extra line of 700 repeated characters before paragraph 9, a
                // paragraph far longer than the others.
                if (c == 3 && i == 9) {
                    sb.append(new String(new char[700]).replace('\0', '长')).append('\n');
                }
                sb.append("段落").append(c).append('-').append(i).append(" 这是一段文字，用来测试分页。\n");
            }
        }
        return sb.toString();
    }

    static ReaderPageActivity open(String name, byte[] data) throws Exception {
        return TestSupport.openFile(TestSupport.writeFile(name, data)).get();
    }

    /**
     * Lines are joined with no separator, so where the layout breaks lines does not change the
     * compared string.
     */
    static String page(ReaderPageActivity a) {
        List<String> lines = a.pageSwitcher.getBookCore().getPageLines(PageIndex.current);
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            sb.append(s);
        }
        return sb.toString();
    }

    static void key(ReaderPageActivity a, int code) {
        // Only the key-down is delivered. The looper is then idled, so the page turn is applied
        // before the next check.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(ReaderPageActivity a, int what) {
        // Runs the message at once through idle, so callers can read the page right after.
        a.getHandler().sendEmptyMessage(what);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void txtInThreeEncodingsPagesForwardAndBack() throws Exception {
        byte[] le = TEXT.getBytes("UTF-16LE");
        // Two extra bytes hold the UTF-16LE byte order mark FF FE in front of the text. The three
        // files are GBK without a mark, UTF-8, and UTF-16LE with the mark.
        byte[] bom = new byte[le.length + 2];
        bom[0] = (byte) 0xFF;
        bom[1] = (byte) 0xFE;
        System.arraycopy(le, 0, bom, 2, le.length);
        byte[][] data = {TEXT.getBytes("GBK"), TEXT.getBytes("UTF-8"), bom};
        for (int k = 0; k < data.length; k++) {
            ReaderPageActivity a = open("e" + k + ".txt", data[k]);
            BookCore core = a.pageSwitcher.getBookCore();
            List<String> pages = new ArrayList<String>();
            pages.add(page(a));
            // The 30-page cap ends the loop if the last page is never reached, and the page-count
            // assertion below then fails.
            while (!core.isLastPage() && pages.size() < 30) {
                key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
                pages.add(page(a));
            }
            StringBuilder all = new StringBuilder();
            for (String p : pages) {
                all.append(p);
            }
            assertEquals(TEXT.replace("\n", ""), all.toString());
            // The second page must open on a chapter 1 paragraph, and the book must take between 4
            // and 29 pages.
            assertTrue(pages.get(1), pages.size() > 3 && pages.size() < 30 && pages.get(1).startsWith("段落1-"));
            assertEquals(1.0, core.getProgress(), 1e-9);
            // Volume up steps one page back, to the second-last page, which is then no longer the
            // last.
            key(a, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(pages.get(pages.size() - 2), page(a));
            assertFalse(core.isLastPage());
        }
    }

    @Test
    public void umdShowsItsTextAndChaptersFromTheFile() throws Exception {
        String t = "天\u2029内容一。\u2029地\u2029内容二，更多内容。\u2029";
        // Chapter offsets are byte positions in the UTF-16LE text: "地" is character 7, so its
        // chapter starts at byte 14.
        ReaderPageActivity a = open("b.umd", umd("书名", "作者", t, new String[]{"天", "地"}, new int[]{0, t.indexOf("地") * 2}));
        BookCore core = a.pageSwitcher.getBookCore();
        assertEquals("天内容一。", page(a));
        assertEquals("天", core.getChapterName());
        // The author must come from the file's author segment.
        assertEquals("作者", core.getInput().getBook().getAuthor());
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("地内容二，更多内容。", page(a));
        assertEquals("地", core.getChapterName());
        assertTrue(core.isLastPage());
    }

    @Test
    public void epubSpineOrderAndEncryptedRefused() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bo);
        put(z, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/content.opf\"/></rootfiles></container>");
        // The manifest lists b before a, but the spine orders a then b, so the first page must be
        // A's.
        put(z, "OPS/content.opf", "<package><metadata><dc:title>E &amp; T</dc:title></metadata><manifest>"
                + "<item id=\"b\" href=\"b.html\"/><item id=\"a\" href=\"a.html\"/></manifest>"
                + "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>");
        // Entities must be decoded: "&lt;1&gt;" shows as "<1>" and "&amp;" in the title as "&".
        // The head title "x" must not reach the page.
        put(z, "OPS/a.html", "<html><head><title>x</title></head><body><h1>A</h1><p>a &lt;1&gt;</p></body></html>");
        put(z, "OPS/b.html", "<html><body><h1>B</h1><p>b&#20013;</p></body></html>");
        z.close();
        ReaderPageActivity a = open("c.epub", bo.toByteArray());
        // Page lines may not exist yet right after opening, so they are awaited before comparing.
        assertTrue(TestSupport.settleUntil(() -> a.pageSwitcher.getBookCore().getPageLines(PageIndex.current) != null));
        assertEquals("Aa <1>", page(a));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Bb中", page(a));
        assertEquals("E & T", a.pageSwitcher.getBookCore().getBookName());

        // The server serves from an empty folder, and login against it must return RESULT_OK
        // before the protected open.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "srv");
        BookServer server = TestSupport.startServer(dir);
        try {
            assertEquals(LoginHelper.RESULT_OK, LoginHelper.login(RuntimeEnvironment.getApplication()));
            // The same zip bytes, saved as ".teb" with a shelf mark and the "fileencrypt" extra
            // set to 0, must send exactly one licence request and leave the page empty.
            File teb = TestSupport.writeFile("d.teb", bo.toByteArray());
            Mark m = new Mark(teb.getPath(), "d");
            m.setEncoding(101);
            BookmarkDbHelper.getInstance().saveMark(m, false);
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.fromFile(teb));
            in.putExtra("fileencrypt", 0);
            ReaderPageActivity b = TestSupport.startReader(in).get();
            assertTrue(TestSupport.settleUntil(() -> LicenceStub.getRequestCount() == 1));
            TestSupport.settle();
            assertNull(b.pageSwitcher.getBookCore().getPageLines(PageIndex.current));
        } finally {
            server.stop();
        }
    }

    @Test
    public void positionsSeekChaptersAndReopen() throws Exception {
        File f = TestSupport.writeFile("p.txt", TEXT.getBytes("UTF-8"));
        ActivityController<ReaderPageActivity> c = TestSupport.openFile(f);
        ReaderPageActivity a = c.get();
        BookCore core = a.pageSwitcher.getBookCore();
        a.handleMenuAction(2);
        // The seek bar is looked up inside the dialog that menu action 2 opened.
        SeekBar bar = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class, null);
        bar.setProgress(500);
        // setProgress does not call the listener's drag-end method, so onStopTrackingTouch is
        // called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        long mid = TEXT.length() / 2;
        long at = core.getCurrentPoint().getOffset();
        // Progress 500 is expected to land near half the text. The page must start at or before
        // the middle character, and the middle must fall less than two page lengths after that
        // start.
        assertTrue(at + " " + mid, at <= mid && mid < at + 2 * page(a).length());
        assertEquals(0.5, core.getProgress(), 0.1);
        // Message 1216 is expected to land on chapter 3's heading, and message 1200 then on
        // chapter 2's.
        send(a, 1216);
        assertTrue(page(a).startsWith("第3章"));
        send(a, 1200);
        assertTrue(page(a).startsWith("第2章"));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        String shown = page(a);
        // The whole lifecycle runs down to destroy, and a new reader on the same file must then
        // show the same page.
        c.pause().stop().destroy();
        TestSupport.settle();
        assertEquals(shown, page(TestSupport.openFile(f).get()));
    }

    @Test
    public void txtChapterListFromHeadings() throws Exception {
        String t = "前言文字\n第一章 甲\n内容\n第二章 乙\n内容";
        File f = TestSupport.writeFile("h.txt", t.getBytes("UTF-8"));
        // A LocalMark for the file is saved first. The heading scan must then give three marks:
        // "首页" for the text before "第一章", then one mark per heading.
        BookmarkDbHelper.getInstance().saveMark(new LocalMark("h", f.getPath(), f.length(), 1, false), false);
        IBook b = TestSupport.openFile(f).get().pageSwitcher.getBookCore().getInput().getBook();
        assertTrue(TestSupport.settleUntil(() -> b.getChapterMarks() != null));
        Mark[] m = b.getChapterMarks();
        assertEquals(3, m.length);
        assertEquals("首页", m[0].getDescriptionStr());
        assertEquals("第二章 乙", m[2].getDescriptionStr());
        // Start points count characters in the string, not UTF-8 bytes: "第二章" is at character 14,
        // which is further into the file's bytes.
        assertEquals(t.indexOf("第二章"), m[2].getStartPoint());
    }

    @Test
    public void searchHitJumpsToItsPage() throws Exception {
        ReaderPageActivity a = open("s.txt", TEXT.getBytes("UTF-8"));
        a.handleMenuAction(1);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root, EditText.class, null).setText("段落3-7");
        find(root, TextView.class, "搜索").performClick();
        // The hit is matched with a trailing space. The EditText's own text lacks that space, so
        // only a result row can match.
        assertTrue(TestSupport.settleUntil(() -> find(root, TextView.class, "段落3-7 ") != null));
        find(root, TextView.class, "段落3-7 ").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(a), page(a).contains("段落3-7"));
    }

    @Test
    public void cachesReleasedOnCloseAndOnBookChanged() throws Exception {
        File f = TestSupport.writeFile("r.txt", TEXT.getBytes("UTF-8"));
        ActivityController<ReaderPageActivity> c = TestSupport.openFile(f);
        ReaderPageActivity a = c.get();
        // The engine cache holds the book under its path while the book is open, and must drop it
        // after destroy.
        assertNotNull(EngineCache.get(f.getPath()));
        while (!a.pageSwitcher.getBookCore().isLastPage()) {
            key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        c.pause().stop().destroy();
        TestSupport.settle();
        assertNull(EngineCache.get(f.getPath()));
        assertFalse(a.pageSwitcher.getBookCore().getInput().isReady());
        // The file is rewritten with new text, and an EPUB cache entry is saved under its path, so
        // the reopened reader meets cached data from before the rewrite.
        TestSupport.writeFile("r.txt", "新的文字。\n".getBytes("UTF-8"));
        String[] info = {"", ""};
        EpubCacheManager.save(f.getPath(), new ArrayList<Long>(), new ArrayList<String>(), info, "旧");
        ReaderPageActivity b = TestSupport.openFile(f).get();
        // dialog 400 comes 400 ms after the load
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(TestSupport.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(d.getWindow().getDecorView(), TextView.class, "书籍已变更"));
        // The negative button must clear that entry and show the new text.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(EpubCacheManager.load(f.getPath(), new ArrayList<Long>(), new ArrayList<String>(), info));
        assertEquals("新的文字。", page(b));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, String prefix) {
        // With a prefix, the view is cast to TextView, so a type outside TextView needs a null
        // prefix. Text matches when it starts with the prefix or has the prefix at the start of a
        // later line.
        if (type.isInstance(v) && (prefix == null || ((TextView) v).getText().toString().startsWith(prefix)
                || ((TextView) v).getText().toString().contains("\n" + prefix))) {
            return (T) v;
        }
        // Searches depth-first in child order, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, prefix);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Entries use ZipOutputStream's default DEFLATE method, and each string is stored as UTF-8.
     */
    private static void put(ZipOutputStream z, String n, String c) throws Exception {
        z.putNextEntry(new ZipEntry(n));
        z.write(c.getBytes("UTF-8"));
        z.closeEntry();
    }

    // a small UMD writer: header, '#' segments, '$' blocks
    private static void le32(ByteArrayOutputStream o, int v) {
        for (int i = 0; i < 4; i++) {
            // Writes v with its least significant byte first.
            o.write((v >>> (8 * i)) & 0xff);
        }
    }

    /**
     * A segment is '#', the 16-bit id with its low byte first, a zero byte, then a one-byte length
     * counting these 5 header bytes plus the data. The data may therefore be at most 250 bytes;
     * for example, "书名" (4 bytes in UTF-16LE) gets length 9.
     */
    private static void seg(ByteArrayOutputStream o, int id, byte[] data) {
        o.write('#');
        o.write(id & 0xff);
        o.write(id >> 8);
        o.write(0);
        o.write(data.length + 5);
        o.write(data, 0, data.length);
    }

    /**
     * A block is '$', a fixed 4-byte value, then a 4-byte length counting the 9 header bytes plus
     * the data.
     */
    private static void blk(ByteArrayOutputStream o, byte[] data) {
        o.write('$');
        le32(o, 0x1234);
        le32(o, data.length + 9);
        o.write(data, 0, data.length);
    }

    /**
     * Segments 2 and 3 carry the title and author as UTF-16LE. The 0x0b segment holds the text's
     * byte length with only its low two bytes filled, so the text must stay under 65536 bytes.
     */
    static byte[] umd(String title, String author, String text, String[] titles, int[] offsets) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le32(o, 0xde9a9b89);
        seg(o, 1, new byte[]{1, 0, 0});
        seg(o, 2, title.getBytes("UTF-16LE"));
        seg(o, 3, author.getBytes("UTF-16LE"));
        byte[] raw = text.getBytes("UTF-16LE");
        seg(o, 0x0b, new byte[]{(byte) raw.length, (byte) (raw.length >> 8), 0, 0});
        seg(o, 0x83, new byte[4]);
        // The chapter offsets follow segment 0x83 as one block of 32-bit little-endian values.
        ByteArrayOutputStream ob = new ByteArrayOutputStream();
        for (int v : offsets) {
            le32(ob, v);
        }
        blk(o, ob.toByteArray());
        seg(o, 0x84, new byte[4]);
        // Each title is written as a one-byte length followed by its UTF-16LE bytes, all in one
        // block after segment 0x84.
        ByteArrayOutputStream tb = new ByteArrayOutputStream();
        for (String t : titles) {
            byte[] b = t.getBytes("UTF-16LE");
            tb.write(b.length);
            tb.write(b, 0, b.length);
        }
        blk(o, tb.toByteArray());
        // The text is cut into 20-byte pieces of ten UTF-16 units each. Each piece is compressed
        // by its own Deflater into its own block, and the 1000-byte buffer holds the output of 20
        // input bytes.
        for (int i = 0; i < raw.length; i += 20) {
            Deflater d = new Deflater();
            d.setInput(raw, i, Math.min(20, raw.length - i));
            d.finish();
            byte[] buf = new byte[1000];
            int n = d.deflate(buf);
            // end() frees the deflater's native memory before the next piece starts.
            d.end();
            blk(o, Arrays.copyOf(buf, n));
        }
        // Two more segments, 0x81 followed by an 8-byte zero block and then 0x0c, close the file.
        seg(o, 0x81, new byte[4]);
        blk(o, new byte[8]);
        seg(o, 0x0c, new byte[4]);
        return o.toByteArray();
    }
}
