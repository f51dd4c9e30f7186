/*
 * Drives the reader activity under Robolectric to check its menus, panels, reader dialogs,
 * auto-read and one-time guide toasts. Helpers write a three-chapter text book, open it through
 * TestSupport, read private dialog fields by reflection, search dialog view trees by class and
 * text, and fake centre taps and key presses, settling the main looper after each action. Settings
 * written through AppConfigHolder outlast the activity, so a second activity opened in the same
 * test sees the first one's choices. The online tests serve books from a local BookServer over a
 * temporary folder and stop it in finally.
 */
package com.qq.reader.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qq.reader.TestSupport;
import com.qq.reader.appconfig.AppConfig.AppConfigHolder;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.stub.BookServer;
import com.qq.reader.view.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Each test gets a fresh directory for its server books, removed by JUnit when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File book() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append('\n');
            for (int i = 0; i < 60; i++) {
                sb.append("段落").append(c).append('-').append(i).append(" 这是一段文字，用来测试分页和菜单。\n");
            }
        }
        // The text is Chinese, so it is written as UTF-8 bytes.
        return TestSupport.writeFile("menu.txt", sb.toString().getBytes("UTF-8"));
    }

    /**
     * Writes the book afresh and returns the activity from the controller that TestSupport opened
     * it with.
     */
    private static ReaderPageActivity open() throws Exception {
        return TestSupport.openFile(book()).get();
    }

    /** The book as opened from the shelf: its mark is stored, so the chapter marks load. */
    private static ReaderPageActivity openShelved() throws Exception {
        File f = book();
        // Storing a mark for the file's path before opening makes the reader treat it as a shelved
        // book.
        BookmarkDbHelper.getInstance().saveMark(new LocalMark("menu", f.getPath(), f.length(), 1, false), false);
        ReaderPageActivity a = TestSupport.openFile(f).get();
        // Chapter marks arrive after the open returns, so this polls until the private field is
        // set and fails the test if it never is.
        assertTrue(TestSupport.settleUntil(() -> field(a, "chapterMarks") != null));
        return a;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // Looks only at fields declared on ReaderPageActivity itself. The unchecked cast means a
        // wrong expected type fails as a ClassCastException where the caller uses the value.
        java.lang.reflect.Field f = ReaderPageActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Depth-first search that returns the first view of the given class and, when text is
     * non-null, whose text contains it. A non-null text casts the match to TextView, so type must
     * then be TextView or a subclass. Returns null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) {
            return type.cast(v);
        }
        // The instanceof check in the loop condition makes leaf views end the recursion without a
        // cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static TextView text(Dialog d, String text) {
        TextView t = find(d.getWindow().getDecorView(), TextView.class, text);
        // The label doubles as the failure message, so a missing view names what was searched for.
        assertNotNull(text, t);
        return t;
    }

    private static void click(Dialog d, String label) throws Exception {
        text(d, label).performClick();
        // Settling runs the work the click posted, such as dialogs opening or closing, before the
        // caller asserts.
        TestSupport.settle();
    }

    /**
     * The current page's lines; tests compare these lists to detect page turns and relayouts.
     */
    private static List<String> lines(ReaderPageActivity a) {
        return a.pageSwitcher.getBookCore().getPageLines(PageIndex.current);
    }

    private static boolean showing(ReaderPageActivity a, String name) throws Exception {
        // Dialog fields stay null until first use, so null counts as not showing.
        Dialog d = field(a, name);
        return d != null && d.isShowing();
    }

    private static void key(ReaderPageActivity a, int code) throws Exception {
        // Both down and up are sent because handlers may act on either half of the key press.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestSupport.settle();
    }

    private static int iconRes(Dialog d, String label) {
        // Index 1 of the compound drawables is the top one. The shadow reports the resource id it
        // was created from, so icon checks compare ids, not pixels.
        Drawable top = text(d, label).getCompoundDrawables()[1];
        return shadowOf(top).getCreatedFromResId();
    }

    private static void centre(ReaderPageActivity a) throws Exception {
        View p = a.pageSwitcher;
        float x = p.getWidth() / 2f, y = p.getHeight() / 2f;
        // Down and up land on the same point 10 ms apart with no move in between, so the page sees
        // a tap rather than a swipe.
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.settle();
    }

    /** The colour the page is filled with. */
    private static int background(ReaderPageActivity a) {
        // Draws the top page onto a 1×1 canvas whose drawColor only records its argument. The last
        // colour recorded wins, and 0 is returned if the page never calls drawColor.
        int[] c = new int[1];
        a.pageSwitcher.getTopPage().getView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1,
                android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawColor(int color) {
                c[0] = color;
            }
        });
        return c[0];
    }

    @Test
    public void centreTapAndMenuKeyOpenMenusWithNightIcons() throws Exception {
        ReaderPageActivity a = open();
        centre(a);
        // One centre tap opens all three menu dialogs together.
        assertTrue(showing(a, "mainMenu") && showing(a, "popupMenuView") && showing(a, "lightPanel"));
        Dialog main = field(a, "mainMenu");
        assertEquals(R.drawable.menu_icon_catalog, iconRes(main, "目录"));
        // more menu: "工具栏" brings up the top bar
        Dialog more = field(a, "lightPanel");
        // "更多" switches the light panel to its extra buttons, among them "工具栏".
        click(more, "更多");
        click(more, "工具栏");
        assertTrue(showing(a, "topBarPanel"));
        // night mode from the quick switches: the menus take their night icons
        click((Dialog) field(a, "popupMenuView"), "夜间模式");
        assertTrue(AppConfigHolder.nightMode);
        // the quick switch closed the menu; a centre tap opens it again
        assertFalse(main.isShowing());
        centre(a);
        assertTrue(main.isShowing());
        // Cancelling the main menu must also close its companions, checked on the next line.
        main.cancel();
        TestSupport.settle();
        assertFalse(showing(a, "popupMenuView") || showing(a, "lightPanel") || showing(a, "topBarPanel"));
        // The menu key reopens the main menu and light panel but not the quick-switch dialog.
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(showing(a, "mainMenu") && showing(a, "lightPanel"));
        // The same main dialog now shows the night catalog icon, because night mode was switched
        // on above.
        assertEquals(R.drawable.menu_icon_catalog_night, iconRes(main, "目录"));
    }

    @Test
    public void mainMenuActions() throws Exception {
        ReaderPageActivity a = open();
        // handleMenuAction returns true for actions it handled. Action 0 starts the chapter list
        // with the current mark passed as "resultMarkP".
        assertTrue(a.handleMenuAction(0));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(NewChapterViewActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getExtras().containsKey("resultMarkP"));
        assertTrue(a.handleMenuAction(1));
        assertTrue(showing(a, "menuController"));
        assertTrue(a.handleMenuAction(2));
        assertTrue(showing(a, "bottomView"));
        // Action 5 shows its overlay only after settling and must leave the menu panel closed.
        assertTrue(a.handleMenuAction(5));
        TestSupport.settle();
        assertTrue(showing(a, "overlayView"));
        assertFalse(showing(a, "menuPanel"));
        // Action 9 returns false yet still opens the settings menu.
        assertFalse(a.handleMenuAction(9));
        assertTrue(showing(a, "settingsMenu"));
        int before = a.getRequestedOrientation();
        // Action 12 flips the requested orientation and stores the new value in AppConfigHolder.
        assertTrue(a.handleMenuAction(12));
        TestSupport.settle();
        assertNotEquals(before, a.getRequestedOrientation());
        assertEquals(a.getRequestedOrientation(), AppConfigHolder.getOrientation(a));
        // Registers an activity for VIEW intents with scheme "uniteqqreader" so action 14's detail
        // link resolves. Without a match nothing is started, as MiscTest's author test shows.
        android.content.ComponentName detail = new android.content.ComponentName(a, "detail.Page");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("uniteqqreader");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(detail);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(detail, filter);
        assertTrue(a.handleMenuAction(14));
        i = shadowOf(a).getNextStartedActivity();
        assertTrue(String.valueOf(i), i.getDataString().contains("book/detail?bid="));
        // Action 4 leaves the reader.
        assertTrue(a.handleMenuAction(4));
        assertTrue(a.isFinishing());
    }

    @Test
    public void progressBarSeeksAndShowsLabels() throws Exception {
        ReaderPageActivity a = openShelved();
        a.handleMenuAction(2);
        Dialog bar = field(a, "bottomView");
        // A freshly opened book shows a progress label of 0.0%.
        assertNotNull(text(bar, "0.0%"));
        SeekBar seek = find(bar.getWindow().getDecorView(), SeekBar.class, null);
        seek.setProgress(seek.getMax() / 2);
        // setProgress alone does not seek. The reader acts when tracking stops, so the listener is
        // called directly.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        TestSupport.settle();
        double progress = a.pageSwitcher.getBookCore().getProgress();
        // Half the seek bar gives a book progress near 0.5, and the page text comes from chapter
        // 2.
        assertTrue("" + progress, progress > 0.4 && progress < 0.6);
        assertTrue(String.valueOf(lines(a)), String.valueOf(lines(a)).contains("段落2-"));
        assertNotNull(text(bar, "标题2"));
        // The label is the progress times 100 with one decimal, so 0.5123 would show as "51.2%".
        assertNotNull(text(bar, String.format("%.1f%%", progress * 100)));
    }

    @Test
    public void settingsMenuAndFontPanelChangesRedrawAndLast() throws Exception {
        ReaderPageActivity a = open();
        List<String> before = lines(a);
        a.handleMenuAction(9);
        Dialog settings = field(a, "settingsMenu");
        // a background picked before the brightness panel was ever opened
        ViewGroup root = (ViewGroup) find(settings.getWindow().getDecorView(), TextView.class, "缩放").getParent().getParent();
        ((ViewGroup) root.getChildAt(1)).getChildAt(3).performClick();
        TestSupport.settle();
        assertEquals(3, AppConfigHolder.getScreenDirection(a));
        assertEquals(0xFFDCE8F0, background(a));
        click(settings, "更多设置");
        Dialog font = field(a, "fontPanel");
        assertTrue(font.isShowing());
        // Twelve "A+" presses enlarge the text enough to change how the current page breaks.
        for (int k = 0; k < 12; k++) {
            text(font, "A+").performClick();
        }
        TestSupport.settle();
        // Size and spacing are kept to check that a second activity reads the same values.
        float size = AppConfigHolder.loadTextSize(a);
        List<String> bigger = lines(a);
        assertNotEquals(before, bigger);
        click(font, "宽松");
        assertNotEquals(bigger, lines(a));
        int spacing = AppConfigHolder.loadLineSpacing(a);
        click(font, "覆盖");
        // The "覆盖" page style is stored as 2.
        assertEquals(2, AppConfigHolder.loadPageStyle(a));
        click(font, "日/夜");
        assertTrue(AppConfigHolder.nightMode);
        click(font, "全屏");
        assertTrue(AppConfigHolder.isFullScreen(a));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        click(font, "横屏");
        // "横屏" requests orientation 0.
        assertEquals(0, a.getRequestedOrientation());
        click(font, "沉浸式");
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(immersive, a.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        SeekBar light = find(font.getWindow().getDecorView(), SeekBar.class, null);
        // Progress 30 reported as a user change switches brightness to manual mode 1, sets window
        // brightness to 30 / 100 = 0.3 and unchecks follow-system.
        shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 30, true);
        assertEquals(1, AppConfigHolder.getBrightnessMode(a));
        assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 0.001);
        assertFalse(find(font.getWindow().getDecorView(), CheckBox.class, "跟随系统").isChecked());
        List<String> changed = lines(a);
        // Finishing and reopening checks that every change above was stored, not only applied to
        // this window.
        a.finish();

        ReaderPageActivity b = open();
        assertEquals(size, AppConfigHolder.loadTextSize(b), 0.01);
        assertEquals(spacing, AppConfigHolder.loadLineSpacing(b));
        assertEquals(changed, lines(b));
        assertEquals(0, b.getRequestedOrientation());
        assertTrue(AppConfigHolder.nightMode);
        assertTrue((b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(immersive, b.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        // With night mode still on, the page keeps the night colour rather than the day background
        // picked earlier.
        assertEquals("night keeps its colour", 0xFF1C1C1E, background(b));
        AppConfigHolder.setNightMode(b, false);
        // Turning night mode off makes a new activity fall back to the day background that was
        // picked.
        assertEquals(0xFFDCE8F0, background(open()));
    }

    @Test
    public void autoReadRefusesDoublePageElseTurnsUntilBack() throws Exception {
        ReaderPageActivity a = open();
        List<String> first = lines(a);
        a.handleMenuAction(9);
        click((Dialog) field(a, "settingsMenu"), "自动阅读");
        assertTrue(a.pageSwitcher.isAutoReading());
        // Eleven seconds of idle time are enough for auto-read to turn a page; it turns again in
        // the next eleven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        List<String> second = lines(a);
        assertNotEquals(first, second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        List<String> third = lines(a);
        assertNotEquals(second, third);
        // Back stops auto-read with a toast instead of leaving the reader.
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.pageSwitcher.isAutoReading());
        assertEquals("自动阅读已关闭", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Once stopped, 25 more seconds leave the page unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(third, lines(a));
        // In double-page layout startAutoRead refuses with a toast and does not start.
        a.pageSwitcher.getTopPage().layoutDoublePage();
        a.startAutoRead();
        assertEquals("双翻页模式下无法开启自动阅读模式", ShadowToast.getTextOfLatestToast());
        assertFalse(a.pageSwitcher.isAutoReading());
        // With no auto-read left to stop, back now finishes the activity.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void topBarBookmarkAndSearchReachTheirHandlers() throws Exception {
        ReaderPageActivity a = open();
        // The options-menu path opens the same light panel that holds "工具栏".
        a.openOptionsMenu();
        TestSupport.settle();
        click((Dialog) field(a, "lightPanel"), "工具栏");
        Dialog top = field(a, "topBarPanel");
        click(top, "书签");
        // The bookmark button shows the bookmark view.
        View mark = field(a, "bookmarkView");
        assertEquals(View.VISIBLE, mark.getVisibility());
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(showing(a, "mainMenu"));
        click((Dialog) field(a, "lightPanel"), "工具栏");
        click(top, "搜索");
        Dialog search = field(a, "menuController");
        assertTrue(search.isShowing());
        search.dismiss();
        TestSupport.settle();
        // After the search dialog is dismissed, a centre tap still reaches the main menu.
        centre(a);
        assertTrue(showing(a, "mainMenu"));
    }

    @Test
    public void dialogsShowTextAndButtonsAct() throws Exception {
        ReaderPageActivity a = openShelved();
        // Each id is shown with a bundle whose "message" is "m" plus the id, then checked for text
        // and buttons.
        int[] ids = {300, 301, 302, 303, 304, 305, 306, 400, 500, 501, 600, 601, 602, 603, 604, 605, 607, 608, 610, 701};
        for (int id : ids) {
            Bundle b = new Bundle();
            b.putString("message", "m" + id);
            a.showReaderDialog(id, b);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(id + "", d.isShowing());
            String shown = TestSupport.texts(d.getWindow().getDecorView());
            // The collected texts must begin with two non-empty bracketed entries, and each dialog
            // needs at least one of the positive and negative buttons.
            assertTrue(id + shown, shown.matches("\\[[^\\]]+\\]\\[[^\\]]+\\].*"));
            Button ok = d.getButton(DialogInterface.BUTTON_POSITIVE);
            Button cancel = d.getButton(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(id + shown, ok != null || cancel != null);
            if (id == 300) {
                // Dialog 300's negative button leaves the reader open.
                cancel.performClick();
                assertFalse(a.isFinishing());
            } else if (id == 400) {
                // Turns a page before cancelling dialog 400, then checks that no user bookmark was
                // saved for the book and that the page still has lines.
                a.pageSwitcher.turnNextPage();
                TestSupport.settle();
                cancel.performClick();
                assertFalse(d.isShowing());
                assertEquals(0, BookmarkDbHelper.getInstance().getUserMarks(book().getPath()).size());
                assertTrue(String.valueOf(lines(a)), lines(a).size() > 0);
            } else if (id == 500) {
                // Dialog 500's positive button does not finish a book that opened normally.
                ok.performClick();
                assertFalse(a.isFinishing());
            }
            // Dismissing each dialog keeps getLatestDialog pointing at the next one shown.
            d.dismiss();
        }
        // Shown without a bundle, dialog 600's positive button finishes the reader.
        a.showReaderDialog(600);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(a.isFinishing());
        // a book that cannot be read: dialog 500 comes up by itself and its button leaves
        ReaderPageActivity bad = TestSupport.openFile(new File(book().getParent(), "missing.txt")).get();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertNotNull(text(failed, "打开失败"));
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(bad.isFinishing());
    }

    @Test
    public void onlineProgressBarChaptersCatalogGuideOnceAndContinueReadReminder() throws Exception {
        File root = tmp.newFolder();
        // Book "31" is served with three chapters, and the reader opens it at chapter 1.
        TestSupport.writeServerBook(root, "31", "name=Book\nfinished=1\n", "One\nfirst text\n", "Two\nsecond text\n", "Three\nthird text\n");
        BookServer server = TestSupport.startServer(root);
        try {
            ReaderPageActivity a = TestSupport.startReader(TestSupport.online("31", 1)).get();
            assertTrue(TestSupport.shows(a, "first text"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // One second after the first online open, the catalog guide toast appears.
            assertEquals("点击菜单“目录”可查看全部章节", ShadowToast.getTextOfLatestToast());
            a.handleMenuAction(2);
            Dialog bar = field(a, "bottomView");
            // The same bottom bar object is reused when action 2 opens it again below.
            bar.dismiss();
            a.pageSwitcher.turnNextPage();
            assertTrue(TestSupport.shows(a, "second text"));
            a.handleMenuAction(2);
            // "上一章" and "下一章" move between chapters and update the chapter title shown in the bar.
            click(bar, "上一章");
            assertTrue(TestSupport.shows(a, "first text"));
            click(bar, "下一章");
            assertTrue(TestSupport.shows(a, "second text"));
            assertNotNull(text(bar, "Two"));
            // the continue-read reminder shows once
            a.pageSwitcher.setContinueRead(true);
            a.handler.sendEmptyMessage(1244);
            a.handler.sendEmptyMessage(1244);
            TestSupport.settle();
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
            a.finish();
            // Clearing toasts makes the next check see only what the second activity shows.
            ShadowToast.reset();
            ReaderPageActivity b = TestSupport.startReader(TestSupport.online("31", 1)).get();
            assertTrue(TestSupport.shows(b, "first text"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Opening the same book again does not repeat the catalog guide.
            assertNotEquals("点击菜单“目录”可查看全部章节", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void nightReadGuideAndChapterTenMoreGuideShowOnce() throws Exception {
        File root = tmp.newFolder();
        String[] ch = new String[10];
        for (int i = 0; i < ch.length; i++) {
            ch[i] = "C" + (i + 1) + "\ntext " + (i + 1) + "\n";
        }
        // Book "32" has ten chapters; the reader opens at chapter 10.
        TestSupport.writeServerBook(root, "32", "name=Book\n", ch);
        BookServer server = TestSupport.startServer(root);
        TimeZone zone = TimeZone.getDefault();
        // local time 22:xx: the light sensor is heard only in the evening
        int h = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 22 - h)));
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        // A light reading of 5 is sent to whatever listener is registered.
        SensorEvent dark = SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{5f}).build();
        String read = "光线较暗，可在菜单“设置”中开启夜间模式", more = "点击菜单“更多”可查看书籍详情和更多功能";
        try {
            // Two runs of the same open: the first shows both guides and listens to the light
            // sensor, the second shows neither and registers no listener. In both runs no listener
            // remains after the dark event.
            for (int run = 0; run < 2; run++) {
                ShadowToast.reset();
                ReaderPageActivity a = TestSupport.startReader(TestSupport.online("32", 10)).get();
                assertTrue(TestSupport.shows(a, "text 10"));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertEquals(run == 0, ShadowToast.showedToast(more));
                assertEquals(run == 0, shadowOf(sm).hasListener(a));
                shadowOf(sm).sendSensorEventToListeners(dark);
                TestSupport.settle();
                assertEquals(run == 0, ShadowToast.showedToast(read));
                assertFalse(shadowOf(sm).hasListener(a));
                a.finish();
            }
        } finally {
            // The default time zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
            server.stop();
        }
    }
}

