/*
 * FrameLayout hosting one ReaderTextPageView built by a PageViewFactory. It owns the BookCore and
 * the PageListener and observes that listener, so every page-type change updates the top page and
 * the change listeners. Page turns go through move, which steps the core on text pages and
 * otherwise asks the PageSwitchListener, and then start a forced-scroll animation. Drags start the
 * same move once past the touch slop; the animation provider completes or cancels them, and
 * onTurnEnd moves the core back after a cancelled drag. Typography lives in fields pushed to the
 * page, with PageContext tracking the style drawn, and auto reading repeats one-page turns on a
 * main-looper timer.
 */
package com.qq.reader.module.readpage;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.fileparse.LocalBookParser;
import com.qq.reader.readengine.kernel.BookCore;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.animation.AnimationProvider;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** The reading area (R.id.pagetext): owns the book core, shows the top page and turns pages. */
public class ReaderPageSwither extends FrameLayout implements PageListener.StateObserver {

    public interface OnAreaClickListener {
        boolean onAreaClick(View view, MotionEvent event);
    }

    /** cmd 1 = long press in the centre of the page */
    public interface OnMiddleTouchListener {
        boolean onMiddleTouch(int cmd);
    }

    /** Activity side of page turning at chapter edges and on state pages (codes 3/4/5). */
    public interface PageSwitchListener {
        void onOpenMenu();

        int handleOnlineKeyDown(int direction);

        int handleOnlineKey(int directCode, boolean isSlip);
    }

    /** Told after the shown page changed (turn, jump, refresh). */
    public interface PageChangeListener {
        void onPageChanged(ReaderPageSwither switcher);
    }

    /**
     * Turn animation length, interval between auto-read turns, and long-press delay, all in
     * milliseconds.
     */
    private static final int TURN_MS = 350, AUTO_READ_MS = 10000, LONG_PRESS_MS = 600;

    /**
     * Core, listener and context are fixed for the view's lifetime; the constructor links the core
     * to the listener and the listener back to this view.
     */
    private final BookCore bookCore = new BookCore();
    private final PageListener pageListener = new PageListener();
    private final PageContext pageContext = new PageContext(this);
    private final List<PageChangeListener> changeListeners = new ArrayList<PageChangeListener>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PageViewFactory factory;
    private ReaderTextPageView topPage;
    private PageSwitchListener turnListener;
    private OnAreaClickListener areaListener;
    private OnMiddleTouchListener middleListener;
    private Handler readerHandler;
    private int viewMode = 2;
    private float textSize, zoom = 1f;
    private int lineSpacing;
    /**
     * autoReadEnabled starts true, so beginAutoRead works until setAutoRead(false); bookEnd feeds
     * isAtEnd for online books; pageChanging holds back listener notifications between
     * beginPageChange and endPageChange.
     */
    private boolean autoRead, autoReadEnabled = true, bookEnd, pageChanging;
    /**
     * continueRead is set when message 1244 is sent and keeps it from being sent again until
     * clearContinueReadState; continueReadEnabled makes a pay page go to applyContinueRead
     * instead.
     */
    private boolean continueRead, continueReadEnabled;
    // touch
    private final int touchSlop;
    private float downX, downY;
    /**
     * decided means the gesture passed the slop and was classified; dragging means a page drag is
     * under way; dragUndoable means the last move stepped the core and can be reversed;
     * longPressed means the long-press task fired for this touch.
     */
    private boolean decided, dragging, dragUndoable, longPressed;
    /**
     * 1 for a forward drag (finger moving left), -1 for a backward one.
     */
    private int dragDir;

    private final Runnable autoReadTask = new Runnable() {
        public void run() {
            if (!autoRead) {
                return;
            }
            // Turns only while a text page is shown and the turn succeeds; any other outcome, such
            // as a state page or the book's end, stops auto reading without notifying.
            if (getTopPage().getShownType() == 999 && turn(1, false)) {
                main.postDelayed(this, AUTO_READ_MS);
            } else {
                stopAutoRead(false);
            }
        }
    };

