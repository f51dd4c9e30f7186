package com.qq.reader.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qq.reader.TestSupport;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.appconfig.AppConfig.AppConfigHolder;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.readengine.kernel.PageIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static File book() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append('\n');
            for (int i = 0; i < 60; i++) {
                sb.append("段落").append(c).append('-').append(i).append(" 这是一段文字，用来测试分页和菜单。\n");
            }
        }
        return TestSupport.writeFile("menu.txt", sb.toString().getBytes("UTF-8"));
    }

    private static ReaderPageActivity open() throws Exception {
        return TestSupport.openFile(book()).get();
    }

    /** The book as opened from the shelf: its mark is stored, so the chapter marks load. */
    private static ReaderPageActivity openShelved() throws Exception {
        File f = book();
        BookmarkDbHelper.getInstance().saveMark(new LocalMark("menu", f.getPath(), f.length(), 1, false), false);
        ReaderPageActivity a = TestSupport.openFile(f).get();
        assertTrue(TestSupport.settleUntil(() -> field(a, "chapterMarks") != null));
        return a;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = ReaderPageActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) {
            return type.cast(v);
        }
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
        assertNotNull(text, t);
        return t;
    }

    private static void click(Dialog d, String label) throws Exception {
        text(d, label).performClick();
        TestSupport.settle();
    }

    private static List<String> lines(ReaderPageActivity a) {
        return a.pageSwitcher.getBookCore().getPageLines(PageIndex.current);
    }

    private static boolean showing(ReaderPageActivity a, String name) throws Exception {
        Dialog d = field(a, name);
        return d != null && d.isShowing();
    }

    private static void key(ReaderPageActivity a, int code) throws Exception {
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        TestSupport.settle();
    }

    private static int iconRes(Dialog d, String label) {
        Drawable top = text(d, label).getCompoundDrawables()[1];
        return shadowOf(top).getCreatedFromResId();
    }

    @Test
    public void centreTapAndMenuKeyOpenMenusWithNightIcons() throws Exception {
        ReaderPageActivity a = open();
        View p = a.pageSwitcher;
        float x = p.getWidth() / 2f, y = p.getHeight() / 2f;
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.settle();
        assertTrue(showing(a, "mainMenu") && showing(a, "menuView2") && showing(a, "lightPanel"));
        Dialog main = field(a, "mainMenu");
        assertEquals(R.drawable.menu_icon_catalog, iconRes(main, "目录"));
        // more menu: "工具栏" brings up the top bar
        Dialog more = field(a, "lightPanel");
        click(more, "更多");
        click(more, "工具栏");
        assertTrue(showing(a, "menuView"));
        // night mode from the quick switches: the menus take their night icons
        click((Dialog) field(a, "menuView2"), "夜间模式");
        assertTrue(AppConfigHolder.nightMode);
        main.cancel();
        TestSupport.settle();
        assertFalse(showing(a, "menuView2") || showing(a, "lightPanel") || showing(a, "menuView"));
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(showing(a, "mainMenu") && showing(a, "lightPanel"));
        assertEquals(R.drawable.menu_icon_catalog_night, iconRes(main, "目录"));
    }

    @Test
    public void mainMenuActions() throws Exception {
        ReaderPageActivity a = open();
        assertTrue(a.handleMenuAction(0));
        android.content.Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(NewChapterViewActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getExtras().containsKey("resultMarkP"));
        assertTrue(a.handleMenuAction(1));
        assertTrue(showing(a, "menuController"));
        assertTrue(a.handleMenuAction(2));
        assertTrue(showing(a, "bottomView"));
        assertTrue(a.handleMenuAction(5));
        TestSupport.settle();
        assertTrue(showing(a, "adView2"));
        assertFalse(showing(a, "menuPanel"));
        assertFalse(a.handleMenuAction(9));
        assertTrue(showing(a, "settingsMenu"));
        int before = a.getRequestedOrientation();
        assertTrue(a.handleMenuAction(12));
        TestSupport.settle();
        assertNotEquals(before, a.getRequestedOrientation());
        assertEquals(a.getRequestedOrientation(), AppConfigHolder.getOrientation(a));
        android.content.ComponentName detail = new android.content.ComponentName(a, "detail.Page");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("uniteqqreader");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(detail);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(detail, filter);
        assertTrue(a.handleMenuAction(14));
        i = shadowOf(a).getNextStartedActivity();
        assertTrue(String.valueOf(i), i.getDataString().contains("book/detail?bid="));
        assertTrue(a.handleMenuAction(4));
        assertTrue(a.isFinishing());
    }

    @Test
    public void progressBarSeeksAndShowsLabels() throws Exception {
        ReaderPageActivity a = openShelved();
        a.handleMenuAction(2);
        Dialog bar = field(a, "bottomView");
        assertNotNull(text(bar, "0.0%"));
        SeekBar seek = find(bar.getWindow().getDecorView(), SeekBar.class, null);
        seek.setProgress(seek.getMax() / 2);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        TestSupport.settle();
        double progress = a.pageSwitcher.getBookCore().getProgress();
        assertTrue("" + progress, progress > 0.4 && progress < 0.6);
        assertTrue(String.valueOf(lines(a)), String.valueOf(lines(a)).contains("段落2-"));
        assertNotNull(text(bar, "标题2"));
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
        click(settings, "更多设置");
        Dialog font = field(a, "fontPanel");
        assertTrue(font.isShowing());
        for (int k = 0; k < 12; k++) {
            text(font, "A+").performClick();
        }
        TestSupport.settle();
        float size = AppConfigHolder.loadTextSize(a);
        List<String> bigger = lines(a);
        assertNotEquals(before, bigger);
        click(font, "宽松");
        assertNotEquals(bigger, lines(a));
        int spacing = AppConfigHolder.loadLineSpacing(a);
        click(font, "覆盖");
        assertEquals(2, AppConfigHolder.loadPageStyle(a));
        click(font, "日/夜");
        assertTrue(AppConfigHolder.nightMode);
        click(font, "全屏");
        assertTrue(AppConfigHolder.isFullScreen(a));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        click(font, "横屏");
        assertEquals(0, a.getRequestedOrientation());
        find(font.getWindow().getDecorView(), CheckBox.class, "跟随系统").performClick();
        assertEquals(1, AppConfigHolder.getBrightnessMode(a));
        List<String> changed = lines(a);
        a.finish();

        ReaderPageActivity b = open();
        assertEquals(size, AppConfigHolder.loadTextSize(b), 0.01);
        assertEquals(spacing, AppConfigHolder.loadLineSpacing(b));
        assertEquals(changed, lines(b));
        assertEquals(0, b.getRequestedOrientation());
        assertTrue(AppConfigHolder.nightMode);
        assertTrue((b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // rotate from the settings menu: message 1114 sets and keeps the other orientation
        b.handleMenuAction(9);
        click((Dialog) field(b, "settingsMenu"), "旋转");
        assertEquals(AppConfigHolder.getOrientation(b), b.getRequestedOrientation());
    }

    @Test
    public void autoReadRefusesDoublePageElseTurnsUntilBack() throws Exception {
        ReaderPageActivity a = open();
        List<String> first = lines(a);
        a.handleMenuAction(9);
        click((Dialog) field(a, "settingsMenu"), "自动阅读");
        assertTrue(a.pageSwitcher.isAutoReading());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        List<String> second = lines(a);
        assertNotEquals(first, second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        List<String> third = lines(a);
        assertNotEquals(second, third);
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.pageSwitcher.isAutoReading());
        assertEquals("自动阅读已关闭", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(third, lines(a));
        a.pageSwitcher.getTopPage().layoutDoublePage();
        a.startAutoRead();
        assertEquals("双翻页模式下无法开启自动阅读模式", ShadowToast.getTextOfLatestToast());
        assertFalse(a.pageSwitcher.isAutoReading());
    }

    @Test
    public void topBarBookmarkAndSearchJumpsToHit() throws Exception {
        ReaderPageActivity a = open();
        a.openOptionsMenu();
        TestSupport.settle();
        click((Dialog) field(a, "lightPanel"), "工具栏");
        Dialog top = field(a, "menuView");
        click(top, "书签");
        View mark = field(a, "bookmarkView");
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(1, com.qq.reader.common.db.handle.BookmarkDbHelper.getInstance().getUserMarks(book().getPath()).size());
        click(top, "搜索");
        Dialog search = field(a, "menuController");
        assertTrue(search.isShowing());
        find(search.getWindow().getDecorView(), EditText.class, null).setText("段落3-40");
        click(search, "搜索");
        assertTrue(TestSupport.settleUntil(() -> find(search.getWindow().getDecorView(), TextView.class, "找到") != null));
        click(search, "段落3-40 这是");
        assertFalse(search.isShowing());
        assertTrue(String.valueOf(lines(a)), String.valueOf(lines(a)).contains("段落3-40"));
    }

    @Test
    public void dialogsShowTextAndButtonsAct() throws Exception {
        ReaderPageActivity a = open();
        int[] ids = {300, 301, 302, 303, 304, 305, 306, 400, 500, 501, 600, 601, 602, 603, 604, 605, 607, 608, 610, 701};
        for (int id : ids) {
            Bundle b = new Bundle();
            b.putString("message", "m" + id);
            a.showReaderDialog(id, b);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(id + "", d.isShowing());
            com.qq.reader.view.AlertDialog ad = (com.qq.reader.view.AlertDialog) d;
            assertNotNull(id + "", ad.getButton(android.content.DialogInterface.BUTTON_POSITIVE) != null
                    ? ad.getButton(android.content.DialogInterface.BUTTON_POSITIVE) : ad.getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
            d.dismiss();
        }
    }

    static String texts(View v) {
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? "[" + ((TextView) v).getText() + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}

