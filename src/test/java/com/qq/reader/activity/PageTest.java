/*
 * Drives the reading screen end to end under Robolectric. Each test writes a plain-text book,
 * opens ReaderPageActivity on it through a VIEW intent, then sends taps, swipes and key presses
 * and checks the page lines, the header, the footer and the flip container. Drawing is checked by
 * rendering a view onto a recording canvas that keeps only the strings passed to drawText, so
 * assertions compare text, not pixels. Settings go into the shared "config" preferences before the
 * step that reads them. Time moves only when the main looper is idled, so a page-turn animation
 * ends after idle(500). Private fields and the page-action method are reached by reflection on
 * ReaderPageActivity.
 */
package com.qq.reader.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.qq.reader.TestSupport;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.readpage.PageFooter;
import com.qq.reader.module.readpage.ReaderTextPageView;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.PageHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /** Records the menu opening and the state-page actions. */
    public static class Probe extends ReaderPageActivity {
        int menus;
        /**
         * Action codes in order of arrival; tests compare its toString, for example "[1000]".
         */
        final List<Integer> actions = new ArrayList<Integer>();

        @Override
        public void openOptionsMenu() {
            menus++;
        }

        @Override
        public void onActionClick(int action) {
            actions.add(action);
            super.onActionClick(action);
        }
    }

    /**
     * Canvas that records text instead of painting it. Both drawText overrides skip super, so only
     * these two overloads are captured. Any other text call Canvas inherits still paints onto the
     * bitmap and is not recorded.
     */
    static class Rec extends Canvas {
        final List<String> texts = new ArrayList<String>();

        Rec(int w, int h) {
            // Bitmap.createBitmap rejects a zero width or height, so a view that is not laid out
            // yet (0 x 0) still gets a 1 x 1 backing bitmap.
            super(Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String t, float x, float y, Paint p) {
            texts.add(t);
        }

        @Override
        public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) {
            // Keeps only the s..e slice, so a line drawn from a larger buffer is stored as the
            // visible substring.
            texts.add(t.subSequence(s, e).toString());
        }
    }

    /**
     * Returns the strings a view draws, in draw order, by running its full draw pass onto a fresh
     * recorder.
     */
    static List<String> drawn(View v) {
        Rec c = new Rec(v.getWidth(), v.getHeight());
        v.draw(c);
        return c.texts;
    }

    static File book(String name, int lines) throws Exception {
        StringBuilder sb = new StringBuilder("第一章 开始\n");
        for (int i = 0; i < lines; i++) {
            sb.append("Line ").append(i).append(" of the sample book.\n");
        }
        return TestSupport.writeFile(name, sb.toString().getBytes("UTF-8"));
    }

    /**
     * Sets the static help and finger-guide flags before the activity is built, so setup reads
     * them. It then opens the file through a VIEW intent, gives the window focus by hand and
     * settles background work, so the returned activity already has its first page laid out.
     */
    static <T extends ReaderPageActivity> T open(Class<T> cls, File f, boolean help) throws Exception {
        CommonConfig.showReadHelp = help;
        CommonConfig.showFingerGuide = true;
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup();
        c.get().onWindowFocusChanged(true);
        TestSupport.settle();
        return c.get();
    }

    /**
     * Writes one setting into the "config" preferences file. Any value that is not a Boolean is
     * cast to Integer, so only these two types fit. commit() writes at once, so the next step
     * already sees the value.
     */
    static void prefs(String key, Object v) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        if (v instanceof Boolean) {
            e.putBoolean(key, (Boolean) v);
        } else {
            e.putInt(key, (Integer) v);
        }
        e.commit();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs whatever falls due; this is how
        // flip animations and long-press timeouts complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String top(ReaderPageActivity a) {
        // First line of the current page, used as the page's identity when checking that a turn
        // happened.
        return a.pageSwitcher.getBookCore().getPageLines(PageIndex.current).get(0);
    }

    /** A touch gesture on the window at points relative to the view v; hold = ms before the last point. */
    static void touch(ReaderPageActivity a, View v, long hold, float... xy) {
        // The points are relative to v, but the events go to the decor view, so v's location in
        // the window is added to each pair.
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        long t = SystemClock.uptimeMillis();
        View root = a.getWindow().getDecorView();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last pair UP and any pairs between are MOVE. A two-pair
            // call is a tap; four pairs make a swipe.
            int act = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Idling before UP lets the clock pass the hold time, so an 800 ms hold reaches the
            // long-press path.
            if (act == MotionEvent.ACTION_UP && hold > 0) {
                idle(hold);
            }
            // The event time grows by the array index (0, 2, 4 ms ...), which keeps the events
            // ordered after the shared down time t.
            MotionEvent ev = MotionEvent.obtain(t, t + i, act, loc[0] + xy[i], loc[1] + xy[i + 1], 0);
            root.dispatchTouchEvent(ev);
            ev.recycle();
        }
        // Runs posted work, so handlers started by the gesture finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps at fractions of the page area. For example, fx 0.9 on a view 1000 px wide hits x = 900,
     * the zone the tests use to go to the next page.
     */
    static void tap(ReaderPageActivity a, float fx, float fy) {
        View v = a.pageSwitcher;
        touch(a, v, 0, fx * v.getWidth(), fy * v.getHeight(), fx * v.getWidth(), fy * v.getHeight());
    }

    static Object field(Object o, String name) throws Exception {
        // Looks the field up on ReaderPageActivity rather than o.getClass(), so private fields
        // still resolve when o is a Probe.
        Field f = ReaderPageActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Checks the first drawn page and the header and footer texts. It also checks that a battery
     * broadcast of level 30 on scale 60 shows as 30 * 100 / 60 = 50.
     */
    @Test
    public void pageShowsTextWithHeaderAndFooter() throws Exception {
        ReaderPageActivity a = open(ReaderPageActivity.class, book("show.txt", 300), false);
        List<String> page = drawn(a.pageSwitcher.getTopPage().getView());
        assertEquals("第一章 开始", page.get(0));
        assertTrue(page.toString(), page.contains("Line 0 of the sample book."));
        PageHeader h = (PageHeader) a.findViewById(R.id.page_header);
        PageFooter f = (PageFooter) a.findViewById(R.id.pagefooter);
        assertEquals("[第一章 开始]", drawn(h).toString());
        List<String> foot = drawn(f);
        // The footer's first string is the reading progress, 0.0% on the first page. The second
        // must be an HH:MM clock, and the file's base name appears without .txt.
        assertEquals("0.0%", foot.get(0));
        assertTrue(foot.toString(), foot.get(1).matches("\\d\\d:\\d\\d") && foot.contains("show"));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60);
        a.sendBroadcast(battery);
        TestSupport.settle();
        assertEquals(50, f.getBattery());
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        TestSupport.settle();
        // One page down moves the progress away from 0.0%.
        assertNotEquals("0.0%", drawn(f).get(0));
    }

    /**
     * Covers the left, right and middle tap zones under page style 1, the lock while a turn
     * animates, the left_tap_next setting and long presses in the middle.
     */
    @Test
    public void tapZonesTurnPagesAndOpenMenu() throws Exception {
        prefs("page_style", 1);
        // This file is never written, so the book does not load and a middle tap must not open the
        // menu.
        Probe bad = open(Probe.class, new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.txt"), false);
        tap(bad, 0.5f, 0.5f);
        assertEquals("not loaded: tap ignored", 0, bad.menus);
        Probe a = open(Probe.class, book("taps.txt", 300), false);
        String p1 = top(a);
        tap(a, 0.9f, 0.5f);
        String p2 = top(a);
        assertNotEquals(p1, p2);
        // The turn animates, and a second tap inside the 500 ms animation leaves the page at p2.
        assertTrue(a.pageSwitcher.isFlipping());
        tap(a, 0.9f, 0.5f);
        assertEquals("flipping: tap ignored", p2, top(a));
        idle(500);
        assertFalse(a.pageSwitcher.isFlipping());
        tap(a, 0.1f, 0.5f);
        idle(500);
        assertEquals(p1, top(a));
        // With left_tap_next on, the left zone also moves forward, so from p1 it goes back to p2.
        prefs("left_tap_next", true);
        tap(a, 0.1f, 0.5f);
        idle(500);
        assertEquals(p2, top(a));
        tap(a, 0.5f, 0.5f);
        assertEquals(1, a.menus);
        View v = a.pageSwitcher;
        // Holding 800 ms in the middle also opens the menu. With middle_touch_disabled set, the
        // same hold neither opens it nor turns the page.
        touch(a, v, 800, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f);
        assertEquals("long press in the middle", 2, a.menus);
        prefs("middle_touch_disabled", true);
        touch(a, v, 800, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f);
        assertEquals(2, a.menus);
        assertEquals(p2, top(a));
    }

    static void key(ReaderPageActivity a, int code) {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pages forward with DPAD_DOWN until the book core reports the last page. It then refreshes
     * the shown content so the views match the core.
     */
    static void toLastPage(ReaderPageActivity a) {
        while (!a.pageSwitcher.getBookCore().isLastPage()) {
            key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        a.pageSwitcher.refreshContent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the private applyPageAction to turn the current page into a state page. type selects
     * what is drawn, key becomes the button label that press() looks up, and tip and title are
     * drawn as text. The other arguments are fixed. Settling afterwards lets the redraw finish.
     */
    static void action(ReaderPageActivity a, int type, String key, String tip, String title) throws Exception {
        Method m = ReaderPageActivity.class.getDeclaredMethod("applyPageAction", int.class, int.class, String.class,
                int.class, String.class, String.class, PageIndex.class, String.class,
                com.qq.reader.common.protocol.ReadOnline.ReadOnlineResult.class);
        m.setAccessible(true);
        m.invoke(a, type, -1, "", 10000, key, tip, PageIndex.current, title, null);
        TestSupport.settle();
    }

    static void press(ReaderPageActivity a, String label) {
        // The rect is used in page-switcher coordinates, which touch() offsets into the window. A
        // missing label fails with the list of labels that are present.
        RectF r = a.pageSwitcher.getTopPage().getButtonRect(label);
        assertNotNull(label + " in " + a.pageSwitcher.getTopPage().getButtonLabels(), r);
        View v = a.pageSwitcher;
        touch(a, v, 0, r.centerX(), r.centerY(), r.centerX(), r.centerY());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Screen mode 0 with full screen gives a two-page spread: both halves draw text, and a state
     * page's button lies in the right half.
     */
    @Test
    public void doublePageSpecialAreas() throws Exception {
        prefs("screen_mode", 0);
        prefs("full_screen", true);
        Probe a = open(Probe.class, book("double.txt", 60), false);
        ReaderTextPageView p = a.pageSwitcher.getTopPage();
        assertTrue(p.isDoublePage());
        List<String> both = drawn(p.getView());
        assertTrue(both.toString(), both.contains("Line 0 of the sample book.") && both.contains("Line 12 of the sample book."));
        // Type 1001 with a retry label. Pressing it records action 1000, not the type, and opens
        // no menu.
        action(a, 1001, "重新获取", "获取章节失败！", "");
        RectF r = p.getButtonRect("重新获取");
        assertTrue(r.toString(), r.left >= p.getWidth() / 2);
        press(a, "重新获取");
        assertEquals("[1000]", a.actions.toString());
        assertEquals(0, a.menus);
    }

    /**
     * Back closes layers in order: the help layer, then the end pager, then a keyword highlight.
     * Only the fourth press finishes the activity.
     */
    @Test
    public void keysTurnPagesAndBackClosesFirst() throws Exception {
        ReaderPageActivity a = open(ReaderPageActivity.class, book("keys.txt", 40), true);
        View help = a.findViewById(R.id.helpScrollView);
        assertEquals(View.VISIBLE, help.getVisibility());
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(a.isFinishing());
        String p1 = top(a);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        String p2 = top(a);
        assertNotEquals(p1, p2);
        // Volume up turns back and volume down turns forward. onKeyUp also reports the volume key
        // as consumed.
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(p1, top(a));
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(p2, top(a));
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        FlipContainerLayout flip = (FlipContainerLayout) field(a, "flipContainer");
        // Volume up has just returned to p1. With volume_key_page off, DPAD_DOWN reaches p2 and
        // volume up then leaves the page at p2.
        prefs("volume_key_page", false);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(p2, top(a));
        toLastPage(a);
        View v = a.pageSwitcher;
        float w = v.getWidth(), y = v.getHeight() / 2f;
        // A right-to-left swipe on the last page opens the end pager and moves the container to
        // STATE_RIGHT.
        touch(a, v, 0, w * 0.8f, y, w * 0.6f, y, w * 0.3f, y, w * 0.1f, y);
        idle(500);
        assertEquals(FlipContainerLayout.STATE_RIGHT, flip.getCurrentState());
        key(a, KeyEvent.KEYCODE_BACK);
        idle(500);
        assertEquals(FlipContainerLayout.STATE_LEFT, flip.getCurrentState());
        assertFalse(a.isFinishing());
        // A search keyword on the page layer is the next layer back clears, leaving pageMode at 0.
        a.pageSwitcher.getTopPage().getPageLayer().setKeyword("Line");
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(0, ReaderTextPageView.pageMode);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    /**
     * Page style 0 turns without animation. Style 2, applied through applySettings, uses the cover
     * animation: it draws both pages while flipping and only the new page afterwards.
     */
    @Test
    public void turnAnimationFollowsSettingAndRefreshRedraws() throws Exception {
        prefs("page_style", 0);
        ReaderPageActivity a = open(ReaderPageActivity.class, book("anim.txt", 300), false);
        ReaderTextPageView p = a.pageSwitcher.getTopPage();
        a.pageSwitcher.turnNextPage();
        assertFalse("no animation", a.pageSwitcher.isFlipping());
        prefs("page_style", 2);
        a.pageSwitcher.applySettings(null);
        String before = top(a);
        a.pageSwitcher.turnNextPage();
        assertTrue(a.pageSwitcher.isFlipping());
        assertEquals(com.qq.reader.view.animation.AnimationProvider.STYLE_COVER, p.getAnimationProvider().getStyle());
        List<String> mid = drawn(p.getView());
        assertTrue(mid.toString(), mid.contains(before) && mid.contains(top(a)));
        idle(500);
        assertFalse(a.pageSwitcher.isFlipping());
        assertFalse(drawn(p.getView()).contains(before));
        String shown = top(a);
        // Moving only the core does not redraw. The view keeps the old text until refreshPage
        // repaints the current page.
        a.pageSwitcher.getBookCore().nextPage();
        assertTrue(drawn(p.getView()).contains(shown));
        a.pageSwitcher.refreshPage(PageIndex.current);
        List<String> now = drawn(p.getView());
        assertFalse(now.contains(shown));
        assertTrue(now.contains(top(a)));
    }

    /**
     * Swiping left turns pages inside the book. On the last page the swipe opens the end pager
     * inside the flip container. A change to landscape then re-pads the pager and slides the
     * container back to STATE_LEFT.
     */
    @Test
    public void swipePastEndBringsEndPager() throws Exception {
        ActivityController<ReaderPageActivity> c = Robolectric.buildActivity(ReaderPageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book("end.txt", 20))));
        // Set after buildActivity but before setup, which still comes early enough for the help
        // layer to stay hidden.
        CommonConfig.showReadHelp = false;
        c.setup();
        ReaderPageActivity a = c.get();
        a.onWindowFocusChanged(true);
        TestSupport.settle();
        View v = a.pageSwitcher;
        float w = v.getWidth(), y = v.getHeight() / 2f;
        String p1 = top(a);
        touch(a, v, 0, w * 0.8f, y, w * 0.6f, y, w * 0.3f, y, w * 0.1f, y);
        idle(500);
        assertNotEquals("swipe turns inside the book", p1, top(a));
        FlipContainerLayout flip = (FlipContainerLayout) field(a, "flipContainer");
        toLastPage(a);
        touch(a, v, 0, w * 0.8f, y, w * 0.6f, y, w * 0.3f, y, w * 0.1f, y);
        idle(500);
        assertEquals(FlipContainerLayout.STATE_RIGHT, flip.getCurrentState());
        com.qq.reader.view.ReaderEndPager end = (com.qq.reader.view.ReaderEndPager) field(a, "endPager");
        assertSame(flip, end.getView().getParent());
        assertTrue(end.isFinished());
        assertTrue(TestSupport.texts(end.getView()), TestSupport.texts(end.getView()).contains("[《end"));
        assertEquals(0, end.getView().getLeft());
        float d = a.getResources().getDisplayMetrics().density;
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
        idle(500);
        // The top padding in landscape is 24 dp; at density 2.0 that is 48 px.
        assertEquals((int) (24 * d), end.getView().getPaddingTop());
        assertEquals(FlipContainerLayout.STATE_LEFT, flip.getCurrentState());
    }

    @Test
    public void helpLayerFingerGuideAndPageEvents() throws Exception {
        // The help layer hides when it is touched itself, with no menu opened. It also hides on a
        // middle tap of the page, which opens the menu as well.
        Probe a = open(Probe.class, book("help.txt", 20), true);
        View help = a.findViewById(R.id.helpScrollView);
        assertEquals(View.VISIBLE, help.getVisibility());
        touch(a, help, 0, 10, 10, 10, 10);
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(0, a.menus);
        Probe b = open(Probe.class, book("help2.txt", 20), true);
        help = b.findViewById(R.id.helpScrollView);
        tap(b, 0.5f, 0.5f);
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(1, b.menus);
        toLastPage(b);
        // Reaching the last page adds the finger-guide image with an animation and stores
        // finger_guide_shown.
        View guide = (View) field(b, "fingerGuideImage");
        assertNotNull(guide.getParent());
        assertNotNull(guide.getAnimation());
        assertTrue(com.qq.reader.appconfig.AppConfig.prefs(b).getBoolean("finger_guide_shown", false));
        View v = b.pageSwitcher;
        float d = b.getResources().getDisplayMetrics().density;
        // A centred tap 34 dp above the bottom edge sets activeEvent to 10001.
        touch(b, v, 0, v.getWidth() / 2f, v.getHeight() - 34 * d, v.getWidth() / 2f, v.getHeight() - 34 * d);
        assertEquals(10001, field(b, "activeEvent"));
        // off the last page the guide is gone and taps turn pages again
        key(b, KeyEvent.KEYCODE_VOLUME_UP);
        idle(500);
        assertNull(guide.getParent());
        String p = top(b);
        tap(b, 0.9f, 0.5f);
        idle(500);
        assertNotEquals(p, top(b));
        // Registers an activity that accepts VIEW intents with the uniteqqreader scheme, so the
        // author-icon event 1002 can start it. The data of every started intent is then joined,
        // and it must hold the author page link with id 77.
        android.content.ComponentName cn = new android.content.ComponentName("author.app", "author.app.Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("uniteqqreader");
        shadowOf(b.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(b.getPackageManager()).addIntentFilterForActivity(cn, filter);
        Bundle e = new Bundle();
        e.putString("PARA_READER_PAGE_CONTEXT_ONCLICK_EVENT_TYPE", "READER_PAGE_AUTHOR_WORDS_ICON_ONCLICK");
        e.putString("AUTHORPAGE_KEY_AUTHORID", "77");
        b.pageSwitcher.getPageContext().dispatchEvent(1002, e);
        String started = "";
        for (Intent i; (i = shadowOf(b).getNextStartedActivity()) != null; ) {
            started += i.getDataString();
        }
        assertTrue(started, started.contains("authors/mainpage?authorId=77"));
        // shown once, ever: a new start (the flag's default again) takes the stored flag
        Probe c = open(Probe.class, book("help3.txt", 20), false);
        toLastPage(c);
        assertNull(field(c, "fingerGuideImage"));
    }

    /**
     * Each state type draws its title, tip and buttons. The presses are traced through
     * Probe.actions: 重新下载 gives 1000, 购买全本 1001, the extra 整本购买 1005, and 充值 and 开通会员 both give
     * 1002. The 登录 button is drawn but never pressed.
     */
    @Test
    public void pageStatesDrawTextsAndButtons() throws Exception {
        Probe a = open(Probe.class, book("states.txt", 300), false);
        View page = a.pageSwitcher.getTopPage().getView();
        action(a, 1000, "正在加载…", "", "第一章 开始");
        assertTrue(drawn(page).containsAll(java.util.Arrays.asList("第一章 开始", "正在加载…")));
        action(a, 1001, "重新下载", "获取章节失败！", "");
        assertTrue(drawn(page).containsAll(java.util.Arrays.asList("获取章节失败！", "重新下载")));
        press(a, "重新下载");
        action(a, 1003, "购买全本", "本章为付费章节，购买后即可阅读", "第二章");
        // Type 1003 adds a second button, 整本购买, beside the key label.
        assertTrue(drawn(page).containsAll(java.util.Arrays.asList("第二章", "本章为付费章节，购买后即可阅读", "购买全本", "整本购买")));
        press(a, "购买全本");
        press(a, "整本购买");
        action(a, 1009, "充值", "余额不足", "");
        press(a, "充值");
        action(a, 1005, "登录", "本章需要登录后阅读", "");
        assertTrue(drawn(page).containsAll(java.util.Arrays.asList("本章需要登录后阅读", "登录")));
        action(a, 1006, "开通会员", "会员章节", "");
        press(a, "开通会员");
        assertEquals("[1000, 1001, 1005, 1002, 1002]", a.actions.toString());
        // Type 1004 shows only its key button, and pressing it opens the end pager (STATE_RIGHT).
        action(a, 1004, "看看推荐", "", "全书完");
        assertEquals("[看看推荐]", a.pageSwitcher.getTopPage().getButtonLabels().toString());
        press(a, "看看推荐");
        idle(500);
        assertEquals(FlipContainerLayout.STATE_RIGHT, ((FlipContainerLayout) field(a, "flipContainer")).getCurrentState());
        // Type 999 returns the page to normal book text.
        action(a, 999, "", "", "");
        assertTrue(drawn(page).contains("Line 0 of the sample book."));
    }
}
