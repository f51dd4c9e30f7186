/*
 * Drives the online reading path of ReaderPageActivity under Robolectric against a local
 * BookServer whose books are written into a fresh temporary folder for each test. Each test writes
 * metadata and chapter texts with TestSupport.writeServerBook, starts the server and opens the
 * reader from an intent. It then checks the shown page, the OnlineTag held by the activity's
 * loader and the book object, read from private fields by reflection. Asynchronous results are
 * awaited with TestSupport.settle or settleUntil before asserting, and every test stops the server
 * in a finally block so a failed assertion does not leave it running.
 */
package com.qq.reader.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qq.reader.TestSupport;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.readpage.PageListener;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.cservice.onlineread.OnlineFileHelper;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.stub.BookServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so server books and cached
     * files from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Carries only the book id, in the "filepath" extra, plus the fromonline flag and no
     * OnlineTag, so the reader must look the book up itself; netIdOnlyLoadsIntro uses it in place
     * of TestSupport.online.
     */
    private static Intent netId(String bid) {
        return new Intent(RuntimeEnvironment.getApplication(), ReaderPageActivity.class)
                .putExtra("com.qq.reader.fromonline", true).putExtra("filepath", bid);
    }

    /**
     * getDeclaredField sees only fields declared on ReaderPageActivity itself, not inherited ones.
     * The cast is unchecked, so a wrong target type fails with ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = ReaderPageActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Goes through the private onlineReadManager so assertions see the chapter, count and finish
     * state the loader holds now, not the tag from the starting intent.
     */
    private static OnlineTag tag(ReaderPageActivity a) throws Exception {
        return ((com.qq.reader.cservice.onlineread.OnlineLoader) get(a, "onlineReadManager")).getOnlineTag();
    }

    /**
     * Returns null for a page without lines; callers pass the result as the assertion message so a
     * mismatch prints what was actually shown.
     */
    private static String firstLine(ReaderPageActivity a) {
        List<String> lines = a.pageSwitcher.getBookCore().getPageLines(PageIndex.current);
        return lines == null || lines.isEmpty() ? null : lines.get(0);
    }

    @Test
    public void opensChapterAndReopensFromDisk() throws Exception {
        File root = tmp.newFolder();
        StringBuilder two = new StringBuilder("Two\n");
        for (int k = 0; k < 200; k++) {
            two.append("line ").append(k).append(" of two\n");
        }
        TestSupport.writeServerBook(root, "7", "name=Book\nauthor=A\n", "One\nfirst text\n", two.toString());
        BookServer server = TestSupport.startServer(root);
        try {
            ActivityController<ReaderPageActivity> c = TestSupport.startReader(TestSupport.online("7", 1));
            ReaderPageActivity a = c.get();
            assertTrue(firstLine(a), TestSupport.shows(a, "first text"));
            // A non-empty chapter file for book 7, chapter 1 shows that the fetched text was
            // stored, which the reopen below depends on.
            assertTrue(new File(OnlineFileHelper.getChapterFilePath(a, "7", 1)).length() > 0);
            a.pageSwitcher.turnNextPage();
            assertTrue(firstLine(a), TestSupport.shows(a, "line 0 "));
            a.pageSwitcher.turnNextPage();
            // Lets work started by the second turn finish before the page is read and remembered.
            TestSupport.settle();
            String page = firstLine(a);
            assertTrue(page, page.startsWith("line "));
            c.pause().stop().destroy();
            // Stopping the server before reopening leaves the second reader only what the first
            // one stored.
            server.stop();
            a = TestSupport.startReader(TestSupport.online("7", 1)).get();
            assertTrue(firstLine(a), TestSupport.shows(a, page));
            assertEquals(2, tag(a).getCurChapter());
        } finally {
            server.stop();
        }
    }

    @Test
    public void turnsAcrossChapters() throws Exception {
        File root = tmp.newFolder();
        StringBuilder one = new StringBuilder("One\nfirst text\n");
        for (int k = 0; k < 200; k++) {
            one.append("line ").append(k).append(" of one\n");
        }
        TestSupport.writeServerBook(root, "8", "name=Book\nfinished=1\n", one + "end of one\n", "Two\nsecond text\n", "Three\nthird text\n");
        BookServer server = TestSupport.startServer(root);
        try {
            ReaderPageActivity a = TestSupport.startReader(TestSupport.online("8", 2)).get();
            assertTrue(firstLine(a), TestSupport.shows(a, "second text"));
            // back across the boundary, fetched and then from disk: the previous chapter's last page
            for (int k = 0; k < 2; k++) {
                a.pageSwitcher.turnPrevPage();
                assertTrue(firstLine(a), TestSupport.shows(a, "end of one"));
                // The tag's chapter follows the turn back to 1, not just the page shown.
                assertEquals(1, tag(a).getCurChapter());
                a.pageSwitcher.turnNextPage();
                assertTrue(firstLine(a), TestSupport.shows(a, "second text"));
            }
            a.pageSwitcher.turnNextPage();
            assertTrue(firstLine(a), TestSupport.shows(a, "third text"));
            assertEquals(3, tag(a).getCurChapter());
            // Turning past the last chapter of a finished book waits for the flip container to
            // report state 102; the end pager's texts must then start with the finished marker and
            // the book name from metadata.
            a.pageSwitcher.turnNextPage();
            assertTrue(TestSupport.settleUntil(() -> ((com.qq.reader.view.FlipLayout) get(a, "flipContainer")).getCurrentState() == 102));
            String end = TestSupport.texts(((com.qq.reader.view.ReaderEndPager) get(a, "endPager")).getView());
            assertTrue(end, end.startsWith("[全书完][《Book》][感谢阅读"));
            // a count above the server's: the server's end answer (1207) brings the end page
            Intent stale = TestSupport.online("18", 1);
            // The intent's tag claims two chapters although book 18 has one on the server, so
            // turning past the first asks for a chapter the server lacks.
            stale.putExtra("com.qq.reader.OnlineTag", ((OnlineTag) stale.getParcelableExtra("com.qq.reader.OnlineTag")).setChapterCount(2));
            // Written after the server started; the test relies on the running server reading
            // books from its root when asked.
            TestSupport.writeServerBook(root, "18", "name=End\nfinished=1\n", "One\nonly text\n");
            final ReaderPageActivity b = TestSupport.startReader(stale).get();
            assertTrue(TestSupport.shows(b, "only text"));
            b.pageSwitcher.turnNextPage();
            final PageListener pl = b.pageSwitcher.getBookCore().getPageListener();
            // The wait ends at page type 1004, after which the page text must be the endpage title
            // and the tag's finish state 1.
            assertTrue(TestSupport.settleUntil(() -> pl.getPageType() == 1004));
            assertEquals(b.getString(R.string.paypage_title_endpage), pl.getPageInfo().getPageText());
            assertEquals(1, tag(b).getFinishState());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedFetchShowsRetryPage() throws Exception {
        File root = tmp.newFolder();
        BookServer server = TestSupport.startServer(root);
        server.stop();
        try {
            final ReaderPageActivity a = TestSupport.startReader(TestSupport.online("9", 1)).get();
            final PageListener pl = a.pageSwitcher.getBookCore().getPageListener();
            assertTrue(TestSupport.settleUntil(() -> pl.getPageType() == 1001));
            assertEquals("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", pl.getPageInfo().getChapterName());
            assertEquals(a.getString(R.string.paypage_reget), pl.getPageInfo().getKey());
            // Reassigning server makes the finally block stop this new instance.
            server = TestSupport.startServer(root);
            pl.getCallback().onActionClick(1000);
            pl.getCallback().reloadCurrentChapter();
            assertTrue(TestSupport.settleUntil(() -> "\u4e66\u7c4d\u4e0d\u5b58\u5728".equals(pl.getPageInfo().getChapterName())));
            assertEquals(1001, pl.getPageType());
            TestSupport.writeServerBook(root, "9", "name=Book\n", "One\nfirst text\n");
            pl.getCallback().onActionClick(1000);
            pl.getCallback().reloadCurrentChapter();
            assertTrue(firstLine(a), TestSupport.shows(a, "first text"));
            assertEquals(999, pl.getPageType());
        } finally {
            server.stop();
        }
    }

    @Test
    public void chapterListFeedsCountProgressAndCatalog() throws Exception {
        File root = tmp.newFolder();
        // limitfree is set one day ahead (86400000 ms from now), and the test expects a toast
        // starting with the limitfree text.
        long end = System.currentTimeMillis() + 86400000L;
        TestSupport.writeServerBook(root, "10", "name=Book\nlimitfree=" + end + "\n", "One\ntext a\n", "Two\ntext b\n", "Three\ntext c\n", "Four\ntext d\n");
        BookServer server = TestSupport.startServer(root);
        try {
            final ReaderPageActivity a = TestSupport.startReader(TestSupport.online("10", 2)).get();
            assertTrue(TestSupport.shows(a, "text b"));
            // The chapter list from the server must set the count to 4 on both the tag and the
            // book's file count, although the reader was opened at chapter 2.
            assertTrue(TestSupport.settleUntil(() -> tag(a).getChapterCount() == 4 && ((IBook) get(a, "book")).getFileCount() == 4));
            assertTrue(TestSupport.settleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                    .startsWith(a.getString(R.string.price_info_limitfree))));
            // After handleMenuAction(2) the bottom view's private percentLabel must end with 50.0%
            // and the count suffix; 50.0% equals 2 / 4 for chapter 2 of this four-chapter book.
            a.handleMenuAction(2);
            com.qq.reader.view.ReaderMenuView bar = get(a, "bottomView");
            java.lang.reflect.Field f = bar.getClass().getDeclaredField("percentLabel");
            f.setAccessible(true);
            assertTrue(((android.widget.TextView) f.get(bar)).getText().toString().endsWith("50.0%  \u51714\u7ae0"));
            // The catalog intent started by handleMenuAction(0) is built by hand; its list is
            // found as the third child of the content root's first child, so a layout change
            // breaks this lookup.
            a.handleMenuAction(0);
            Intent cat = shadowOf(a).getNextStartedActivity();
            NewChapterViewActivity c = Robolectric.buildActivity(NewChapterViewActivity.class, cat).setup().get();
            ListView list = (ListView) ((ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
            assertEquals(4, list.getAdapter().getCount());
            // Index 2 is the third chapter, named "Three", which the click below selects.
            assertEquals("Three", list.getAdapter().getItem(2).toString());
            shadowOf(list).performItemClick(2);
            org.robolectric.shadows.ShadowActivity sc = shadowOf(c);
            // Robolectric does not deliver results between activities by itself, so the catalog's
            // result code and intent are handed to the reader, which must then show chapter 3.
            shadowOf(a).receiveResult(cat, sc.getResultCode(), sc.getResultIntent());
            assertTrue(firstLine(a), TestSupport.shows(a, "text c"));
            assertEquals(3, tag(a).getCurChapter());
        } finally {
            server.stop();
        }
    }

    @Test
    public void netIdOnlyLoadsIntro() throws Exception {
        File root = tmp.newFolder();
        TestSupport.writeServerBook(root, "11", "name=Txt\nauthor=A\n", "One\ntxt text\n");
        TestSupport.writeServerBook(root, "12", "name=Epub\nauthor=B\nformat=epub\n", "One\nx\n");
        TestSupport.writeServerBook(root, "19", "name=Fin\nfinished=1\n", "One\nfin text\n");
        BookServer server = TestSupport.startServer(root);
        try {
            ReaderPageActivity a = TestSupport.startReader(netId("11")).get();
            assertTrue(firstLine(a), TestSupport.shows(a, "txt text"));
            assertEquals("Txt", tag(a).getBookName());
            ReaderPageActivity f = TestSupport.startReader(netId("19")).get();
            assertTrue(firstLine(f), TestSupport.shows(f, "fin text"));
            final ReaderPageActivity b = TestSupport.startReader(netId("12")).get();
            assertTrue(TestSupport.settleUntil(b::isFinishing));
            Mark m = com.qq.reader.common.db.handle.BookmarkDbHelper.getInstance().getMark("12", true);
            assertTrue(String.valueOf(m), m instanceof DownloadMark);
            assertEquals("Epub", m.getBookName());
            assertEquals("B", m.getAuthor());
        } finally {
            server.stop();
        }
    }

    @Test
    public void chapterBroadcastsReachReader() throws Exception {
        File root = tmp.newFolder();
        TestSupport.writeServerBook(root, "13", "name=Book\n", "One\nfirst text\n", "Two\nb\n");
        BookServer server = TestSupport.startServer(root);
        try {
            final ReaderPageActivity a = TestSupport.startReader(TestSupport.online("13", 1)).get();
            assertTrue(TestSupport.shows(a, "first text"));
            assertTrue(TestSupport.settleUntil(() -> tag(a).getChapterCount() == 2));
            final IBook book = get(a, "book");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(a);
            lbm.sendBroadcast(new Intent("com.qq.reader.chapter.updatecount").putExtra("book_id", "99").putExtra("book_max_chapter", 9));
            TestSupport.settle();
            assertEquals(2, tag(a).getChapterCount());
            lbm.sendBroadcast(new Intent("com.qq.reader.chapter.updatecount").putExtra("book_id", "13").putExtra("book_max_chapter", 5));
            assertTrue(TestSupport.settleUntil(() -> tag(a).getChapterCount() == 5 && book.getFileCount() == 5));
            assertEquals(2, new com.qq.reader.cservice.bookfollow.BookFollowHelper(a).getChapterCount("13"));
            ArrayList<ReadOnline.ReadOnlineFile> files = new ArrayList<>();
            files.add(new ReadOnline.ReadOnlineFile(7, "Seven"));
            // Each send copies this template with new Intent(fl), so the book_id set for one send
            // never sticks to the other.
            Intent fl = new Intent("com.qq.reader.chapter.updatefilelist").putExtra("chapter_file_list", files);
            lbm.sendBroadcast(new Intent(fl).putExtra("book_id", "99"));
            TestSupport.settle();
            assertEquals(5, book.getFileCount());
            lbm.sendBroadcast(new Intent(fl).putExtra("book_id", "13"));
            assertTrue(TestSupport.settleUntil(() -> book.getFileCount() == 7));
            lbm.sendBroadcast(new Intent("com.qq.reader.chapter.DownloadSucess"));
            TestSupport.settle();
            assertEquals("\u7ae0\u8282\u4e0b\u8f7d\u6210\u529f", ShadowToast.getTextOfLatestToast());
            lbm.sendBroadcast(new Intent("com.qq.reader.chapter.DownloadFailed"));
            TestSupport.settle();
            assertEquals("\u7ae0\u8282\u4e0b\u8f7d\u5931\u8d25", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void contentsPageOpensChapters() throws Exception {
        File root = tmp.newFolder();
        TestSupport.writeServerBook(root, "14", "name=Book\n", "One\nfirst text\n", "Two\nsecond text\n");
        BookServer server = TestSupport.startServer(root);
        try {
            ReaderPageActivity a = TestSupport.startReader(TestSupport.online("14", 1)).get();
            assertTrue(TestSupport.shows(a, "first text"));
            android.os.Bundle args = new android.os.Bundle();
            args.putString("message", "m");
            a.showReaderDialog(302, args);
            clickOk();
            assertTrue(a.isFinishing());
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(WebBrowserForContents.class.getName(), web.getComponent().getClassName());
            String url = web.getStringExtra("com.qq.reader.WebContent");
            assertEquals(server.getUrl() + "book/contents?bid=14", url);
            String html = com.qq.reader.common.readertask.ordinal.ReaderProtocolTask.request(url, null);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"([^\"]*cid=2)\"").matcher(html);
            assertTrue(html, m.find());
            WebBrowserForContents w = Robolectric.buildActivity(WebBrowserForContents.class, web).setup().get();
            android.webkit.WebView wv = (android.webkit.WebView) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(url, shadowOf(wv).getLastLoadedUrl());
            // The link comes from a raw HTML attribute where ampersands are written as &amp;, so
            // they are turned back into plain & before loading.
            shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, m.group(1).replace("&amp;", "&"));
            ReaderPageActivity b = TestSupport.startReader(shadowOf(w).getNextStartedActivity()).get();
            assertTrue(firstLine(b), TestSupport.shows(b, "second text"));
            File f = TestSupport.writeFile("14.txt", "local text\n".getBytes("UTF-8"));
            ReaderPageActivity c = TestSupport.startReader(new Intent().putExtra("filepath", f.getPath())
                    .putExtra("filename", "Book").putExtra("fileid", "14")).get();
            c.getHandler().sendEmptyMessage(1123);
            TestSupport.settle();
            clickOk();
            assertTrue(c.isFinishing());
            assertEquals(url, shadowOf(c).getNextStartedActivity().getStringExtra("com.qq.reader.WebContent"));
        } finally {
            server.stop();
        }
    }

    /**
     * The latest dialog must be the app's AlertDialog or the cast fails; settling afterwards lets
     * the work started by the positive button finish before callers check isFinishing.
     */
    private static void clickOk() throws Exception {
        ((com.qq.reader.view.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    @Test
    public void voteInfoKeptOnBook() throws Exception {
        File root = tmp.newFolder();
        TestSupport.writeServerBook(root, "15", "name=A\nvote=1,0,1\n", "One\na\n");
        TestSupport.writeServerBook(root, "16", "name=B\nvote=none\n", "One\nb\n");
        BookServer server = TestSupport.startServer(root);
        try {
            final IBook a = get(TestSupport.startReader(TestSupport.online("15", 1)).get(), "book");
            // Only the second flag is awaited; once it is false the other two are checked a single
            // time.
            assertTrue(TestSupport.settleUntil(() -> !a.getBookVoteInfo().second));
            assertTrue(a.getBookVoteInfo().first && a.getBookVoteInfo().third);
            final IBook b = get(TestSupport.startReader(TestSupport.online("16", 1)).get(), "book");
            assertTrue(TestSupport.settleUntil(() -> !b.getBookVoteInfo().first && !b.getBookVoteInfo().third));
        } finally {
            server.stop();
        }
        IBook c = get(TestSupport.startReader(TestSupport.online("17", 1)).get(), "book");
        TestSupport.settle();
        assertTrue(c.getBookVoteInfo().first && c.getBookVoteInfo().second && c.getBookVoteInfo().third);
    }
}
