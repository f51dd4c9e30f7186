package com.qq.reader.readengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;

import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.ChapterCacheManager;
import com.qq.reader.readengine.fileparse.TxtBookParser;
import com.qq.reader.readengine.fileparse.UmdBookParser;
import com.qq.reader.readengine.kernel.BookCore;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.kernel.typeset.TypesetParser;
import com.qq.reader.readengine.model.BookTxt;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.BookUmd;
import com.qq.reader.readengine.search.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReadEngineTest {

    private static File write(String suffix, byte[] data) throws Exception {
        File f = File.createTempFile("book", suffix);
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
        return f;
    }

    private static String book() {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append('\n');
            for (int i = 0; i < 20; i++) {
                sb.append("段落").append(c).append('-').append(i).append(" 这是一段文字，用来测试分页。\n");
            }
        }
        return sb.toString();
    }

    private static BookCore open(File f) throws Exception {
        BookTxt bt = new BookTxt(f.getName(), f.getPath(), "", BookTypeUtils.getBookFormat(f.getPath()), "", 0);
        BookCore core = new BookCore();
        core.setInput(new TxtBookParser(bt));
        TextPaint tp = new TextPaint();
        tp.setTextSize(20);
        core.setPageSize(12, 300, tp, 5);
        return core;
    }

    @Test
    public void txtEncodingsPagesAndPositions() throws Exception {
        String text = book();
        byte[] le = text.getBytes("UTF-16LE");
        byte[] bom = new byte[le.length + 2];
        bom[0] = (byte) 0xFF;
        bom[1] = (byte) 0xFE;
        System.arraycopy(le, 0, bom, 2, le.length);
        File[] files = {write(".txt", text.getBytes("GBK")), write(".txt", text.getBytes("UTF-8")), write(".txt", bom)};
        int[] codes = {EncodingUtils.GBK, EncodingUtils.UTF8, EncodingUtils.UTF16LE};
        for (int k = 0; k < files.length; k++) {
            assertEquals(codes[k], BookTypeUtils.getBookFormat(files[k].getPath()));
            BookCore core = open(files[k]);
            assertTrue(core.isFirstPage());
            assertNull(core.getPageLines(PageIndex.previous));
            StringBuilder all = new StringBuilder();
            int pages = 1;
            all.append(join(core.getPageLines(PageIndex.current)));
            while (core.nextPage()) {
                pages++;
                all.append(join(core.getPageLines(PageIndex.current)));
            }
            assertTrue(pages > 3);
            assertTrue(core.isLastPage());
            assertEquals(1.0, core.getProgress(), 1e-9);
            assertEquals(text.replace("\n", ""), all.toString());
            assertEquals("第3章 标题3", core.getChapterName());
            while (core.prevPage()) {
                pages--;
            }
            assertEquals(1, pages);
        }
        BookCore core = open(files[0]);
        long off = text.indexOf("段落2-5");
        ChapterPoint pt = new ChapterPoint();
        pt.setOffset(off);
        core.gotoPoint(pt, false, false, false);
        assertTrue(join(core.getPageLines(PageIndex.current)).contains("段落2-5"));
        assertTrue(core.getCurrentPoint().getOffset() <= off);
        core.jumpNextChapter();
        assertEquals(text.indexOf("第3章"), core.getCurrentPoint().getOffset());
        core.jumpPrevChapter();
        assertEquals(text.indexOf("第2章"), core.getCurrentPoint().getOffset());
        ChapterPoint half = core.getPointAt(0.5);
        core.gotoPoint(half, false, false, false);
        assertEquals(half, core.getCurrentPoint());
        core.gotoHeadPage();
        assertTrue(core.isFirstPage());
        List<SearchResult> hits = core.getInput().search("段落3-7", 5);
        assertEquals(1, hits.size());
        assertEquals(text.indexOf("段落3-7"), hits.get(0).getOffset());
        assertEquals("第3章 标题3", hits.get(0).getTitle());
    }

    @Test
    public void umdFromFile() throws Exception {
        String t = "第一章 天\u2029内容一。\u2029第二章 地\u2029内容二，更多内容。\u2029";
        File f = write(".umd", umd("书名", "作者", t, new String[]{"第一章 天", "第二章 地"},
                new int[]{0, t.indexOf("第二章") * 2}));
        assertEquals(100, BookTypeUtils.getBookFormat(f.getPath()));
        BookUmd bu = new BookUmd("", f.getPath(), "匿名");
        UmdBookParser p = new UmdBookParser(bu);
        assertEquals(t.replace('\u2029', '\n'), p.getText());
        assertEquals(2, p.getChapterCount());
        assertEquals(t.indexOf("第二章"), p.getChapterStart(1));
        assertEquals("第二章 地", p.getChapterTitle(1));
        assertEquals("书名", bu.getBookName());
        assertEquals("作者", bu.getAuthor());
    }

    @Test
    public void epubOpensAtMarkAndChaptersParse() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bo);
        put(z, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/content.opf\"/></rootfiles></container>");
        put(z, "OPS/content.opf", "<package><metadata><dc:title>E &amp; T</dc:title></metadata><manifest>"
                + "<item id=\"b\" href=\"b.html\"/><item id=\"a\" href=\"a.html\"/></manifest>"
                + "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>");
        put(z, "OPS/a.html", "<html><head><title>x</title></head><body><h1>A</h1><p>a &lt;1&gt;</p></body></html>");
        put(z, "OPS/b.html", "<html><body><h1>B</h1><p>b&#20013;</p></body></html>");
        z.close();
        File ep = write(".epub", bo.toByteArray());
        assertEquals(101, BookTypeUtils.getBookFormat(ep.getPath()));
        final List<Integer> msgs = new ArrayList<Integer>();
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                msgs.add(m.what);
            }
        };
        BookCore core = new BookCore();
        core.setHandler(h);
        TypesetParser tp = new TypesetParser(ep.getPath(), 0);
        core.setInput(tp);
        assertFalse(core.isOpened());
        Mark m = new Mark(ep.getPath(), "x");
        m.setStartPoint("A\na <1>\n".length());
        core.loadMark(m);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(msgs.toString(), msgs.contains(1127));
        assertEquals("E & T", tp.getBook().getBookName());
        assertEquals(Arrays.asList("B", "b中"), core.getPageLines(PageIndex.current));
        assertEquals(Arrays.asList("A", "a <1>"), core.getPageLines(PageIndex.previous));
        msgs.clear();
        core.setInput(new TypesetParser(write(".teb", new byte[16]).getPath(), 0));
        core.loadMark(m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1117), msgs);

        File txt = write(".txt", "前言文字\n第一章 甲\n内容\n第二章 乙\n内容".getBytes("UTF-8"));
        final Mark[][] got = new Mark[1][];
        ChapterCacheManager.getInstance().setListener(new ChapterCacheManager.Listener() {
            @Override
            public void onEvent(int code, Mark p) {
                if (code == 300) {
                    got[0] = ChapterCacheManager.getInstance().getChapterMarks();
                }
            }
        });
        ChapterCacheManager.getInstance().parse(EncodingUtils.UTF8, txt.getPath(), "b", false);
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got[0]);
        assertEquals(3, got[0].length);
        assertEquals("首页", got[0][0].getDescriptionStr());
        assertEquals("第二章 乙", got[0][2].getDescriptionStr());
        assertEquals("前言文字\n第一章 甲\n内容\n".length(), got[0][2].getStartPoint());
    }

    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            sb.append(s);
        }
        return sb.toString();
    }

    private static void put(ZipOutputStream z, String n, String c) throws Exception {
        z.putNextEntry(new ZipEntry(n));
        z.write(c.getBytes("UTF-8"));
        z.closeEntry();
    }

    // ---- a small UMD writer: header, '#' segments, '$' blocks ----
    private static void le32(ByteArrayOutputStream o, int v) {
        for (int i = 0; i < 4; i++) {
            o.write((v >>> (8 * i)) & 0xff);
        }
    }

    private static void seg(ByteArrayOutputStream o, int id, byte[] data) {
        o.write('#');
        o.write(id & 0xff);
        o.write(id >> 8);
        o.write(0);
        o.write(data.length + 5);
        o.write(data, 0, data.length);
    }

    private static void blk(ByteArrayOutputStream o, byte[] data) {
        o.write('$');
        le32(o, 0x1234);
        le32(o, data.length + 9);
        o.write(data, 0, data.length);
    }

    static byte[] umd(String title, String author, String text, String[] titles, int[] offsets) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le32(o, 0xde9a9b89);
        seg(o, 1, new byte[]{1, 0, 0});
        seg(o, 2, title.getBytes("UTF-16LE"));
        seg(o, 3, author.getBytes("UTF-16LE"));
        byte[] raw = text.getBytes("UTF-16LE");
        seg(o, 0x0b, new byte[]{(byte) raw.length, (byte) (raw.length >> 8), 0, 0});
        seg(o, 0x83, new byte[4]);
        ByteArrayOutputStream ob = new ByteArrayOutputStream();
        for (int v : offsets) {
            le32(ob, v);
        }
        blk(o, ob.toByteArray());
        seg(o, 0x84, new byte[4]);
        ByteArrayOutputStream tb = new ByteArrayOutputStream();
        for (String t : titles) {
            byte[] b = t.getBytes("UTF-16LE");
            tb.write(b.length);
            tb.write(b, 0, b.length);
        }
        blk(o, tb.toByteArray());
        for (int i = 0; i < raw.length; i += 20) {
            Deflater d = new Deflater();
            d.setInput(raw, i, Math.min(20, raw.length - i));
            d.finish();
            byte[] buf = new byte[1000];
            int n = d.deflate(buf);
            d.end();
            blk(o, Arrays.copyOf(buf, n));
        }
        seg(o, 0x81, new byte[4]);
        blk(o, new byte[8]);
        seg(o, 0x0c, new byte[4]);
        return o.toByteArray();
    }
}