    private final Runnable longPressTask = new Runnable() {
        public void run() {
            longPressed = true;
            // Area 2, the centre, goes to the middle listener; a press elsewhere starts a text
            // selection. With no middle listener, a long press in the centre does nothing.
            if (middleListener != null && TouchAreaHelper.getArea(ReaderPageSwither.this, downX, downY) == 2) {
                middleListener.onMiddleTouch(1);
            } else if (TouchAreaHelper.getArea(ReaderPageSwither.this, downX, downY) != 2) {
                getTopPage().selectAt(downX, downY);
            }
        }
    };

    public ReaderPageSwither(Context context) {
        this(context, null);
    }

    public ReaderPageSwither(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Defaults are 18 dp text and 8 dp line spacing, in pixels, until settings are applied.
        textSize = 18 * density;
        lineSpacing = (int) (8 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Both links are needed: the core reports states to the listener, and the listener calls
        // onStateSet here.
        pageListener.setStateObserver(this);
        bookCore.setPageListener(pageListener);
    }

    // ---- set-up ----
    public void initViews() {
        getTopPage();
    }

    public void setFactory(PageViewFactory f) {
        factory = f;
        if (topPage != null) {
            // Changing the factory drops the old page view and builds a new one at once with the
            // current typography.
            removeView(topPage.getView());
            topPage.release();
            topPage = null;
        }
        getTopPage();
    }

    public ReaderTextPageView getTopPage() {
        if (topPage == null) {
            // Built lazily, with a default factory from the context when none was set; the view
            // goes in at index 0, beneath any other children.
            PageViewFactory f = factory != null ? factory : new PageViewFactory(getContext(), getActivity());
            topPage = f.createPageView(this);
            topPage.setTypography(textSize * zoom, lineSpacing);
            topPage.getAnimationProvider().setStyle(animationStyle());
            addView(topPage.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return topPage;
    }

    /** The page drawn for the (special) book core; night mode is set on it. */
    public ReaderTextPageView getReaderPage(boolean special) {
        // The same top page is returned for either value of special.
        return getTopPage();
    }

    public BookCore getBookCore() {
        return bookCore;
    }

    PageListener getPageListener() {
        return pageListener;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    private Activity getActivity() {
        Context c = getContext();
        // Unwraps ContextWrapper layers until an Activity is found; an application context yields
        // null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public void setTurnPageListener(PageSwitchListener l) {
        turnListener = l;
    }

    public void setPageChangeListener(PageChangeListener l) {
        if (l != null && !changeListeners.contains(l)) {
            changeListeners.add(l);
        }
        // A PageFooter also supplies the reader handler used for message 1244; the footer's
        // handler is read only here, so the footer should be initialised before it is registered.
        if (l instanceof PageFooter) {
            readerHandler = ((PageFooter) l).getReaderHandler();
        }
    }

    public void setOnAreaClickListener(OnAreaClickListener l) {
        areaListener = l;
    }

    public void setOnMiddleTouchListener(OnMiddleTouchListener l) {
        middleListener = l;
    }

    /** Display mode of the page (AppConfigHolder.getViewMode); restyles the page. */
    public void setViewMode(int mode) {
        viewMode = mode;
        getTopPage().refreshStyle();
        pageContext.markDrawn();
    }

    /** Turn animation from the page style setting: 0 none, 1 slide, 2 cover. */
    private static int animationStyle() {
        int style = AppConfig.AppConfigHolder.pageStyle;
        // Values other than 0 and 2 fall back to slide.
        return style == 0 ? AnimationProvider.STYLE_NONE
                : style == 2 ? AnimationProvider.STYLE_COVER : AnimationProvider.STYLE_SLIDE;
    }

    // ---- typography ----
    public void setLineSpacing(int px) {
        lineSpacing = px;
        applyTypography();
    }

    public void setTextSize(float px) {
        textSize = px;
        applyTypography();
    }

    public void setZoom(float f) {
        // A zero or negative factor resets to 1, so the page text size textSize * zoom never
        // collapses or flips sign.
        zoom = f > 0 ? f : 1f;
        applyTypography();
    }

    /** Re-reads the reading settings (text size, line spacing, view mode, night mode). */
    public void applySettings(Object readConfig) {
        Context c = getApplicationContext();
        float size = AppConfig.AppConfigHolder.loadTextSize(c);
        // A stored size of 0 or less keeps the current one, while line spacing is taken as stored.
        if (size > 0) {
            textSize = size;
        }
        lineSpacing = AppConfig.AppConfigHolder.loadLineSpacing(c);
        AppConfig.AppConfigHolder.pageStyle = AppConfig.AppConfigHolder.loadPageStyle(c);
        // setViewMode restyles the page and marks it drawn, then applyTypography pushes size and
        // spacing and marks it drawn again.
        setViewMode(AppConfig.AppConfigHolder.getViewMode(c));
        applyTypography();
    }

    private void applyTypography() {
        getTopPage().setTypography(textSize * zoom, lineSpacing);
        pageContext.markDrawn();
    }

    String styleKey() {
        // Joins every setting that changes layout; for example, 18 dp text at density 2 with zoom
        // 1 and 16 px spacing starts 36.0/16/, followed by margin and night flag, and any change
        // gives a new string for needsRedraw.
        return textSize * zoom + "/" + lineSpacing + "/" + AppConfig.AppConfigHolder.pageMargin + "/" + AppConfig.AppConfigHolder.nightMode;
    }

    /** Called by the top page after it gave the core a page size. */
    void onPageLayout() {
        // The page has given the core a size, so prepareLayout skips relayout until resetLayout
        // runs or the page needs one.
        pageContext.setLayoutReady(true);
        pageContext.markDrawn();
    }

    /** Takes the background index chosen in the panels (0..8) for the page. */
    public void updateOrientation(int direction) {
        // Stored in the global themeMode. A forced relayout follows because styleKey does not
        // include that value, so needsRedraw would not see the change.
        AppConfig.AppConfigHolder.themeMode = direction;
        getTopPage().refreshStyle();
        relayout(true);
    }

    public void relayout(boolean force) {
        ReaderTextPageView top = getTopPage();
        // A running animation is stopped before the layout changes under it.
        top.getAnimationProvider().abort();
        if (force || top.needsLayout()) {
            top.relayout();
        }
        pagesChanged();
    }

    public void prepareLayout() {
        // Lays out when the page never reported a size or reports that it needs one.
        if (!pageContext.isLayoutReady() || getTopPage().needsLayout()) {
            getTopPage().relayout();
        }
    }

    // ---- text input ----
    public void setInput(BookParser parser) {
        bookCore.setInput(parser);
        // Cached lines belong to the old input, so all are dropped.
        getTopPage().getPageCache().reset();
    }

    public void setText(BookParser parser) throws UnsupportedEncodingException {
        // The input is replaced only by a different parser; a null parser keeps the current input
        // but still refreshes.
        if (parser != null && bookCore.getInput() != parser) {
            bookCore.setInput(parser);
        }
        // Order matters: the page gets its size before the core refreshes, and only then is the
        // cache rebuilt and the listeners told.
        prepareLayout();
        bookCore.refresh();
        refreshContent();
    }

    public void setText(LocalBookParser parser, boolean breakCurrentPage, boolean align) throws UnsupportedEncodingException {
        if (breakCurrentPage) {
            // breakCurrentPage aborts a running turn animation before the text is set.
            getTopPage().getAnimationProvider().abort();
        }
        setText(parser);
    }

    public void setText(BookParser parser, String chapterPath, boolean align) throws UnsupportedEncodingException {
        setText(parser);
    }

    // ---- redraw ----
    public void refreshPage(PageIndex... indexes) {
        refreshPage(true, indexes);
    }

    /** Drops the given pages from the cache and redraws; notify = tell the page-change listeners. */
    public void refreshPage(boolean notify, PageIndex... indexes) {
        PageCache cache = getTopPage().getPageCache();
        for (PageIndex i : indexes) {
            // Only the named pages are dropped; they are fetched again from the core on the next
            // draw.
            cache.remove(i);
        }
        getTopPage().invalidate();
        if (notify) {
            notifyPageChange();
        }
    }

    public void refreshContent() {
        // Relayout happens only when the drawn style differs from the current settings, while the
        // cache is dropped either way.
        if (pageContext.needsRedraw()) {
            getTopPage().relayout();
        }
        getTopPage().getPageCache().reset();
        pagesChanged();
    }

    public void resetPages() {
        getTopPage().getAnimationProvider().abort();
        getTopPage().getPageCache().reset();
        getTopPage().invalidate();
    }

    public void clearPages() {
        getTopPage().resetDrawState();
    }

    /** Back to the page shown before a refused move. */
    public void restorePage() {
        // A running animation is finished, then resetPages aborts it and drops the cache, and the
        // listeners are told.
        getTopPage().getAnimationProvider().finish();
        resetPages();
        notifyPageChange();
    }

    public void releaseCache() {
        getTopPage().getPageCache().clear();
    }

    public void beginPageChange() {
        getTopPage().getAnimationProvider().finish();
        // While pageChanging is set, pagesChanged only redraws; endPageChange then sends a single
        // notification.
        pageChanging = true;
    }

    public void endPageChange() {
        pageChanging = false;
        getTopPage().getPageCache().reset();
        pagesChanged();
    }

    public void abortAnimation() {
        getTopPage().getAnimationProvider().finish();
    }

    public void onChapterMessage(Message msg) {
        getTopPage().getPageCache().reset();
        pagesChanged();
    }

    public void setBookEnd(boolean end) {
        bookEnd = end;
    }

    private void pagesChanged() {
        getTopPage().invalidate();
        // Notifications are held back inside a beginPageChange/endPageChange bracket.
        if (!pageChanging) {
            notifyPageChange();
        }
    }

    private void notifyPageChange() {
        // A copy is iterated so listeners may register others while being told; the top page then
        // checks its active text.
        for (PageChangeListener l : new ArrayList<PageChangeListener>(changeListeners)) {
            l.onPageChanged(this);
        }
        getTopPage().checkActiveText();
    }

    @Override
    public void onStateSet(final int pageType) {
        // States can be set off the UI thread, so the call is reposted to the main looper and the
        // view is only touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() {
                public void run() {
                    onStateSet(pageType);
                }
            });
            return;
        }
        getTopPage().setShownType(pageType);
        // On an online pay page with continue-read enabled, the purchase runs on the next loop.
        // Otherwise message 1244 goes to the reader handler once, guarded by continueRead and
        // hasMessages, so repeated pay states do not queue it twice.
        if (pageType == 1003 && isOnline()) {
            if (continueReadEnabled) {
                main.post(new Runnable() {
                    public void run() {
                        applyContinueRead();
                    }
                });
            } else if (!continueRead) {
                continueRead = true;
                if (readerHandler != null && !readerHandler.hasMessages(1244)) {
                    readerHandler.sendEmptyMessage(1244);
                }
            }
        }
        notifyPageChange();
    }

    // ---- turning ----
    public void turnNextPage() {
        turn(1, false);
    }

    public void turnPrevPage() {
        turn(-1, false);
    }

    public void scrollDown() {
        turn(1, false);
    }

    public void scrollUp() {
        turn(-1, false);
    }

    public boolean isFlipping() {
        return dragging || getTopPage().getAnimationProvider().isActive();
    }

    private boolean turn(int dir, boolean slip) {
        ReaderTextPageView top = getTopPage();
        // Any running turn is finished first so the new one starts from a settled page, and the
        // style is read again in case the setting changed.
        top.getAnimationProvider().finish();
        top.getAnimationProvider().setStyle(animationStyle());
        if (!move(dir, slip)) {
            return false;
        }
        // Touch point at the right edge for forward and the left edge for backward, then a forced
        // scroll across the full width in TURN_MS; for example, width 1080 forward scrolls by dx
        // -1080.
        top.getAnimationProvider().setTouchPoint(dir > 0 ? getWidth() : 0, getHeight() / 2f);
        top.getAnimationProvider().startAnimatedScrolling(0, 0, dir > 0 ? -getWidth() : getWidth(), 0,
                AnimationProvider.Mode.ForceScrolling, TURN_MS);
        return true;
    }

    private boolean isOnline() {
        BookParser in = bookCore.getInput();
        // Input type 1000 marks an online book.
        return in != null && in.getInputType() == 1000;
    }

    /** True on the book's last page (local books, or online once the book end is known). */
    boolean isAtEnd() {
        // A book-end page always counts as the end.
        if (pageListener.getPageType() == 1004) {
            return true;
        }
        // Otherwise only a text page at the core's last page counts, and an online book only after
        // setBookEnd(true).
        return pageListener.getPageType() == 999 && bookCore.getInput() != null && bookCore.isLastPage()
                && (bookEnd || !isOnline());
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Backward scrolling is always allowed and forward only before the end, so at the end a
        // parent can take a forward swipe.
        return direction < 0 || !isAtEnd();
    }

    /**
     * Moves one page (two on a double page). Chapter edges and state pages go to the activity;
     * past the book's end the end pager comes in. dragUndoable tells whether the core moved.
     */
    private boolean move(int dir, boolean slip) {
        int type = pageListener.getPageType();
        // Reset on every move, so onTurnEnd reverses only a move that stepped the core.
        dragUndoable = false;
        // A text page without input cannot move.
        if (type == 999 && bookCore.getInput() == null) {
            return false;
        }
        if (type == 999) {
            // When the first step succeeds on a double page, the core steps a second time so the
            // spread moves by two pages.
            boolean moved = dir > 0 ? bookCore.nextPage() : bookCore.prevPage();
            if (moved) {
                if (getTopPage().isDoublePage()) {
                    if (dir > 0) {
                        bookCore.nextPage();
                    } else {
                        bookCore.prevPage();
                    }
                }
                dragUndoable = true;
                getTopPage().getPageCache().reset();
                notifyPageChange();
                return true;
            }
        }
        if (type == 1008 && dir > 0) {
            // leave the head page for the text
            pageListener.setState(999);
            // setState posts no notification for 999, so the callback is called directly here.
            pageListener.notifyChanged();
            return true;
        }
        // Code 3 goes to the activity from a text page the core could not leave, and code 4 from a
        // state page; forward uses handleOnlineKey with the slip flag, backward uses
        // handleOnlineKeyDown.
        int code = type == 999 ? 3 : 4;
        int r = 0;
        if (turnListener != null) {
            r = dir > 0 ? turnListener.handleOnlineKey(code, slip) : turnListener.handleOnlineKeyDown(code);
        }
        // Any result other than 0, 3 or 4 counts as handled: the cache is dropped and the turn
        // goes ahead, with dragUndoable still false because the core did not move.
        if (r != 0 && r != 3 && r != 4) {
            getTopPage().getPageCache().reset();
            notifyPageChange();
            return true;
        }
        // Forward with result 0 or 3, including when there is no listener, brings in the end
        // pager, while result 4 only refuses; a refused backward move shows the first-page hint.
        if (dir > 0 && r != 4) {
            showEndPager();
        } else if (dir < 0) {
            getTopPage().getOverlay().show("已经是第一页了");
        }
        return false;
    }

    /** Brings in the end pager (the right view of the flip container). */
    void showEndPager() {
        stopAutoRead(false);
        // Walks up to the nearest FlipContainerLayout ancestor; if there is none, only auto
        // reading is stopped.
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof FlipContainerLayout) {
                ((FlipContainerLayout) p).expand();
                return;
            }
        }
    }

    /** End of a turn animation; a cancelled drag moves the core back. */
    void onTurnEnd(int dir, boolean completed) {
        // The undo mirrors move: one step back, or two on a double page, so a cancelled forward
        // drag calls prevPage once or twice.
        if (!completed && dragUndoable) {
            if (dir > 0) {
                bookCore.prevPage();
            } else {
                bookCore.nextPage();
            }
            if (getTopPage().isDoublePage()) {
                if (dir > 0) {
                    bookCore.prevPage();
                } else {
                    bookCore.nextPage();
                }
            }
            getTopPage().getPageCache().reset();
            notifyPageChange();
        }
        dragUndoable = false;
        getTopPage().invalidate();
    }

    // ---- touch ----
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is taken from the children, so the page view never receives touches
        // directly.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        AnimationProvider anim = getTopPage().getAnimationProvider();
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // a running turn goes on: a tap now is one made while flipping
                decided = dragging = longPressed = false;
                // The long press fires after 600 ms unless a move past the slop or lifting the
                // finger cancels it.
                main.postDelayed(longPressTask, LONG_PRESS_MS);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = x - downX;
                // The gesture is classified once, at the first movement beyond touchSlop on either
                // axis.
                if (!decided && (Math.abs(dx) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    decided = true;
                    main.removeCallbacks(longPressTask);
                    // A mostly horizontal move that did not follow a long press becomes a drag,
                    // with leftward movement meaning forward. The core moves at once, and dragging
                    // starts only if move succeeded, so a refused move leaves the rest of the
                    // touch inert.
                    if (Math.abs(dx) > Math.abs(y - downY) && !longPressed) {
                        dragDir = dx < 0 ? 1 : -1;
                        anim.finish();
                        anim.setStyle(animationStyle());
                        if (move(dragDir, true)) {
                            dragging = true;
                            // Keeps parents from taking over the drag.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                if (dragging && getWidth() > 0) {
                    // Progress is a fraction of the width, positive in the drag's direction; for
                    // example, width 1000 and dx -250 on a forward drag give 0.25.
                    float p = dragDir > 0 ? -dx / getWidth() : dx / getWidth();
                    anim.setDrag(dragDir, p);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                main.removeCallbacks(longPressTask);
                if (dragging) {
                    dragging = false;
                    float dx = x - downX;
                    // The turn completes when the core did not step (a handled state move) or the
                    // finger travelled more than an eighth of the width in the drag direction; for
                    // example, width 1080 needs more than 135 px.
                    boolean complete = !dragUndoable || (dragDir > 0 ? -dx : dx) > getWidth() / 8f;
                    anim.release(complete, TURN_MS);
                } else if (!decided && !longPressed) {
                    onTap(ev);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                main.removeCallbacks(longPressTask);
                if (dragging) {
                    dragging = false;
                    // On cancel the turn is kept only when the core did not step; otherwise it is
                    // released as not complete.
                    anim.release(!dragUndoable, TURN_MS);
                }
                return true;
            default:
                return true;
        }
    }

    private void onTap(MotionEvent ev) {
        boolean handled = false;
        // With an area listener set, the listener decides: special areas are tried only on state
        // pages it left unhandled, and the default area actions below never run.
        if (areaListener != null) {
            handled = areaListener.onAreaClick(this, ev);
            // state-page buttons stay usable while the book itself is not loaded
            if (!handled && getTopPage().getShownType() != 999) {
                clickSpecialArea(ev);
            }
            return;
        }
        if (clickSpecialArea(ev)) {
            return;
        }
        // Without a listener, special areas are tried first; then area 0 turns forward, area 1
        // turns back and area 2 opens the menu.
        switch (TouchAreaHelper.getArea(this, ev.getX(), ev.getY())) {
            case 0:
                turnNextPage();
                break;
            case 1:
                turnPrevPage();
                break;
            case 2:
                if (turnListener != null) {
                    turnListener.onOpenMenu();
                }
                break;
            default:
                break;
        }
    }

    /** As the area listener does: on a double page x is taken relative to the right page. */
    private boolean clickSpecialArea(MotionEvent ev) {
        ReaderTextPageView top = getTopPage();
        // Half the page width is subtracted on a double page; for example, width 2000 and x 1500
        // give 500.
        float x = top.isDoublePage() ? ev.getX() - top.getWidth() / 2 : ev.getX();
        return clickSpecialArea((int) x, (int) ev.getY());
    }

    /** Buttons of a state page and the active text of the last page; true when one was hit. */
    public boolean clickSpecialArea(int x, int y) {
        return getTopPage().clickSpecialArea(x, y);
    }

    // ---- panels and menus ----
    /** Closes the selection/search layer; true when one was open. */
    public boolean closeTopPanel(boolean refresh) {
        // A static pageMode of 0 is taken as no layer open.
        if (ReaderTextPageView.pageMode == 0) {
            return false;
        }
        ReaderTextPageView.clearDisplayMode();
        getTopPage().getPageLayer().clearLayer();
        if (refresh) {
            getTopPage().getPageLayer().refreshLayer();
        }
        return true;
    }

    public void hideMenus() {
        Activity a = getActivity();
        if (a != null) {
            a.closeOptionsMenu();
        }
    }

    // ---- auto reading ----
    public boolean isAutoReading() {
        return autoRead;
    }

    public void beginAutoRead() {
        // Ignored when forbidden or already running, so the timer is never posted twice.
        if (!autoReadEnabled || autoRead) {
            return;
        }
        autoRead = true;
        // The first turn comes after a full interval, not at once.
        main.postDelayed(autoReadTask, AUTO_READ_MS);
        notifyPageChange();
    }

    /** Allows (true) or forbids (false, stops it) auto reading. */
    public void setAutoRead(boolean enabled) {
        autoReadEnabled = enabled;
        if (!enabled) {
            stopAutoRead(false);
        }
    }

    public void stopAutoRead(boolean notify) {
        autoRead = false;
        main.removeCallbacks(autoReadTask);
        if (notify) {
            notifyPageChange();
        }
    }

    // ---- continue read (auto-buy the following chapters) ----
    public boolean isContinueRead() {
        return continueRead;
    }

    public void setContinueRead(boolean b) {
        continueRead = b;
    }

    public void clearContinueReadState() {
        continueRead = false;
        if (readerHandler != null) {
            readerHandler.removeMessages(1244);
        }
    }

    public void setContinueReadEnabled(boolean enabled) {
        continueReadEnabled = enabled;
    }

    /** With continue-read on, a pay page (1003) buys its chapter at once. */
    public void applyContinueRead() {
        PageListener.Callback cb = pageListener.getCallback();
        // Acts only when enabled, the page is still a pay page and a callback exists; since
        // onStateSet posts this, the state is checked again when it runs.
        if (continueReadEnabled && pageListener.getPageType() == 1003 && cb != null) {
            cb.onChapterNotChargeable();
        }
    }

    public void resumePage() {
        getTopPage().getPageCache().reset();
        pagesChanged();
        // Restarts the timer so the next auto turn comes a full interval after resuming.
        if (autoRead) {
            main.removeCallbacks(autoReadTask);
            main.postDelayed(autoReadTask, AUTO_READ_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending auto turns and long presses are dropped so they do not run against a detached
        // view.
        main.removeCallbacks(autoReadTask);
        main.removeCallbacks(longPressTask);
    }
}
