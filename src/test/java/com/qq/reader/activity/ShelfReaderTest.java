package com.qq.reader.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.reader.TestSupport;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.db.handle.DbHandle;
import com.qq.reader.common.db.handle.ReadHistoryHandler;
import com.qq.reader.common.db.handle.RemarkDao;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.readpage.InputCallback;
import com.qq.reader.module.readpage.ReaderTextPageView;
import com.qq.reader.readengine.model.ChapterItem;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.stub.BookServer;
import com.qq.reader.stub.LoginStub;
import com.qq.reader.view.BookmarkView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ShelfReaderTest {

    static File book(String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append('\n');
            for (int i = 0; i < 60; i++) {
                sb.append("段落").append(c).append('-').append(i).append(" 这是一段文字，用来测试分页和书签。\n");
            }
        }
        return TestSupport.writeFile(name, sb.toString().getBytes("UTF-8"));
    }

    @Before
    @After
    public void clean() {
        DbHandle.reset();
        IBook.mRemarksList.clear();
    }

    private static long offset(ReaderPageActivity a) {
        return a.pageSwitcher.getBookCore().getCurrentPoint().getOffset();
    }

    /** The first view (depth first) that matches. */
    static View find(View v, Predicate<View> p) {
        for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) {
                return f;
            }
        }
        return p.test(v) ? v : null;
    }

    static boolean click(View v, String text) {
        View t = find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
        return t != null && t.performClick();
    }

    /** As the user: the menus, then the more menu's toolbar item shows the top bar. */
    private static View topBar(ReaderPageActivity a) {
        a.showMenus();
        assertTrue(click(a.getMoreMenu().getWindow().getDecorView(), "工具栏"));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A long press on the text (left of the centre), then the dialog showing. */
    private static Dialog longPress(ReaderPageActivity a) {
        View v = a.pageSwitcher;
        float x = v.getWidth() * 0.2f, y = v.getHeight() * 0.3f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 800, MotionEvent.ACTION_UP, x, y, 0));
        return ShadowDialog.getLatestDialog();
    }

    /** How many rects (selection, note marks) the page draws. */
    private static int marks(ReaderPageActivity a) {
        int[] n = new int[1];
        a.pageSwitcher.getTopPage().getView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint p) {
                n[0]++;
            }
        });
        return n[0];
    }

    private static void press(View bar, int item) throws Exception {
        assertTrue(click(bar, bar.getContext().getString(item)));
        TestSupport.settle();
    }

    @Test
    public void readingPositionSavedOnLeavingAndRestored() throws Exception {
        File f = book("pos.txt");
        ActivityController<ReaderPageActivity> c = TestSupport.openFile(f);
        c.get().scrollPageForward();
        TestSupport.settle();
        long pos = offset(c.get());
        assertTrue(pos > 0);
        c.pause().stop().destroy();
        Mark m = BookmarkDbHelper.getInstance().getMark(f.getAbsolutePath(), false);
        assertTrue("first-opened book gets its mark", m instanceof LocalMark && m.isLastRead());
        assertEquals(pos, m.getStartPoint());
        assertEquals(pos, offset(TestSupport.openFile(f).get()));
    }

    @Test
    public void bookmarkToggledFromTopBarSurvivesRestart() throws Exception {
        File f = book("bm.txt");
        ActivityController<ReaderPageActivity> c = TestSupport.openFile(f);
        ReaderPageActivity a = c.get();
        a.scrollPageForward();
        TestSupport.settle();
        press(topBar(a), R.string.readpage_topbar_bookmark);
        assertEquals(1, BookmarkDbHelper.getInstance().getUserMarks(f.getAbsolutePath()).size());
        assertEquals(View.VISIBLE, find(a.getWindow().getDecorView(), x -> x instanceof BookmarkView).getVisibility());
        c.pause().stop().destroy();

        ReaderPageActivity b = TestSupport.openFile(f).get();
        press(topBar(b), R.string.readpage_topbar_bookmark_cancel);
        assertEquals("书签已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(0, BookmarkDbHelper.getInstance().getUserMarks(f.getAbsolutePath()).size());
    }

    @Test
    public void notesSavedOnMessage2001AndInputDialogHandsTextOver() throws Exception {
        File f = book("notes.txt");
        final long id = Math.abs(f.getAbsolutePath().hashCode());
        TestSupport.openFile(f).pause().stop().destroy();
        ChapterItem byChapter = new ChapterItem("t", "x", 0, 2, "t", 2, "my note", 5);
        byChapter.setBookType(1);
        byChapter.setEndOffset(5);
        IBook.mRemarksList.add(byChapter);
        ActivityController<ReaderPageActivity> c = TestSupport.openFile(f);
        TestSupport.settleUntil(() -> !RemarkDao.getInstance().query(id).isEmpty());
        RemarkDao.Remark r = RemarkDao.getInstance().query(id).get(0);
        long start = Long.parseLong(r.startKey);
        assertEquals("my note " + (start + 5), r.text + " " + r.endKey);
        // a note known only by its keys gets its chapter, offset and title back
        ChapterItem byKey = new ChapterItem("t", "x", 0, 0, "t", 0, null, 5);
        byKey.setBookType(1);
        byKey.setStartKey(String.valueOf(start + 10));
        byKey.setEndKey(String.valueOf(start + 20));
        IBook.mRemarksList.add(byKey);
        c.pause().stop().destroy();
        c = TestSupport.openFile(f);
        TestSupport.settleUntil(() -> RemarkDao.getInstance().query(id).size() == 2);
        RemarkDao.Remark k = RemarkDao.getInstance().query(id).get(1);
        assertEquals("2 10 20 第2章 标题2", k.startChapter + " " + k.startOffset + " " + k.endOffset + " " + k.text);

        final String[] got = new String[2];
        c.get().showInputDialog("k1", "old", new InputCallback() {
            public void onSubmit(String key, String text) {
                got[0] = key;
                got[1] = text;
            }

            public void onSubmit(String text) {
            }
        });
        Dialog d = ShadowDialog.getLatestDialog();
        EditText in = (EditText) find(d.getWindow().getDecorView(), x -> x instanceof EditText);
        assertEquals("old", in.getText().toString());
        in.setText("new note");
        assertTrue(click(d.getWindow().getDecorView(), "确定"));
        assertEquals("k1 new note", got[0] + " " + got[1]);
        assertFalse(d.isShowing());
        // a long press selects the text and opens the note dialog; cancel drops the selection
        ReaderPageActivity a = c.get();
        d = longPress(a);
        assertEquals(1, ReaderTextPageView.pageMode);
        assertTrue(marks(a) > 0);
        d.cancel();
        TestSupport.settle();
        assertEquals(0, ReaderTextPageView.pageMode);
        assertEquals(0, marks(a));
        // confirmed, the note is stored on the pressed line and the page marks it, also after reopening
        d = longPress(a);
        ((EditText) find(d.getWindow().getDecorView(), x -> x instanceof EditText)).setText("line note");
        assertTrue(click(d.getWindow().getDecorView(), "确定"));
        RemarkDao.Remark n = RemarkDao.getInstance().query(id).get(2);
        String noted = a.pageSwitcher.getBookCore().getInput().getText().substring(Integer.parseInt(n.startKey), Integer.parseInt(n.endKey));
        assertTrue(noted, n.text.equals("line note") && a.pageSwitcher.getBookCore().getPageLines(com.qq.reader.readengine.kernel.PageIndex.current).contains(noted));
        assertTrue(marks(a) > 0);
        c.pause().stop().destroy();
        IBook.mRemarksList.clear();
        ReaderPageActivity b = TestSupport.openFile(f).get();
        assertTrue(TestSupport.settleUntil(() -> marks(b) > 0));
    }

    @Test
    public void chapterListMarksCurrentAndPickJumps() throws Exception {
        ReaderPageActivity a = TestSupport.openFile(book("ch.txt")).get();
        // first opening: the chapters are parsed for this book
        java.lang.reflect.Field marks = ReaderPageActivity.class.getDeclaredField("chapterMarks");
        marks.setAccessible(true);
        assertTrue(TestSupport.settleUntil(() -> marks.get(a) != null));
        assertTrue(a.handleMenuAction(0));
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        NewChapterViewActivity ch = Robolectric.buildActivity(NewChapterViewActivity.class, i).setup().get();
        ListView list = (ListView) find(ch.getWindow().getDecorView(), x -> x instanceof ListView);
        assertEquals(3, list.getCount());
        TextView r0 = (TextView) list.getAdapter().getView(0, null, list);
        TextView r2 = (TextView) list.getAdapter().getView(2, null, list);
        assertEquals("第3章 标题3", r2.getText().toString().trim());
        assertEquals(Color.rgb(0x2e, 0x7d, 0xd2), r0.getCurrentTextColor());
        assertEquals(Color.DKGRAY, r2.getCurrentTextColor());
        list.performItemClick(null, 2, 2);
        Intent res = shadowOf(ch).getResultIntent();
        long p3 = res.getLongExtra("resultBookmark", -1);
        assertTrue(p3 > 0 && shadowOf(ch).getResultCode() == Activity.RESULT_OK);
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, res);
        TestSupport.settle();
        assertEquals(p3, offset(a));
        // the parsed list of the book open is not another book's
        i.putExtra("resultBook", new NewChapterViewActivity.TabViewBookInfo(0, 0, "other.txt", "o", 0, 1, false));
        ch = Robolectric.buildActivity(NewChapterViewActivity.class, i).setup().get();
        assertEquals(0, ((ListView) find(ch.getWindow().getDecorView(), x -> x instanceof ListView)).getCount());
    }

    @Test
    public void privateReadingAsksSignInThenSetsAndClears() throws Exception {
        BookServer server = TestSupport.startServer(Files.createTempDirectory("srv").toFile());
        try {
            File f = book("priv.txt");
            LocalMark m = new LocalMark("priv.txt", f.getAbsolutePath(), f.length(), 1, false);
            m.setBookId(777);
            BookmarkDbHelper.getInstance().saveMark(m, false);
            ReaderPageActivity a = TestSupport.openFile(f).get();
            LoginStub.cancelNextLogin();
            View bar = topBar(a);
            press(bar, R.string.readpage_topbar_read_private);
            TestSupport.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(a.getString(R.string.toast_catgory_error), ShadowToast.getTextOfLatestToast());
            assertEquals(0, BookmarkDbHelper.getInstance().getMark("777", true).getPrivateProperty());
            for (int v : new int[]{1, 0}) {
                press(bar, R.string.readpage_topbar_read_private);
                String t = a.getString(v == 1 ? R.string.read_public_opened : R.string.read_private_opened);
                assertTrue(TestSupport.settleUntil(() -> t.equals(ShadowToast.getTextOfLatestToast())
                        && BookmarkDbHelper.getInstance().getMark("777", true).getPrivateProperty() == v));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void onlineBookHistoryAndTagWrittenAndFoundByPath() throws Exception {
        File root = Files.createTempDirectory("srv").toFile();
        TestSupport.writeServerBook(root, "2001", "name=网书\n", "第一章\n文字一。\n", "第二章\n文字二。\n");
        BookServer server = TestSupport.startServer(root);
        try {
            Intent in = new Intent();
            in.putExtra("com.qq.reader.fromonline", true);
            in.putExtra("filepath", "2001");
            in.putExtra("com.qq.reader.OnlineTag", new OnlineTag("2001", "", 0L));
            ActivityController<ReaderPageActivity> c = TestSupport.startReader(in);
            assertTrue(TestSupport.settleUntil(() -> ReadHistoryHandler.getInstance().getReadChapter("2001") == 1));
            c.pause().stop().destroy();
            String path = BookDbHandler.getInstance().getOnlineTag("2001").getChapterPath();
            in.removeExtra("com.qq.reader.OnlineTag");
            in.putExtra("filepath", path);
            ReaderPageActivity b = TestSupport.startReader(in).get();
            assertTrue(b.pageSwitcher.getBookCore().getPageLines(
                    com.qq.reader.readengine.kernel.PageIndex.current).toString().contains("文字一"));
        } finally {
            server.stop();
        }
    }
}
