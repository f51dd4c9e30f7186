/*
 * Exercises the main shelf screen, NewMainAcitivity, under Robolectric: its two tabs, the shelf
 * list of saved marks, the local-files list, the title-bar avatar, and the update and install
 * dialogs. Each test first stores marks, preferences or files, then launches the activity and
 * settles, because the lists read storage as they load. Dialogs are checked through
 * ShadowAlertDialog's latest dialog, and started screens through the shadow's started-activity
 * queue. Tests that use the network run a local BookServer and stop it in finally, even when an
 * assertion fails.
 */
package com.qq.reader.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.reader.TestSupport;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.db.handle.DbHandle;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.utils.CommonUtility;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.UpdatePrefs;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.lite.update.UpdateController;
import com.qq.reader.lite.update.UpdateHelper;
import com.qq.reader.module.bookshelf.BookshelfAdapter;
import com.qq.reader.stub.BookServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShelfMainTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void clean() throws Exception {
        // Each test starts with an empty database and no cached ad manager; the field is static,
        // so setting it on null works.
        DbHandle.reset();
        java.lang.reflect.Field ads = com.qq.reader.cservice.adv.AdvManager.class.getDeclaredField("instance");
        ads.setAccessible(true);
        ads.set(null, null); // ads fetched by an earlier test light the dot too
    }

    private static ActivityController<NewMainAcitivity> launch() throws Exception {
        ActivityController<NewMainAcitivity> c = Robolectric.buildActivity(NewMainAcitivity.class).setup();
        TestSupport.settle();
        return c;
    }

    /**
     * Switches the pager without smooth scrolling and settles so the fragment's view exists. It
     * then takes the first child of the fragment's root as the list, which relies on the layout
     * putting the ListView first.
     */
    private static ListView list(NewMainAcitivity a, int tab) throws Exception {
        a.viewPager.setCurrentItem(tab, false);
        TestSupport.settle();
        return (ListView) ((ViewGroup) a.adapter.getFragmentAt(tab).getView()).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int vis(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * A mark's id is the file path for local marks and the book number as text for downloads, for
     * example "42".
     */
    private static String id(ListAdapter ad, int i) {
        return ((Mark) ad.getItem(i)).getId();
    }

    /**
     * Clicks a button of the latest dialog and asserts that the click dismissed it. It returns the
     * dialog so its buttons can still be inspected.
     */
    private static AlertDialog press(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        return d;
    }

    private void msg(int res) {
        assertEquals(ctx.getString(res), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The title shows the app name, a tab click switches to the local-files fragment, and the
     * pager position survives a save and a fresh setup from the same bundle.
     */
    @Test
    public void mainScreenTitleTabsPagingAndSavedState() throws Exception {
        ActivityController<NewMainAcitivity> c = launch();
        NewMainAcitivity a = c.get();
        assertEquals(a.getString(R.string.app_name), a.titleView.getText().toString());
        assertEquals(2, a.tabStrip.getChildCount());
        assertEquals(View.VISIBLE, a.tabLine.getVisibility());
        a.tabStrip.getChildAt(1).performClick();
        TestSupport.settle();
        assertTrue(a.getCurrentFragment() instanceof NewMainAcitivity.LocalFilesFragment);
        assertTrue(a.tabStrip.getChildAt(1).isSelected());
        Bundle state = new Bundle();
        c.saveInstanceState(state);
        assertTrue(state.getParcelable("adapter") != null);
        assertTrue(state.containsKey("android:viewHierarchyState"));
        NewMainAcitivity b = Robolectric.buildActivity(NewMainAcitivity.class).setup(state).get();
        TestSupport.settle();
        assertEquals(1, b.viewPager.getCurrentItem());
    }

    /**
     * Order rule: the book named in read_intent comes first, then the rest by operate time, newest
     * first. That gives old.txt (pinned), then new.epub (5000), then 42 (3000).
     */
    @Test
    public void shelfListsMarksInOrderWithRowsAndChanges() throws Exception {
        LocalMark old = new LocalMark("旧书.txt", "/sdcard/old.txt", 100, 1, false);
        old.setAuthor("作者甲");
        old.setOperateTime(1000);
        LocalMark recent = new LocalMark("新书.epub", "/sdcard/new.epub", 100, 1, false);
        recent.setOperateTime(5000);
        recent.setLastUpdateChapter("第九章");
        DownloadMark dl = new DownloadMark(42, "下载书", "乙", null);
        dl.setOperateTime(3000);
        // Saves a download task for book 42, so its row has a download state; book 43 below has no
        // task.
        DbHandle.getInstance().saveTask(42, "下载书", "乙", null, null, 3, "txt", 0, null);
        for (Mark m : new Mark[]{old, recent, dl}) {
            BookmarkDbHelper.getInstance().saveMark(m, false);
        }
        // the reader holds old.txt open: it comes first
        ctx.getSharedPreferences("read_intent", 0).edit().putString("path", "/sdcard/old.txt").putLong("book_id", 0).commit();
        // launch reads the marks and the read_intent preference while loading, so both must be
        // saved before it.
        ListView l = list(launch().get(), 0);
        BookshelfAdapter ad = (BookshelfAdapter) l.getAdapter();
        assertEquals("/sdcard/old.txt /sdcard/new.epub 42", id(ad, 0) + " " + id(ad, 1) + " " + id(ad, 2));
        View r0 = ad.getView(0, null, l);
        // The title drops the extension, and the label is the extension in upper case: TXT for
        // old.txt.
        assertEquals("旧书|作者甲|TXT", text(r0, R.id.bookshelf_title) + "|" + text(r0, R.id.bookshelf_subtitle)
                + "|" + text(r0, R.id.bookshelf_label));
        View r1 = ad.getView(1, null, l);
        assertEquals("第九章", text(r1, R.id.bookshelf_subtitle));
        TestSupport.settle();
        // After settling, the cover-name overlay shows the full file name, extension included.
        assertEquals(View.VISIBLE + "新书.epub", vis(r1, R.id.bookshelf_cover_name) + text(r1, R.id.bookshelf_cover_name));
        // Row 2 reuses row 0's view. Drawing row 0 into that view again hides the download state,
        // so recycled rows reset their download widgets.
        View r2 = ad.getView(2, r0, l);
        assertEquals("下载书|连载|等待下载", text(r2, R.id.bookshelf_title) + "|" + text(r2, R.id.bookshelf_label)
                + "|" + text(r2, R.id.bookshelf_download_state));
        assertEquals(View.VISIBLE, vis(r2, R.id.bookshelf_download_progress));
        assertEquals(View.GONE, vis(ad.getView(0, r2, l), R.id.bookshelf_download_state));

        LocalMark newest = new LocalMark("最新.txt", "/sdcard/newest.txt", 1, 1, false);
        newest.setOperateTime(9000);
        // The null entry in the array is tolerated, and newest (9000) lands right after the pinned
        // book.
        ad.addMarks(new Mark[]{null, newest});
        assertEquals("/sdcard/old.txt /sdcard/newest.txt", id(ad, 0) + " " + id(ad, 1));
        LocalMark changed = new LocalMark("改名.txt", "/sdcard/new.epub", 1, 1, false);
        // updateMark swaps in a different object with the same path, and removeMark also matches
        // by path, not by object identity.
        ad.updateMark(changed);
        assertSame(changed, ad.getItem(2));
        ad.removeMark(new LocalMark("x", "/sdcard/newest.txt", 1, 1, false));
        assertEquals("42", id(ad, 1));
        assertEquals(3, ad.getCount());
        // a download mark with no task, on the row that showed 42's download
        DownloadMark none = new DownloadMark(43, "无任务", "丙", null);
        ad.addMarks(new Mark[]{none});
        // indexOf finds 43 wherever the order placed it, so the check does not depend on where a
        // mark with no operate time sorts.
        View r3 = ad.getView(ad.getMarks().indexOf(none), ad.getView(1, null, l), l);
        assertEquals(View.GONE, vis(r3, R.id.bookshelf_download_progress));
        assertEquals(View.GONE, vis(r3, R.id.bookshelf_download_state));
    }

    /**
     * Row 1 is the download mark (time 1) and row 0 the local file (time 2). Each opens
     * differently, and back from the reader returns to the shelf with the book marked as last
     * read.
     */
    @Test
    public void shelfBookOpensReaderAndBackReturns() throws Exception {
        File f = ShelfReaderTest.book("shelf.txt");
        LocalMark m = new LocalMark("shelf.txt", f.getAbsolutePath(), f.length(), 1, false);
        m.setAuthor("某某");
        m.setOperateTime(2);
        BookmarkDbHelper.getInstance().saveMark(m, false);
        DownloadMark net = new DownloadMark(77, "网书", "乙", null);
        net.setOperateTime(1);
        BookmarkDbHelper.getInstance().saveMark(net, false);
        ActivityController<NewMainAcitivity> c = launch();
        NewMainAcitivity a = c.get();
        ListView l = list(a, 0);
        // Clicking the download row starts an intent whose filepath is the book id and that has no
        // online flag.
        l.performItemClick(null, 1, 1);
        Intent on = shadowOf(a).getNextStartedActivity();
        assertFalse("a download mark opens on the reader's download path", on.hasExtra("com.qq.reader.fromonline"));
        assertEquals("77", on.getStringExtra("filepath"));
        l.performItemClick(null, 0, 0);
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(ReaderPageActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(f.getAbsolutePath() + "|某某", in.getStringExtra("filepath") + "|" + in.getStringExtra("fileauthor"));
        // The shelf is paused and stopped while the reader runs, then restarted after the reader's
        // back flow, as on a real return.
        c.pause().stop();
        ActivityController<ReaderPageActivity> rc = TestSupport.startReader(in);
        ReaderPageActivity r = rc.get();
        // Back from the reader starts the shelf with CLEAR_TOP and finishes the reader.
        r.onBackPressedFlow();
        Intent back = shadowOf(r).getNextStartedActivity();
        assertEquals(NewMainAcitivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && r.isFinishing());
        rc.pause().stop().destroy();
        c.restart().start().resume();
        TestSupport.settle();
        // After the return, the row's title is the name without .txt and the last-read marker is
        // shown.
        View row = l.getAdapter().getView(0, null, l);
        assertEquals("shelf", text(row, R.id.bookshelf_title));
        assertEquals(View.VISIBLE, vis(row, R.id.bookshelf_last_read));
        // a long press asks, then takes the book off the shelf and out of the database, not off the disk
        assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, row, 0, 0));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 77", l.getAdapter().getCount() + " " + id(l.getAdapter(), 0));
        assertNull(BookmarkDbHelper.getInstance().getMark(f.getAbsolutePath(), false));
        assertTrue(f.exists());
    }

    /**
     * Only book formats are listed: d.pdf is left out, leaving three rows in the order a.umd,
     * b.txt, c.epub.
     */
    @Test
    public void localFilesTabListsBookFilesAndImportsOnTap() throws Exception {
        File dir = Files.createTempDirectory("books").toFile();
        for (String n : new String[]{"b.txt", "a.umd", "c.epub", "d.pdf"}) {
            Files.write(new File(dir, n).toPath(), "第1章 开始\n正文\n".getBytes("UTF-8"));
        }
        String c = new File(dir, "c.epub").getAbsolutePath();
        BookmarkDbHelper.getInstance().saveMark(new LocalMark("c.epub", c, 1, 1, false), false);
        ctx.getSharedPreferences("config", 0).edit().putString("book_dir", dir.getAbsolutePath()).commit();
        NewMainAcitivity a = launch().get();
        ListView l = list(a, 1);
        ListAdapter ad = l.getAdapter();
        assertEquals(3, ad.getCount());
        View r0 = ad.getView(0, null, l);
        assertEquals("a.umd|UMD", text(r0, R.id.filename) + "|" + text(r0, R.id.filetype_text));
        // file_imported is VISIBLE for a.umd, which has no mark, and INVISIBLE for c.epub, which
        // was saved beforehand. Tapping b.txt saves a LocalMark, opens the reader on it and
        // switches its row to INVISIBLE.
        assertEquals(View.VISIBLE, vis(r0, R.id.file_imported));
        assertEquals(View.INVISIBLE, vis(ad.getView(2, null, l), R.id.file_imported));
        l.performItemClick(null, 1, 1);
        String path = new File(dir, "b.txt").getAbsolutePath();
        assertTrue(BookmarkDbHelper.getInstance().getMark(path, false) instanceof LocalMark);
        assertEquals(path, shadowOf(a).getNextStartedActivity().getStringExtra("filepath"));
        assertEquals(View.INVISIBLE, vis(ad.getView(1, null, l), R.id.file_imported));
    }

    /**
     * The account red dot needs both the preference and a signed-in user. Signing in also widens
     * the avatar from 27 dp to 33 dp and shows its cover. Each change is picked up on a
     * pause-to-resume cycle.
     */
    @Test
    public void titleAvatarFollowsSignInAndRedDot() throws Exception {
        BookServer server = TestSupport.startServer(Files.createTempDirectory("srv").toFile());
        try {
            AppConfig.prefs(ctx).edit().putBoolean("account_red_dot", true).commit();
            ActivityController<NewMainAcitivity> c = launch();
            View bar = c.get().findViewById(R.id.common_titler);
            View avatar = bar.findViewById(R.id.title_bar_avatar);
            assertEquals(CommonUtility.dip2px(27), avatar.getLayoutParams().width);
            assertEquals(View.INVISIBLE, vis(bar, R.id.title_bar_avatar_cover));
            assertEquals("account dot needs sign-in", View.INVISIBLE, vis(bar, R.id.title_bar_avatar_reb_dot));
            assertEquals(LoginHelper.RESULT_OK, LoginHelper.login(ctx));
            c.pause().stop().restart().start().resume();
            assertEquals(CommonUtility.dip2px(33), avatar.getLayoutParams().width);
            assertEquals(View.VISIBLE, vis(bar, R.id.title_bar_avatar_cover));
            assertEquals(View.VISIBLE, vis(bar, R.id.title_bar_avatar_reb_dot));
            AppConfig.prefs(ctx).edit().putBoolean("account_red_dot", false).commit();
            c.pause().stop().restart().start().resume();
            assertEquals(View.INVISIBLE, vis(bar, R.id.title_bar_avatar_reb_dot));
        } finally {
            server.stop();
        }
    }

    /**
     * The update APK download starts 3 s after launch, and only with an active network. Offline,
     * nothing arrives. Online, nothing is there at 2900 ms, and the 7-byte APKDATA file arrives
     * after another 100 ms.
     */
    @Test
    public void updateDownloadsApkThreeSecondsAfterStartWhenOnline() throws Exception {
        File root = Files.createTempDirectory("srv").toFile();
        Files.write(new File(root, "update.apk").toPath(), "APKDATA".getBytes("UTF-8"));
        BookServer server = TestSupport.startServer(root);
        try {
            File apk = UpdateHelper.getApkFile();
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo up = cm.getActiveNetworkInfo();
            // Keeps the original network info so it can be restored for the online launch.
            shadowOf(cm).setActiveNetworkInfo(null);
            launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            TestSupport.settle();
            assertFalse(apk.exists());
            shadowOf(cm).setActiveNetworkInfo(up);
            launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
            TestSupport.settle();
            assertFalse(apk.exists());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // settleUntil waits for the background download to write the file, then the size must
            // match the 7 bytes served.
            assertTrue(TestSupport.settleUntil(apk::exists) && apk.length() == 7);
        } finally {
            server.stop();
        }
    }

    /**
     * The dialog depends on state. With no APK and nothing installed, the install check shows
     * nothing. A saved APK asks to install, at most once per 24 h. An installed package offers to
     * jump to it.
     */
    @Test
    public void installAndUpdateDialogsAtMostOnceADay() throws Exception {
        NewMainAcitivity a = launch().get();
        UpdateController uc = new UpdateController(a, a.getHandler());
        uc.checkInstalled("com.qq.reader");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        UpdateHelper.showUpdateDialog(a);
        msg(R.string.lite_down_app_msg);
        // The download dialog has one button: the negative button is GONE.
        assertEquals(View.GONE, press(AlertDialog.BUTTON_POSITIVE).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        File apk = UpdateHelper.getApkFile();
        Files.write(apk.toPath(), new byte[]{1});
        uc.checkInstalled("com.qq.reader");
        msg(R.string.lite_update_msg);
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining stores the dialog time, so a launch within the same day shows nothing.
        assertTrue(UpdatePrefs.getInstallDialogTime(0) > 0);
        ShadowAlertDialog.reset();
        launch();
        assertNull("once a day", ShadowAlertDialog.getLatestAlertDialog());
        // Moving the stored time back 25 h (90,000,000 ms) passes the one-day 86,400,000 ms limit,
        // so the next launch asks again.
        UpdatePrefs.setInstallDialogTime(System.currentTimeMillis() - 25L * 3600 * 1000);
        a = launch().get();
        msg(R.string.lite_update_msg);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());

        // With the APK on disk, the update dialog switches to the install message.
        UpdateHelper.showUpdateDialog(a);
        msg(R.string.lite_bridge_install_app);

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.qq.reader";
        // Once the package is installed, the dialog offers a jump; accepting starts its deep link
        // and finishes the shelf.
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        UpdateHelper.showUpdateDialog(a);
        msg(R.string.lite_jump_msg);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("uniteqqreader://nativepage/book/detail?bid=1001296691", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }
}
