/*
 * Robolectric tests for reader behaviour beyond the menus: sign-in from a paid chapter and a
 * protected book, cloud progress sync with notes, the banner ad and its dismiss timer, statistics
 * in the local log, the activation web dialog, the end page and follow state, and author icon and
 * book detail links. Each test serves books from a local BookServer in a new temporary directory
 * and stops it in finally. Helpers build online reader intents, read and write private fields by
 * reflection, read the current page type and join ShadowLog messages so log lines can be matched
 * as substrings.
 */
package com.qq.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;

import com.qq.reader.TestSupport;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.bookfollow.BookFollowHelper;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.module.bookstore.qnative.activity.NativeBookStoreEndPageActivity;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.stub.BookServer;
import com.qq.reader.stub.LicenceStub;
import com.qq.reader.stub.LoginStub;
import com.qq.reader.view.AlertDialog;
import com.qq.reader.view.PageAdvertismentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    /**
     * Builds an intent flagged as online that carries an OnlineTag with the book id and the
     * chapter to open.
     */
    private static Intent online(String bid, int chapter) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderPageActivity.class);
        i.putExtra("com.qq.reader.fromonline", true);
        i.putExtra("com.qq.reader.OnlineTag", new OnlineTag(bid, "", 0L).setCurChapter(chapter));
        return i;
    }

    private static Object field(Object o, String name) throws Exception {
        // Uses the object's runtime class, so it reaches fields of both the reader and the end
        // page activity, but never inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Replaces a private field, for example to inject a recording timer before the reader uses it.
     */
    private static void set(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /**
     * The page type of the current page, as reported by the book core's page listener.
     */
    private static int pageType(ReaderPageActivity a) {
        return a.pageSwitcher.getBookCore().getPageListener().getPageInfo().getPageType();
    }

    /**
     * ShadowLog keeps every message logged during the test, so the joined text lets any earlier
     * line be matched with contains.
     */
    private static String log() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogs()) {
            b.append(i.msg).append('\n');
        }
        return b.toString();
    }

    /**
     * Advances the main looper's clock, running whatever was posted for that time span.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A new directory on each call, so tests never share server books.
     */
    private static File root() throws Exception {
        return Files.createTempDirectory("misc").toFile();
    }

    @Test
    public void signInFromLoginPageResumesThroughCallback() throws Exception {
        File root = root();
        TestSupport.writeServerBook(root, "110", "name=B\nfree=1\n", "C1\none", "C2\ntwo");
        BookServer s = TestSupport.startServer(root);
        try {
            // Counts are taken before the flow so later checks look for exactly one more login.
            int logins = LoginStub.getLoginCount();
            final ReaderPageActivity a = TestSupport.startReader(online("110", 2)).get();
            // signed out: the paid chapter asks for sign-in; resume's verifyMixToken and tryAutoLogin ask nothing
            assertEquals(1005, pageType(a));
            assertFalse(LoginHelper.tryAutoLogin(a, Boolean.TRUE));
            assertEquals(logins, LoginStub.getLoginCount());
            // Makes the next login attempt come back cancelled. The activity must stay open on the
            // same page type.
            LoginStub.cancelNextLogin();
            a.startLoginFlow();
            assertTrue(TestSupport.settleUntil(() -> LoginStub.getLoginCount() == logins + 1));
            TestSupport.settle();
            assertFalse(LoginHelper.isLoggedIn());
            assertFalse(a.isFinishing());
            assertEquals(1005, pageType(a));
            // The second attempt is not cancelled, so sign-in completes and the page type changes
            // to 1009.
            a.startLoginFlow();
            assertTrue(TestSupport.settleUntil(() -> pageType(a) == 1009));
            assertTrue(LoginStub.isSignedIn() && LoginHelper.isLoggedIn());
        } finally {
            s.stop();
        }
    }

    @Test
    public void signInAskedByProtectedBookReopensOrLeaves() throws Exception {
        BookServer s = TestSupport.startServer(root());
        try {
            File f = TestSupport.writeFile("drm.teb", "C1\none".getBytes("UTF-8"));
            LocalMark m = new LocalMark("drm", f.getPath(), f.length(), 0, false);
            // The mark stored before opening carries encoding -1 for this file.
            m.setEncoding(-1);
            BookmarkDbHelper.getInstance().saveMark(m, false);
            Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderPageActivity.class);
            i.putExtra("filepath", f.getPath());
            i.putExtra("fileencrypt", 0);
            // signed out, the protected book asks for sign-in (dialog 604); cancelled, checkFinish leaves
            LoginStub.cancelNextLogin();
            ReaderPageActivity a = TestSupport.startReader(i).get();
            Button login = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals("登录", login.getText().toString());
            login.performClick();
            assertTrue(TestSupport.settleUntil(a::isFinishing));
            assertFalse(LoginHelper.isLoggedIn());
            // signed in, loadBook opens it again, which now asks for its licence (refused)
            int licences = LicenceStub.getRequestCount();
            // The same intent again; this time the positive button signs in, and the reader asks
            // for the licence once and shows a dialog containing "授权".
            ReaderPageActivity b = TestSupport.startReader(i).get();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(TestSupport.settleUntil(() -> LicenceStub.getRequestCount() == licences + 1
                    && TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("授权")));
            assertTrue(LoginHelper.isLoggedIn());
            assertFalse(b.isFinishing());
        } finally {
            s.stop();
        }
    }

    @Test
    public void leavingCommitsPositionAndNewerCloudPositionIsOffered() throws Exception {
        File root = root();
        TestSupport.writeServerBook(root, "120", "name=B\n", "C1\none", "C2\ntwo", "C3\nthree");
        BookServer s = TestSupport.startServer(root);
        try {
            // The server's cloud progress endpoint, read with a bid query and written with a form
            // body.
            String cloud = s.getUrl() + "cloud/progress";
            // Signed in first, so leaving the reader uploads its position.
            assertEquals(LoginHelper.RESULT_OK, LoginHelper.login(RuntimeEnvironment.getApplication()));
            ActivityController<ReaderPageActivity> c = TestSupport.startReader(online("120", 2));
            idle(1);
            // Pausing uploads the position; this polls the server until it reports chapter 2.
            c.pause();
            assertTrue(TestSupport.settleUntil(() -> ReaderProtocolTask.request(cloud + "?bid=120", null)
                    .contains("\"chapter\":2")));
            c.stop().destroy();
            // Stores a newer cloud position, chapter 3, together with one note. The reopened
            // reader loads that note into IBook.mRemarksList, as checked below.
            ReaderProtocolTask.request(cloud, "bid=120&chapter=3&offset=0&type=1&notes="
                    + "%5B%7B%22chapter%22%3A2%2C%22start%22%3A0%2C%22end%22%3A2%2C%22text%22%3A%22n%22%7D%5D");
            // Opened at chapter 1, behind the cloud's chapter 3, so the reader offers to jump.
            final ReaderPageActivity a = TestSupport.startReader(online("120", 1)).get();
            idle(1);
            assertTrue(TestSupport.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
            assertTrue(TestSupport.dialogText(), TestSupport.dialogText().contains("[云端进度为第3章，是否跳转？]"));
            assertEquals(1, IBook.mRemarksList.size());
            assertEquals("n", IBook.mRemarksList.get(0).getRemarkText());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After accepting, the page's line list prints starting with "[C3", meaning chapter
            // 3's first line is shown.
            assertTrue(TestSupport.settleUntil(() -> String.valueOf(
                    a.pageSwitcher.getBookCore().getPageLines(PageIndex.current)).startsWith("[C3")));
        } finally {
            s.stop();
        }
    }

    /** Records what the reader schedules on its dismiss timer. */
    private static class RecordingTimer extends Timer {
        TimerTask task;
        long delay;
        boolean cancelled;

        @Override
        public void schedule(TimerTask t, long d) {
            task = t;
            delay = d;
        }

        @Override
        public void cancel() {
            cancelled = true;
            super.cancel();
        }
    }

    @Test
    public void bannerAdShowsForFifteenSecondsAndPauseHidesIt() throws Exception {
        BookServer s = TestSupport.startServer(root());
        try {
            ActivityController<ReaderPageActivity> c = TestSupport.openFile(TestSupport.writeFile("ad.txt",
                    "Some text of the book.\n".getBytes("UTF-8")));
            final ReaderPageActivity a = c.get();
            final PageAdvertismentView ad = (PageAdvertismentView) field(a, "adView");
            // The ad timer exists right after opening. Eleven minutes on the main looper leave the
            // ad hidden, because that timer runs on its own thread.
            assertTrue(field(a, "advTimer") != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            assertTrue(ad.getVisibility() != View.VISIBLE);
            // what advTimer runs 10 minutes after resume (on its own thread)
            RecordingTimer dismiss = new RecordingTimer();
            set(a, "advDismissTimer", dismiss);
            // Builds the private inner fetch task with the activity as its outer instance and runs
            // it on a separate thread, waiting at most five seconds.
            Constructor<?> k = Class.forName(ReaderPageActivity.class.getName() + "$AdvFetchTask")
                    .getDeclaredConstructor(ReaderPageActivity.class);
            k.setAccessible(true);
            Thread t = new Thread((Runnable) k.newInstance(a));
            t.start();
            t.join(5000);
            assertTrue(TestSupport.settleUntil(() -> ad.getVisibility() == View.VISIBLE));
            AdvItem item = ad.getAdvItem();
            assertEquals("100101", item.getPosition());
            assertEquals(1L, item.getId());
            // The banner is scheduled to hide after 15000 ms; running that task hides it.
            assertEquals(15000L, dismiss.delay);
            dismiss.task.run();
            TestSupport.settle();
            assertEquals(View.INVISIBLE, ad.getVisibility());
            ad.setVisibility(View.VISIBLE);
            // Pausing hides a visible banner and cancels the dismiss timer.
            c.pause();
            assertEquals(View.INVISIBLE, ad.getVisibility());
            assertTrue(dismiss.cancelled);
        } finally {
            s.stop();
        }
    }

    @Test
    public void statisticsAndReadTimeGoToLocalLog() throws Exception {
        File root = root();
        TestSupport.writeServerBook(root, "140", "name=B\n", "C1\none");
        BookServer s = TestSupport.startServer(root);
        try {
            ActivityController<ReaderPageActivity> c = TestSupport.startReader(online("140", 1));
            String l = log();
            // Opening an online book logs an event, a statistic and a monitor line, each carrying
            // bid 140.
            assertTrue(l, l.contains("event event_readBookonline {bid=140}"));
            assertTrue(l, l.contains("stat event_readBookonline {bid=140}"));
            assertTrue(l, l.contains("monitor online_open bid=140 chapter=1"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            // Five minutes of reading report readTime 300, the seconds elapsed.
            assertTrue(log().contains("stat type=101 {readTime=300, bid=140}"));
            idle(20);
            c.pause();
            // Twenty more seconds then a pause report the time since the last report, not the
            // total.
            assertTrue(log().contains("stat type=101 {readTime=20"));
        } finally {
            s.stop();
        }
    }

    @Test
    public void activationPageOpensInWebDialogAndCloses() throws Exception {
        File root = root();
        TestSupport.writeServerBook(root, "150", "name=B\n", "C1\none");
        BookServer s = TestSupport.startServer(root);
        try {
            String url = s.getUrl() + "book/intro?bid=150";
            // The "book_activate" extra makes the reader open that URL in a dialog.
            Intent i = online("150", 1).putExtra("book_activate", url);
            TestSupport.startReader(i);
            idle(1);
            assertTrue(TestSupport.settleUntil(() -> ShadowDialog.getLatestDialog() != null));
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            // Inside the dialog's content view, the first child holds a close view at index 0 and
            // the WebView at index 1.
            ViewGroup box = (ViewGroup) d.findViewById(android.R.id.content);
            ViewGroup rootView = (ViewGroup) box.getChildAt(0);
            assertEquals(url, shadowOf((WebView) rootView.getChildAt(1)).getLastLoadedUrl());
            // Clicking the close view dismisses the dialog.
            rootView.getChildAt(0).performClick();
            TestSupport.settle();
            assertFalse(d.isShowing());
        } finally {
            s.stop();
        }
    }

    @Test
    public void endPageShowsEndStateAndFollowIsKept() throws Exception {
        File root = root();
        TestSupport.writeServerBook(root, "300", "name=Serial\nfinished=0\n", "C1\none", "C2\ntwo");
        BookServer s = TestSupport.startServer(root);
        try {
            final ReaderPageActivity a = TestSupport.startReader(online("300", 2)).get();
            // Message 1240 starts the end page for a result, passing the book id as a long and
            // finished as false, since the book's meta says finished=0.
            a.getHandler().sendEmptyMessage(1240);
            TestSupport.settle();
            Intent end = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(NativeBookStoreEndPageActivity.class.getName(), end.getComponent().getClassName());
            assertEquals(300L, end.getLongExtra("URL_BUILD_PERE_BOOK_ID", 0));
            assertFalse(end.getBooleanExtra("LOCAL_STORE_KEY_IS_FINISH", true));
            // A new end page built from the same intent allows following; after a follow, the next
            // one shows the button disabled.
            NativeBookStoreEndPageActivity e = Robolectric.buildActivity(NativeBookStoreEndPageActivity.class, end)
                    .setup().get();
            Button follow = (Button) field(e, "followButton");
            assertTrue(follow.isEnabled());
            follow.performClick();
            assertTrue(BookFollowHelper.isFollowed("300"));
            e = Robolectric.buildActivity(NativeBookStoreEndPageActivity.class, end).setup().get();
            assertFalse(((Button) field(e, "followButton")).isEnabled());
            // past the last chapter of the unfinished book: the server's -11 (1207) brings the follow page
            BookFollowHelper.unfollow("300");
            // The result the end page returns to the reader; -1 is Activity.RESULT_OK.
            a.onActivityResult(1002, -1, null);
            a.pageSwitcher.turnNextPage();
            // Turning past the last chapter brings page type 1004 with the wait title and a "追更新"
            // button, and the book is followed along the way.
            assertTrue(TestSupport.settleUntil(() -> pageType(a) == 1004));
            assertEquals(a.getString(com.qq.reader.lite.tgxcj.R.string.paypage_title_wait),
                    a.pageSwitcher.getBookCore().getPageListener().getPageInfo().getPageText());
            assertTrue(a.pageSwitcher.getTopPage().getButtonLabels().contains("追更新"));
            assertTrue(BookFollowHelper.isFollowed("300"));
            BookFollowHelper.unfollow("300");
            // toggleBookFollow follows the book again after it was unfollowed.
            a.toggleBookFollow();
            assertTrue(BookFollowHelper.isFollowed("300"));
            TestSupport.settle();
            // The end pager's texts begin with these three entries, the middle one empty.
            String pager = TestSupport.texts(((com.qq.reader.view.ReaderEndPager) field(a, "endPager")).getView());
            assertTrue(pager, pager.startsWith("[作者正在努力更新中][][更多章节敬请期待]"));
        } finally {
            s.stop();
        }
    }

    @Test
    public void authorIconAndBookDetailWithoutTargetApp() throws Exception {
        File root = root();
        TestSupport.writeServerBook(root, "170", "name=B\n", "C1\none");
        BookServer s = TestSupport.startServer(root);
        try {
            ReaderPageActivity a = TestSupport.startReader(online("170", 1)).get();
            Bundle b = new Bundle();
            b.putString("PARA_READER_PAGE_CONTEXT_ONCLICK_EVENT_TYPE", "READER_PAGE_AUTHOR_WORDS_ICON_ONCLICK");
            b.putString("AUTHORPAGE_KEY_AUTHORID", "7");
            b.putString("AUTHORPAGE_KEY_AUTHOR_NAME", "An");
            b.putString("AUTHORPAGE_KEY_AVATAR_URL", "x");
            // Sends the author-icon page event before any app can open the author link, then asks
            // for book detail. Neither starts an activity, but both log their events.
            a.pageSwitcher.getPageContext().dispatchEvent(1002, b);
            a.handleMenuAction(14);
            assertNull(shadowOf(a).getNextStartedActivity());
            assertTrue(log().contains("event event_D139 {origin=5}"));
            assertTrue(log().contains("event event_B44"));
            // Registers a VIEW handler for scheme "uniteqqreader", after which the author link is
            // built from the bundle's id, name and avatar, and the detail link carries bid 170.
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addDataScheme("uniteqqreader");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(new android.content.ComponentName(a, NativeBookStoreEndPageActivity.class), f);
            a.pageSwitcher.getPageContext().dispatchEvent(1002, b);
            assertEquals("uniteqqreader://nativepage/authors/mainpage?authorId=7&realname=An&iconUrl=x",
                    shadowOf(a).getNextStartedActivity().getDataString());
            a.handleMenuAction(14);
            assertTrue(shadowOf(a).getNextStartedActivity().getDataString()
                    .startsWith("uniteqqreader://nativepage/book/detail?bid=170"));
        } finally {
            s.stop();
        }
    }

    @Test
    public void authorAvatarLoadsFromServerAndFailureLeavesNone() throws Exception {
        File root = root();
        BookServer s = TestSupport.startServer(root);
        try {
            // Book 180 has an author id and an avatar URL pointing at its own cover. Book 181 has
            // an avatar URL but no cover file, so its fetch fails.
            File d = TestSupport.writeServerBook(root, "180", "name=B\nauthorid=9\navatar=" + s.getUrl() + "book/cover?bid=180\n",
                    "C1\none");
            TestSupport.writeServerBook(root, "181", "name=B\navatar=" + s.getUrl() + "book/cover?bid=181\n", "C1\none");
            // An 8×8 PNG written as book 180's cover gives the avatar something to load.
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            javax.imageio.ImageIO.write(img, "png", new File(d, "cover.png"));
            final ReaderPageActivity a = TestSupport.startReader(online("180", 1)).get();
            assertTrue(TestSupport.settleUntil(() -> ((IBook) field(a, "book")).getAuthorIconDrawable() != null));
            // drawn after the chapter's text; a tap on it sends page event 1002 for the author page
            android.graphics.RectF r = a.pageSwitcher.getTopPage().authorRect();
            // Drawing the page sets the icon's bounds, which must equal the author rectangle
            // truncated to ints.
            a.pageSwitcher.getTopPage().getView().draw(new android.graphics.Canvas(
                    android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
            assertEquals(new android.graphics.Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom),
                    ((IBook) field(a, "book")).getAuthorIconDrawable().getBounds());
            Bundle[] sent = new Bundle[1];
            // The listener keeps the bundle of event 1002 and returns true for that id.
            a.pageSwitcher.getPageContext().addEventListener((id, e) -> id == 1002 && (sent[0] = e) != null);
            // A tap at the centre of the author rectangle is handled and sends the author id and
            // avatar URL.
            assertTrue(a.pageSwitcher.clickSpecialArea((int) r.centerX(), (int) r.centerY()));
            assertEquals("READER_PAGE_AUTHOR_WORDS_ICON_ONCLICK", sent[0].getString("PARA_READER_PAGE_CONTEXT_ONCLICK_EVENT_TYPE"));
            assertEquals("9", sent[0].getString("AUTHORPAGE_KEY_AUTHORID"));
            assertEquals(s.getUrl() + "book/cover?bid=180", sent[0].getString("AUTHORPAGE_KEY_AVATAR_URL"));
            final ReaderPageActivity b = TestSupport.startReader(online("181", 1)).get();
            TestSupport.settle();
            // After a failed fetch no icon is kept, yet an author id is still present.
            assertNull(((IBook) field(b, "book")).getAuthorIconDrawable());
            assertNotNull(((IBook) field(b, "book")).getAuthorId());
        } finally {
            s.stop();
        }
    }
}
