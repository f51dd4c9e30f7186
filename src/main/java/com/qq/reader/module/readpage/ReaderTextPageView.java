/*
 * Draws one reading page on a private View and handles its taps. There are three kinds of content:
 * text lines fetched from the book core through the page cache, full-screen state pages (pay,
 * login, end, head page) chosen by shownType, and the turn transition driven by AnimationProvider.
 * relayout pushes the text area into BookCore, drops cached lines and tells the owner, and onDraw
 * re-runs it until a measured size has been laid out. buildState rebuilds button rectangles for
 * the current size, so both drawing and hit tests call it first. The static pageMode is shared by
 * every instance and decides whether the selection fill or the keyword highlight is drawn.
 */
package com.qq.reader.module.readpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.readengine.kernel.BookCore;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.ChapterItem;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.animation.AnimationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The top page: draws the book core's lines, the page-state screens and the turn transition on
 * its view (getView(); not a View itself, as its getOverlay() is the page's message overlay).
 */
public class ReaderTextPageView implements AnimationProvider.Listener {
    /** 1 = text selection, 2 = search hits shown */
    public static int pageMode;

    /**
     * Ends both selection and search highlight; it is static, so it affects every page instance.
     */
    public static void clearDisplayMode() {
        pageMode = 0;
    }

    public static void clearSelection() {
        // Only selection mode is ended; a search highlight (mode 2) stays on.
        if (pageMode == 1) {
            pageMode = 0;
        }
    }

    // button actions beside the Callback.onActionClick codes 1000-1005
    static final int ACT_LOGIN = 2001, ACT_BUY_CHAPTER = 2002, ACT_FOLLOW = 2003, ACT_END_PAGER = 2004;

    /**
     * rect is only valid after buildState has laid it out for the current size; action is either a
     * Callback code or one of the ACT_ constants handled by perform.
     */
    private static class Button {
        final RectF rect = new RectF();
        final String text;
        final int action;

        Button(String text, int action) {
            this.text = text;
            this.action = action;
        }
    }

    /** Highlight layer (search keyword) over the text. */
    public class PageLayer {
        private String keyword;

        public void setKeyword(String key) {
            keyword = key;
            // A non-null key also ends any text selection, because both share the single pageMode;
            // a null key switches highlighting off.
            pageMode = key == null ? 0 : 2;
            invalidate();
        }

        public void clearLayer() {
            // pageMode is left as it is and nothing is redrawn; with mode 2 and no keyword,
            // drawLines simply draws no highlight.
            keyword = null;
        }

        public void refreshLayer() {
            invalidate();
        }
    }

    /** Short message drawn over the page (e.g. first page reached). */
    public class Overlay {
        private String text;
        private final Runnable hide = new Runnable() {
            public void run() {
                clear();
            }
        };

        public void show(String msg) {
            text = msg;
            // Removing the pending hide first restarts the timer, so repeated calls keep the
            // latest message for 1500 ms after the last one.
            removeCallbacks(hide);
            postDelayed(hide, 1500);
            invalidate();
        }

        public void cancel() {
            // Only the timer is stopped; the text stays on screen until clear is called.
            removeCallbacks(hide);
        }

        public void clear() {
            text = null;
            invalidate();
        }
    }

    /** Size of one page of text (half the view on a double page). */
    public class PagePaint {
        /**
         * 0 means no explicit page size, and pageWidth then falls back to the view width.
         */
        int width, height;

        public void setPageSize(int w, int h) {
            width = w;
            height = h;
            relayout();
        }
    }

    private final ReaderPageSwither owner;
    private final PageCache pageCache = new PageCache();
    private final AnimationProvider animation;
    private final PageLayer layer = new PageLayer();
    private final Overlay overlay = new Overlay();
    private final PagePaint pagePaint = new PagePaint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Button> buttons = new ArrayList<Button>();
    private final List<String> tipLines = new ArrayList<String>();
    private final float dp;
    private int lineSpacing;
    private int bgColor, textColor;
    private boolean night, runInBackground;
    /**
     * 999 is the text page; any other value makes drawPage and buildState show the matching state
     * screen.
     */
    private int shownType = 999;
    private IBook book;
    private int bookIndex, bookType;
    /**
     * -1 means never laid out, which makes onDraw call relayout; otherwise these hold the size
     * last handed to the core, compared by needsLayout.
     */
    private int laidW = -1, laidH = -1;
    /**
     * Remembers whether event 1001 was already sent for the current arrival at the end.
     */
    private boolean activeShown;
    /**
     * Text offsets of the selection, drawn only while pageMode is 1.
     */
    private long selStart, selEnd;

    private class PageCanvas extends View {
        PageCanvas(Context c) {
            super(c);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Forwarded so that the core re-cuts its pages whenever the view changes size.
            ReaderTextPageView.this.onSizeChanged(w, h, oldw);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            ReaderTextPageView.this.onDraw(canvas);
        }
    }

    private final Context context;
    private final PageCanvas view;

    public ReaderTextPageView(Context context, ReaderPageSwither owner) {
        this.context = context;
        this.owner = owner;
        view = new PageCanvas(context);
        // Every dimension in this class is scaled by this density factor.
        dp = context.getResources().getDisplayMetrics().density;
        animation = new AnimationProvider(view);
        // The listener gets onAnimationEnd, which passes the turn result to the owner.
        animation.setListener(this);
        textPaint.setTextSize(18 * dp);
        lineSpacing = (int) (8 * dp);
        smallPaint.setTextSize(15 * dp);
        // Colours are taken from the app config before the first draw.
        refreshStyle();
    }

    // ---- geometry ----
    private int marginX() {
        // A margin of zero or less falls back to 16 dp, for example 32 px at density 2.
        int m = AppConfig.AppConfigHolder.pageMargin;
        return m > 0 ? m : (int) (16 * dp);
    }

    private int marginTop() {
        return (int) (32 * dp);
    }

    private int marginBottom() {
        return (int) (32 * dp);
    }

    private int pageWidth() {
        return pagePaint.width > 0 ? pagePaint.width : getWidth();
    }

    /** Same line height as the book core cuts pages with. */
    private float lineHeight() {
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // The height is the larger of the ascent-to-descent span and the rounded-up text size, at
        // least 1, plus the spacing. For example, a 36 px size with a 42 px span and 16 px spacing
        // gives 58.
        return Math.max(1, Math.max(fm.descent - fm.ascent, (int) Math.ceil(textPaint.getTextSize()))) + lineSpacing;
    }

    void setTypography(float textSizePx, int spacingPx) {
        // The size is kept at 8 dp or more and negative spacing becomes 0; the core is relaid
        // immediately.
        textPaint.setTextSize(Math.max(8 * dp, textSizePx));
        lineSpacing = Math.max(0, spacingPx);
        relayout();
    }

    /** Gives the core the text area of the current size (margins removed) and drops the cached lines. */
    void relayout() {
        int w = pageWidth(), h = pagePaint.height > 0 ? pagePaint.height : getHeight();
        // Before the view is measured nothing is laid out; laidW stays as it was, so onDraw
        // retries once a size exists.
        if (w <= 0 || h <= 0) {
            return;
        }
        laidW = w;
        laidH = h;
        // The core gets the page minus both side margins and the top and bottom margins. For
        // example, 1080 wide with 32 px margins gives 1016.
        owner.getBookCore().setPageSize(w - 2 * marginX(), h - marginTop() - marginBottom(), textPaint, lineSpacing);
        // Cached lines were cut for the old size and are no longer valid.
        pageCache.reset();
        owner.onPageLayout();
        invalidate();
    }

    private void onSizeChanged(int w, int h, int oldw) {
        if (pagePaint.width > 0) {
            // The view already has its new width here. Example: page 540 and old width 1080, new
            // width 2000 → 540*2 <= 2001 is true, so the page becomes 1000. With new width 800 the
            // double test fails, but 1080 <= oldw is true, so the page is 400.
            pagePaint.width = isDoublePage() || pagePaint.width * 2 <= oldw ? w / 2 : w;
            pagePaint.height = h;
        }
        relayout();
    }

    // ---- members used by the activity ----
    /** The view the page is drawn on (child of the switcher). */
    public View getView() {
        return view;
    }

    public Context getContext() {
        return context;
    }

    public int getWidth() {
        return view.getWidth();
    }

    public int getHeight() {
        return view.getHeight();
    }

    public void invalidate() {
        view.invalidate();
    }

    public void postInvalidate() {
        view.postInvalidate();
    }

    private void postDelayed(Runnable r, long ms) {
        view.postDelayed(r, ms);
    }

    private void removeCallbacks(Runnable r) {
        view.removeCallbacks(r);
    }

    /** Left edge and width of the page with the state screens and active text (the right one of a double page). */
    private int stateLeft() {
        // On a double page the right page starts at the view width minus one page width; otherwise
        // it starts at 0.
        return isDoublePage() ? getWidth() - pageWidth() : 0;
    }

    private int stateWidth() {
        return getWidth() - stateLeft();
    }

    public boolean isDoublePage() {
        // The +1 tolerates odd view widths: a view 1081 wide with a 540 page still counts as
        // double, since 1080 <= 1082.
        return pagePaint.width > 0 && getWidth() > 0 && pagePaint.width * 2 <= getWidth() + 1;
    }

    public void layoutDoublePage() {
        // setPageSize relays the core straight away.
        pagePaint.setPageSize(getWidth() / 2, getHeight());
    }

    public void setSize(int w, int h) {
        // The current mode is kept: a double page becomes half of w, an explicit single page takes
        // all of w, and no explicit size stays 0. isDoublePage still looks at the current view
        // width, not w.
        pagePaint.width = isDoublePage() ? w / 2 : (pagePaint.width > 0 ? w : 0);
        pagePaint.height = pagePaint.width > 0 ? h : 0;
        // If the view has no size yet, relayout returns early and this -1 makes the next onDraw
        // lay out again.
        laidW = -1;
        relayout();
    }

    public boolean needsLayout() {
        // Uses the same size rule as relayout, so it reports true whenever the core was cut for a
        // different size.
        int w = pageWidth(), h = pagePaint.height > 0 ? pagePaint.height : getHeight();
        return w != laidW || h != laidH;
    }

    public boolean isPageReady() {
        // Ready only after a layout has happened, the core has input, and the current page's lines
        // can be fetched.
        return laidW > 0 && owner.getBookCore().getInput() != null
                && pageCache.get(owner.getBookCore(), PageIndex.current) != null;
    }

    public void resetDrawState() {
        buttons.clear();
        pageCache.reset();
        animation.abort();
        invalidate();
    }

    public void setBook(IBook book, int index, int bookType) {
        this.book = book;
        this.bookIndex = index;
        this.bookType = bookType;
        // Lines cached for the previous book are dropped.
        pageCache.reset();
        invalidate();
    }

    public IBook getBook() {
        return book;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public AnimationProvider getAnimationProvider() {
        return animation;
    }

    public PageLayer getPageLayer() {
        return layer;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public PagePaint getPagePaint() {
        return pagePaint;
    }

    public void setRunInBackground(boolean b) {
        runInBackground = b;
        // Going to the background calls finish on the running turn instead of redrawing; coming
        // back only redraws.
        if (b) {
            animation.finish();
        } else {
            invalidate();
        }
    }

    public void release() {
        animation.abort();
        overlay.cancel();
        pageCache.clear();
        buttons.clear();
    }

    public void recycle() {
        // Unlike release, this leaves the animation, the overlay timer and the buttons alone.
        pageCache.clear();
        layer.clearLayer();
    }

    public boolean isAutoScrolling() {
        return owner.isAutoReading();
    }

    public void stopAutoScroll() {
        owner.stopAutoRead(false);
    }

    /** Day page colours of the backgrounds 0..8 chosen in the panels (AppConfigHolder.themeMode). */
    private static final int[] BACKGROUNDS = {0xFFF3EBD7, 0xFFFFFFFF, 0xFFE8F0D8, 0xFFDCE8F0, 0xFFF6E3E3,
            0xFFE6DCC6, 0xFFCFD8DC, 0xFF3C3F41, 0xFF1E1E1E};

    public void setNightMode(boolean nightMode) {
        night = nightMode;
        int theme = AppConfig.AppConfigHolder.themeMode;
        // Night overrides the theme. Theme 0 or a value outside 1..8 uses the first entry; for
        // example, theme 3 uses the fourth.
        bgColor = night ? 0xFF1C1C1E : theme > 0 && theme < BACKGROUNDS.length ? BACKGROUNDS[theme] : BACKGROUNDS[0];
        // Themes 7 and 8 use the same text colour as night mode.
        textColor = night || theme >= 7 ? 0xFF7C7C80 : 0xFF2B2B2B;
        textPaint.setColor(textColor);
        smallPaint.setColor(textColor);
        invalidate();
    }

    void refreshStyle() {
        setNightMode(AppConfig.AppConfigHolder.nightMode);
    }

    // ---- page states: each method shows the state of the page type noted ----
    void setShownType(int type) {
        shownType = type;
        // The old buttons belong to the previous state; going back to the text page also drops
        // cached lines so they are fetched again.
        buttons.clear();
        if (type == 999) {
            pageCache.reset();
        }
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    int getShownType() {
        return shownType;
    }

    /** 999: the text page */
    public void showLoadingState() {
        setShownType(999);
    }

    /** 1000: loading / buying / downloading */
    public void showErrorState() {
        setShownType(1000);
    }

    /** 1001: chapter failed, retry */
    public void showPayState() {
        setShownType(1001);
    }

    /** 1003 pay (balance enough) / 1009 pay (recharge) */
    public void showChapterMissingState() {
        // Only a listener page type of 1009 gives 1009; any other type shows 1003.
        int t = owner.getPageListener().getPageType();
        setShownType(t == 1009 ? 1009 : 1003);
    }

    /** 1004: end of the book */
    public void showTrialState() {
        setShownType(1004);
    }

    /** 1005: login needed */
    public void showDismissedState() {
        setShownType(1005);
    }

    /** 1006: VIP chapter */
    public void showNotChargeableState() {
        setShownType(1006);
    }

    /** 1008: head page of the book */
    public void showRedPacketState() {
        setShownType(1008);
    }

    // ---- taps ----
    /**
     * A button of a state page or the active text of the last page; true when hit and handled.
     * On a double page x is relative to the right page.
     */
    boolean clickSpecialArea(int x, int y) {
        // Taps are ignored while a turn is running.
        if (animation.isActive()) {
            return false;
        }
        // Rectangles are rebuilt for the current size first, because they only exist after
        // buildState.
        buildState(shownType, stateWidth(), getHeight());
        // Loops over a copy, so an action that changes the state (and clears buttons) does not
        // disturb the loop.
        for (Button b : new ArrayList<Button>(buttons)) {
            if (b.rect.contains(x, y)) {
                perform(b.action);
                return true;
            }
        }
        // x and y are relative to the state page, which matches activeRect starting at 0.
        if (shownType == 999 && isActiveTextShown() && activeRect().contains(x, y)) {
            owner.getPageContext().dispatchEvent(1000, null);
            return true;
        }
        RectF a = authorRect();
        if (a != null && a.contains(x, y)) {
            // A non-null authorRect already proves that the core has input and a book.
            IBook b = owner.getBookCore().getInput().getBook();
            Bundle e = new Bundle();
            e.putString("PARA_READER_PAGE_CONTEXT_ONCLICK_EVENT_TYPE", "READER_PAGE_AUTHOR_WORDS_ICON_ONCLICK");
            e.putString("AUTHORPAGE_KEY_AUTHORID", b.getAuthorId());
            e.putString("AUTHORPAGE_KEY_AUTHOR_NAME", b.getAuthor());
            e.putString("AUTHORPAGE_KEY_AVATAR_URL", b.getAuthorAvatarUrl());
            owner.getPageContext().dispatchEvent(1002, e);
            return true;
        }
        return false;
    }

    /** The author's icon, after the text of the chapter's last page (the author's words); null when none shows. */
    public RectF authorRect() {
        BookCore core = owner.getBookCore();
        IBook b = core.getInput() != null ? core.getInput().getBook() : null;
        List<String> lines = shownType == 999 && b != null && b.getAuthorIconDrawable() != null && core.isLastPage()
                ? pageCache.get(core, PageIndex.current) : null;
        if (lines == null) {
            return null;
        }
        float s = 32 * dp;
        // The icon sits 8 dp under the last line but is pushed up so it ends above the active
        // text. Example at dp 2: 64 + 10*58 + 16 = 660, against 1800 - 64 = 1736, gives 660.
        float top = Math.min(marginTop() + lines.size() * lineHeight() + 8 * dp, activeRect().top - s);
        return new RectF(marginX(), top, marginX() + s, top + s);
    }

    private void perform(int action) {
        PageListener pl = owner.getPageListener();
        PageListener.Callback cb = pl.getCallback();
        switch (action) {
            // This action works even when the listener has no callback.
            case ACT_END_PAGER:
                owner.showEndPager();
                return;
            default:
                break;
        }
        // All other actions need a callback and are dropped without one.
        if (cb == null) {
            return;
        }
        switch (action) {
            case ACT_LOGIN:
                cb.startLoginFlow();
                break;
            case ACT_BUY_CHAPTER:
                cb.onChapterNotChargeable();
                break;
            case ACT_FOLLOW:
                cb.toggleBookFollow();
                break;
            default:
                // Codes 1000-1005 go to onActionClick; 1000 on a page of type 1001 also reloads
                // the chapter.
                cb.onActionClick(action);
                if (action == 1000 && pl.getPageType() == 1001) {
                    cb.reloadCurrentChapter();
                }
                break;
        }
    }

    boolean isActiveTextShown() {
        BookCore core = owner.getBookCore();
        // Needs a layout and input, the core on its last page, and the owner reporting the end.
        return core.getInput() != null && laidW > 0 && core.isLastPage() && owner.isAtEnd();
    }

    /** Area of the "swipe for more" text under the last page. */
    RectF activeRect() {
        float b = getHeight() - marginBottom();
        // Two line heights ending at the bottom margin, spanning the whole state page.
        return new RectF(0, b - 2 * lineHeight(), stateWidth(), b);
    }

    /** Tells the page context once per arrival that the active text is on screen. */
    void checkActiveText() {
        boolean shown = shownType == 999 && isActiveTextShown();
        // Sends only on the change from hidden to shown; leaving resets the flag, so the next
        // arrival sends again.
        if (shown && !activeShown) {
            RectF r = activeRect();
            Bundle b = new Bundle();
            // The centre is moved into view coordinates by adding the state page offset.
            b.putFloat("x", r.centerX() + stateLeft());
            b.putFloat("y", r.centerY());
            owner.getPageContext().dispatchEvent(1001, b);
        }
        activeShown = shown;
    }

    /** Long press on the text: its line becomes the selection (pageMode 1), sent as event 1003 ("start", "end"). */
    void selectAt(float x, float y) {
        PageIndex index = !isDoublePage() ? PageIndex.current
                : x < getWidth() / 2 ? PageIndex.current_left : PageIndex.current_right;
        long[] r = shownType != 999 ? null
                : owner.getBookCore().getLineRange(index, (int) Math.floor((y - marginTop()) / lineHeight()));
        // A null or empty range leaves the earlier selection and mode untouched.
        if (r != null && r[1] > r[0]) {
            selStart = r[0];
            selEnd = r[1];
            pageMode = 1;
            invalidate();
            Bundle b = new Bundle();
            b.putLong("start", selStart);
            b.putLong("end", selEnd);
            owner.getPageContext().dispatchEvent(1003, b);
        }
    }

    // ---- turning ----
    @Override
    public void onAnimationEnd(int direction, boolean completed) {
        owner.onTurnEnd(direction, completed);
    }

    // ---- drawing ----
    private void onDraw(Canvas canvas) {
        int w = getWidth();
        canvas.drawColor(bgColor);
        // Catches the first draw after construction or setSize, once the view has a width.
        if (laidW < 0 && w > 0) {
            relayout();
        }
        // During a turn the incoming page is always current; the outgoing one is previous for a
        // positive direction and next otherwise.
        if (animation.isActive() && animation.getStyle() != AnimationProvider.STYLE_NONE) {
            float p = animation.computeProgress();
            int dir = animation.getDirection();
            PageIndex old = dir > 0 ? PageIndex.previous : PageIndex.next;
            // The incoming page moves from w to 0 (positive direction) or from -w to 0. Example: w
            // 1000, p 0.25, positive direction → in 750, and a sliding outgoing page is at -250.
            float in = dir > 0 ? w - p * w : -w + p * w;
            if (animation.getStyle() == AnimationProvider.STYLE_SLIDE) {
                drawPage(canvas, old, dir > 0 ? -p * w : p * w);
            } else {
                // In non-slide styles the outgoing page stays put while the incoming one covers
                // it.
                drawPage(canvas, old, 0);
            }
            drawPage(canvas, PageIndex.current, in);
            fill.setColor(0x33000000);
            // A 2 dp shaded strip is drawn just inside the incoming page's edge that faces the
            // outgoing page.
            float edge = dir > 0 ? in : in + w;
            canvas.drawRect(edge - 2 * dp, 0, edge, getHeight(), fill);
        } else {
            drawPage(canvas, PageIndex.current, 0);
        }
        // The overlay is drawn last, above any turn, centred at mid-height across the whole view.
        if (overlay.text != null) {
            drawCentered(canvas, overlay.text, smallPaint, getHeight() / 2f, w);
        }
    }

    private void drawPage(Canvas canvas, PageIndex index, float dx) {
        int w = getWidth(), h = getHeight();
        // Each page is shifted, clipped to the view and given an opaque background so it covers
        // the page under it; the restore at the end undoes the shift.
        canvas.save();
        canvas.translate(dx, 0);
        canvas.clipRect(0, 0, w, h);
        canvas.drawColor(bgColor);
        if (index == PageIndex.current && shownType != 999) {
            // A state page is drawn in full only when at rest; while moving, only its title is
            // drawn across the whole width.
            if (dx == 0) {
                canvas.translate(stateLeft(), 0);
                drawState(canvas, shownType, stateWidth(), h);
            } else {
                drawTitle(canvas, stateTitle(), w);
            }
        } else if (isDoublePage()) {
            // A double page maps each index to its left and right halves, drawn at 0 and at half
            // the view width.
            boolean cur = index == PageIndex.current;
            drawLines(canvas, cur ? PageIndex.current_left : index == PageIndex.previous ? PageIndex.previous_left
                    : PageIndex.next_left, 0);
            drawLines(canvas, cur ? PageIndex.current_right : index == PageIndex.previous ? PageIndex.previous_right
                    : PageIndex.next_right, w / 2);
        } else {
            drawLines(canvas, index, 0);
        }
        RectF author = index == PageIndex.current ? authorRect() : null;
        if (author != null) {
            android.graphics.drawable.Drawable icon = owner.getBookCore().getInput().getBook().getAuthorIconDrawable();
            icon.setBounds((int) author.left, (int) author.top, (int) author.right, (int) author.bottom);
            canvas.save();
            // Author coordinates are relative to the state page, so they are shifted onto the
            // right page.
            canvas.translate(stateLeft(), 0);
            icon.draw(canvas);
            canvas.restore();
        }
        if (index == PageIndex.current && shownType == 999 && isActiveTextShown()) {
            // This shift is undone by the final restore.
            canvas.translate(stateLeft(), 0);
            drawCentered(canvas, "— 继续滑动，查看更多 —", smallPaint, activeRect().centerY(), stateWidth());
        }
        canvas.restore();
    }

    private void drawLines(Canvas canvas, PageIndex index, int x0) {
        BookCore core = owner.getBookCore();
        List<String> lines = pageCache.get(core, index);
        if (lines == null) {
            return;
        }
        // Drawing a page with offset 0 marks the page info as ready.
        if (index.offset() == 0) {
            owner.getPageListener().getPageInfo().setReady(true);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lh = lineHeight();
        // The first baseline is the top margin minus the (negative) ascent, so the top of the
        // glyphs meets the margin.
        float y = marginTop() - textPaint.getFontMetricsInt().ascent;
        String key = pageMode == 2 ? layer.keyword : null;
        int n = 0;
        for (String line : lines) {
            float x = x0 + marginX();
            // the selection is filled, the notes of the book (IBook.mRemarksList, keys = text offsets) underlined
            long[] r = core.getLineRange(index, n++);
            if (pageMode == 1) {
                mark(canvas, line, r, selStart, selEnd, x, y + fm.ascent, y + fm.descent, 0x663399FF);
            }
            // Note keys must be decimal text offsets; Long.parseLong throws on anything else.
            for (ChapterItem note : IBook.mRemarksList) {
                mark(canvas, line, r, Long.parseLong(note.getStartKey()), Long.parseLong(note.getEndKey()), x,
                        y + fm.descent - 2 * dp, y + fm.descent, 0xFFE57373);
            }
            if (key != null && key.length() > 0) {
                // Only the first hit in each line is highlighted, and a keyword split across two
                // lines is not found.
                int at = line.indexOf(key);
                if (at >= 0) {
                    float l = x + textPaint.measureText(line, 0, at);
                    fill.setColor(0x66FFC107);
                    canvas.drawRect(l, y + fm.ascent, l + textPaint.measureText(key), y + fm.descent, fill);
                }
            }
            canvas.drawText(line, x, y, textPaint);
            y += lh;
        }
    }

    /** Fills the part of a line (text offsets r) that lies in [start, end). */
    private void mark(Canvas canvas, String line, long[] r, long start, long end, float x, float top, float bottom,
                      int color) {
        // Skipped unless [start, end) overlaps the line's range. Example: line [100,120) and
        // selection [110,130) fill characters 10 to 20, with the end clamped to the line length.
        if (r != null && start < r[1] && end > r[0]) {
            fill.setColor(color);
            float l = x + textPaint.measureText(line, 0, (int) Math.max(0, start - r[0]));
            float e = x + textPaint.measureText(line, 0, (int) Math.min(line.length(), end - r[0]));
            canvas.drawRect(l, top, e, bottom, fill);
        }
    }

    private String stateTitle() {
        PageListener.PageState s = owner.getPageListener().getPageInfo();
        // The page state's text wins over the chapter name; with neither, the title is empty.
        if (!TextUtils.isEmpty(s.getPageText())) {
            return s.getPageText();
        }
        String name = owner.getBookCore().getChapterName();
        return name != null ? name : "";
    }

    private void drawTitle(Canvas canvas, String title, int w) {
        // smallPaint is shared, so the bold 20 dp setting is put back to the constructor's 15 dp
        // right after drawing.
        smallPaint.setFakeBoldText(true);
        smallPaint.setTextSize(20 * dp);
        drawCentered(canvas, title, smallPaint, getHeight() * 0.28f, w);
        smallPaint.setFakeBoldText(false);
        smallPaint.setTextSize(15 * dp);
    }

    /** Lays out the texts and buttons of the state page from the page state. */
    private void buildState(int type, int w, int h) {
        // Every call clears and refills buttons and tipLines; the first button added is the
        // primary one.
        PageListener.PageState s = owner.getPageListener().getPageInfo();
        buttons.clear();
        tipLines.clear();
        String tip = s.getChapterName();
        String key = s.getKey();
        switch (type) {
            case 1000:
                // Type 1000 shows the tip text, or the key when there is none, and has no buttons.
                tip = !TextUtils.isEmpty(s.getTipText()) ? s.getTipText() : key;
                break;
            case 1001:
                // The retry button sends 1000, which perform follows with a chapter reload when
                // the page type is 1001.
                buttons.add(new Button(or(key, getContext().getString(R.string.paypage_getchapter)), 1000));
                break;
            case 1003:
            case 1009: {
                if (!TextUtils.isEmpty(s.getTipText())) {
                    tip = s.getTipText();
                }
                String all = getContext().getString(R.string.paypage_pay_all);
                if (type == 1009) {
                    buttons.add(new Button(or(key, getContext().getString(R.string.paypage_charge)), 1002));
                } else {
                    // If the key equals the pay-all label, the button sends 1001 instead of the
                    // single-chapter action.
                    buttons.add(new Button(or(key, getContext().getString(R.string.paypage_pay_chapter)),
                            all.equals(key) ? 1001 : ACT_BUY_CHAPTER));
                }
                if (book != null && book.getRentPrice() > 0) {
                    buttons.add(new Button("租阅全本", 1003));
                }
                ReadOnline.ReadOnlineResult r = s.getReadOnlineResult();
                if (r != null && r.getVoucher() != null) {
                    buttons.add(new Button("代金券", 1004));
                }
                buttons.add(new Button("整本购买", 1005));
                break;
            }
            case 1004: {
                // When the page text equals the end-page title there is no tip and no follow
                // button.
                boolean finished = getContext().getString(R.string.paypage_title_endpage).equals(s.getPageText());
                tip = finished ? "" : tip;
                if (!finished) {
                    buttons.add(new Button(getContext().getString(R.string.paypage_ordernew), ACT_FOLLOW));
                }
                buttons.add(new Button(getContext().getString(R.string.paypage_recommend), ACT_END_PAGER));
                break;
            }
            case 1005:
                tip = or(tip, getContext().getString(R.string.paypage_tip_needlogin));
                buttons.add(new Button(or(key, getContext().getString(R.string.paypage_needlogin)), ACT_LOGIN));
                break;
            case 1006:
                buttons.add(new Button(or(key, getContext().getString(R.string.paypage_openvip)), 1002));
                break;
            default:
                // Types with no case here, such as 999 and 1008, end with no buttons and no tip
                // lines.
                return;
        }
        Paint.FontMetrics fm = smallPaint.getFontMetrics();
        float y = h * 0.40f, max = w - 4 * marginX();
        // The tip is wrapped with breakText to the width minus four margins (1080 - 128 = 952 at a
        // 32 px margin), and y tracks its bottom. A zero count, such as a character wider than
        // max, stops the wrap.
        for (int start = 0; tip != null && start < tip.length() && max > 0; ) {
            int n = smallPaint.breakText(tip, start, tip.length(), true, max, null);
            if (n <= 0) {
                break;
            }
            tipLines.add(tip.substring(start, start + n));
            start += n;
            y += fm.descent - fm.ascent + 4 * dp;
        }
        // primary button centred, the others in one row under it
        float bh = 44 * dp, bw = Math.min(w * 0.6f, 280 * dp);
        // Buttons start 24 dp under the tip, but never above 52% of the height.
        float top = Math.max(y + 24 * dp, h * 0.52f);
        int n = buttons.size() - 1;
        // The secondary buttons share the primary's width: (560 - 24*2) / 3 ≈ 170.7 each for three
        // at gap 24.
        float gap = 12 * dp, rw = n > 0 ? (bw - gap * (n - 1)) / n : 0;
        for (int i = 0; i < buttons.size(); i++) {
            if (i == 0) {
                buttons.get(i).rect.set((w - bw) / 2, top, (w + bw) / 2, top + bh);
            } else {
                // The secondary row sits 16 dp under the primary button.
                float l = (w - bw) / 2 + (i - 1) * (rw + gap), t = top + bh + 16 * dp;
                buttons.get(i).rect.set(l, t, l + rw, t + bh);
            }
        }
    }

    private void drawState(Canvas canvas, int type, int w, int h) {
        // The head page has its own layout and no buttons.
        if (type == 1008) {
            drawHeadPage(canvas, w, h);
            return;
        }
        buildState(type, w, h);
        drawTitle(canvas, stateTitle(), w);
        Paint.FontMetrics fm = smallPaint.getFontMetrics();
        // Starts at the same 40% height as buildState, so the tip lines match the computed button
        // positions.
        float y = h * 0.40f;
        for (String line : tipLines) {
            drawCentered(canvas, line, smallPaint, y, w, null);
            y += fm.descent - fm.ascent + 4 * dp;
        }
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            // The first button uses the highlight fill; the others depend on night mode.
            fill.setColor(i == 0 ? 0xFFFF8A00 : (night ? 0xFF3A3A3C : 0xFFE6DCC4));
            canvas.drawRoundRect(b.rect, 6 * dp, 6 * dp, fill);
            int old = smallPaint.getColor();
            smallPaint.setColor(i == 0 ? Color.WHITE : textColor);
            // Centring the baseline by half of ascent plus descent places the text in the middle
            // of the button vertically.
            drawCentered(canvas, b.text, smallPaint, b.rect.centerY() - (fm.ascent + fm.descent) / 2, 0, b.rect);
            smallPaint.setColor(old);
        }
    }

    private void drawHeadPage(Canvas canvas, int w, int h) {
        Bitmap cover = book != null ? book.getHeadPageBitmap() : null;
        float y = h * 0.2f;
        if (cover != null && !cover.isRecycled()) {
            // The cover is 40% of the width with its height kept in proportion; max(1, …) avoids
            // dividing by 0. Example: w 1000 and a 300x400 cover give 400x533.
            float cw = w * 0.4f, ch = cw * cover.getHeight() / Math.max(1, cover.getWidth());
            RectF dst = new RectF((w - cw) / 2, y, (w + cw) / 2, y + ch);
            canvas.drawBitmap(cover, null, dst, null);
            y = dst.bottom + 32 * dp;
        } else {
            // Without a usable cover, the name is placed at 40% of the height.
            y = h * 0.4f;
        }
        // The name comes from the set book, or from the core when no book is set.
        String name = book != null ? book.getBookName() : owner.getBookCore().getBookName();
        smallPaint.setTextSize(22 * dp);
        smallPaint.setFakeBoldText(true);
        drawCentered(canvas, name != null ? name : "", smallPaint, y, w);
        smallPaint.setFakeBoldText(false);
        smallPaint.setTextSize(15 * dp);
        drawCentered(canvas, "向左滑动开始阅读", smallPaint, h - marginBottom() - 24 * dp, w);
    }

    private void drawCentered(Canvas canvas, String text, Paint p, float baseline, int w) {
        drawCentered(canvas, text, p, baseline, w, null);
    }

    private void drawCentered(Canvas canvas, String text, Paint p, float baseline, int w, RectF in) {
        // Centres on the rectangle when one is given, otherwise on 0..w, by subtracting half the
        // measured text width.
        float cx = in != null ? in.centerX() : w / 2f;
        canvas.drawText(text, cx - p.measureText(text) / 2, baseline, p);
    }

    private static String or(String s, String def) {
        // Both null and empty fall back to the default.
        return TextUtils.isEmpty(s) ? def : s;
    }

    /** Labels of the buttons of the shown state page, laid out for the current size. */
    public List<String> getButtonLabels() {
        // The labels are listed in button order, primary first; there are none for the text and
        // head pages.
        buildState(shownType, stateWidth(), getHeight());
        List<String> out = new ArrayList<String>();
        for (Button b : buttons) {
            out.add(b.text);
        }
        return out;
    }

    /** View rect of the state-page button with the given label, or null. */
    public RectF getButtonRect(String label) {
        buildState(shownType, stateWidth(), getHeight());
        for (Button b : buttons) {
            if (b.text.equals(label)) {
                RectF r = new RectF(b.rect);
                // Button rectangles are relative to the state page; the offset turns them into
                // view coordinates.
                r.offset(stateLeft(), 0);
                return r;
            }
        }
        return null;
    }

}
