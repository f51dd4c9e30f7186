package com.qq.reader.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.db.handle.BookDataHandler;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.DownloadTaskManager;
import com.qq.reader.common.drm.DrmIdentifier;
import com.qq.reader.common.monitor.CrashReporter;
import com.qq.reader.common.monitor.MonitorConfig;
import com.qq.reader.common.monitor.MonitorLogger;
import com.qq.reader.common.monitor.MonitorReporter;
import com.qq.reader.common.monitor.debug.DebugLog;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.common.utils.NetworkUtils;
import com.qq.reader.common.utils.PageState;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.callback.BuyListener;
import com.qq.reader.cservice.buy.callback.BuyResult;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.bookchapter.online.OnlineChapter;
import com.qq.reader.module.bookstore.qnative.activity.NativeBookStoreEndPageActivity;
import com.qq.reader.module.readpage.PageFooter;
import com.qq.reader.module.readpage.PageStateManager;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.fileparse.LocalBookParser;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.ChapterItem;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.readengine.search.SearchResult;
import com.qq.reader.view.BookmarkView;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.DialogView;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.FontPanel;
import com.qq.reader.view.PageAdvertismentView;
import com.qq.reader.view.PanelDismissListener;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.ReaderMenuPanel;
import com.qq.reader.view.ReaderProgressDialog;
import com.qq.reader.view.TopBarPanel;
import com.qq.reader.view.popup.ActionPopup;
import com.qq.reader.view.web.WebViewListener;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity implements ServiceConnection, SensorEventListener,
        DrmIdentifier.IdentifyListener, BuyListener, DownloadListener, ReaderPageSwither.PageSwitchListener,
        PageStateManager.StateListener, ActionPopup.ActionListener, PopupWindowHost.MenuListener,
        WebViewListener, BrightnessPanel.SettingsListener {
    private OnlineLoader onlineReadManager;

    private PageAdvertismentView adView;

    private Timer advTimer;

    private Timer advTimer2;

    private int lastWidth;

    private int lastHeight;

    private int brightnessMode;

    private TopBarPanel topBarPanel;

    private ActionPopup actionPopup;

    private ChapterLoader onlineChapterLoader;

    private PageFooter pageFooter;

    private volatile BookParser bookParser;

    private IBook book;

    private BookmarkView bookmarkView;

    private FontPanel fontPanel;

    private DialogView firstPopup;

    private ReaderProgressDialog progressDialog;

    private FlipContainerLayout flipContainer;

    private ReaderEndPager endPager;

    private boolean continueReadShown;

    private ReaderMenuPanel menuPanel;

    private PopupWindowHost menuController;

    private boolean fromWidget;

    private final String logTag;

    public final int FLAG_ADD_SHELF;
    public final int FLAG_REMOVE_SHELF;
    public final int FLAG_ADD_COLLECT;
    public final int FLAG_CANCEL_COLLECT;

    public boolean keepScreenOn;

    private int errorCode;

    public ReaderPageSwither pageSwitcher;

    private boolean bookLoaded;

    /**
     * 是否重载过当前章节
     */
    private boolean chapterReady;

    private boolean dialogShown;

    private Mark currentMark;

    private int savedOrientation;

    volatile boolean active;

    /**
     * 阅读模式：0 本地，1 在线，2 缓存
     */
    private int readMode;

    private boolean autoTurn;

    private boolean chapterLoadFailed;


    /**
     * On first entry the parser is null and this loads the book, then opens it or shows an error
     * dialog. Later calls take the restore branch below instead.
     */
    private void checkReadState() {
        boolean splitscreen = ((AppConfig.AppConfigHolder) null).getScreenMode(getHostActivity().getApplicationContext()) == 0;
        boolean fullscreen = ((AppConfig.AppConfigHolder) null).isFullScreen(getHostActivity().getApplicationContext());

        int topwidth = pageSwitcher.getTopPage().getWidth();
        int topheight = pageSwitcher.getTopPage().getHeight();

        // In split-screen plus full-screen mode each page is drawn at half the view width, e.g.
        // 1080 px wide gives 540 px per page.
        if (splitscreen && fullscreen) {
            pageSwitcher.getTopPage().getPagePaint().setPageSize(topwidth / 2, topheight);

        }

        if (bookParser == null) {
            // bookParser has not been initialized

            loadBook(false);

            updateFooterType();


            // A DownloadMark skips opening the book and the success/failure reporting altogether.
            if (currentMark == null || !(currentMark instanceof DownloadMark)) {
                if (null != book && book.getBookNetId() > 0 && endPager != null) {
                    endPager.setBook(book);
                }
                try {
                    if (bookLoaded) {
                        // An open dialog takes priority: the load is retried in 400 ms instead of
                        // setting text under it.
                        if (dialogShown) {
                            scheduleLoadRetry(400);
                        } else if (continueReadShown || chapterReady) {
                            chapterReady = true;
                        } else {
                            pageSwitcher.setText(bookParser);

                            // The position is saved right away only when the mark has no
                            // start-point string.
                            if (currentMark != null && currentMark.getStarPointStr() == null) {
                                pageSwitcher.getBookCore().savePosition();
                            }
                            pageSwitcher.getTopPage().getmPageCache().refresh();
                            if (pageSwitcher.getTopPage().isAutoScrolling()) {
                                resizeTopPage();
                            }
                            chapterReady = true;
                        }
                    } else {


                        // No network overrides any earlier code with 1006, so the intro path for
                        // 1008 is only reached while online.
                        if (!NetworkUtils.isNetworkAvailable()) {
                            errorCode = 1006;
                        }
                        if (errorCode == 1008) {


                            loadBookIntro();

                        } else {

                            MonitorLogger.log("ReaderPage", "DIALOG_READ_FAILED3333333");
                            Bundle bundle = new Bundle();
                            bundle.putInt("read_error_type", errorCode);
                            showReaderDialog(500, bundle);
                        }
                    }
                    // Reached on every path that does not throw, including the error-dialog
                    // branch; the finally block still reports a failure whenever bookLoaded is
                    // false.
                    MonitorConfig.getInstance().onReadSuccess();

                } catch (Exception exx) {
                    MonitorLogger.log("onWindowFocusChanged", "error", exx);
                    CrashReporter.report(exx);
                    // Clearing bookLoaded makes the finally block report this as a failed read.
                    bookLoaded = false;
                    errorCode = 1005;
                    Bundle bundle = new Bundle();
                    bundle.putInt("read_error_type", errorCode);

                    MonitorLogger.log("ReaderPage", "DIALOG_READ_FAILED222222");
                    showReaderDialog(500, bundle);
                } finally {
                    if (!bookLoaded)
                        MonitorConfig.getInstance().onReadFailed();
                }
            }
        } else if (!bookParser.isClosed() && keepScreenOn) {
            // State 999 marks a page that must be rebuilt at the current point. keepScreenOn is
            // cleared only after that rebuild, so otherwise the check repeats on the next call.
            if (pageSwitcher.getBookCore().getPageStateManager().getState() == 999) {
                ChapterPoint destoryPoint = pageSwitcher.getBookCore().getCurrentPoint();
                boolean ret = true;
                // In online mode the jump happens only if handleChapterSwitch agrees; local books
                // always jump.
                if (readMode == 1) {
                    ret = this.handleChapterSwitch(destoryPoint, destoryPoint);
                }
                if (ret) {
                    jumpToPoint(destoryPoint, false, false, false);
                    pageSwitcher.getBookCore().savePosition();
                }
                keepScreenOn = false;
            }
        }
    }

    private void resizeTopPage() {
        int width=pageSwitcher.getTopPage().getWidth();
        int height=pageSwitcher.getTopPage().getHeight();
        // Setting the page to its own size forces a relayout. Only local parsers also re-render
        // the left and right pages.
        pageSwitcher.getTopPage().setSize(width,height);
        if (bookParser instanceof LocalBookParser) {
            pageSwitcher.refreshPages(PageIndex.current_left, PageIndex.current_right);
        }
    }

    @Override
    public void onOpenMenu() {
        openMenu();
    }

    /**
     * Returns 0 outside online mode. A nonzero result from the reload pushes state 999 with the
     * previous page index. Direction 4 steps back one chapter, e.g. 5 to 4, and always returns 2.
     */
    @Override
    public int handleOnlineKeyDown(int direction) {
        int resultMode = 0;
        if (readMode == 1) {
            chapterLoadFailed = false;
            switch (direction) {
                case 3: // 向左翻页
                    if (onlineReadManager != null) {
                        final OnlineTag tag1 = onlineReadManager.getOnlineTag();
                        resultMode = reloadOnlineChapter(tag1, -11);
                        if (resultMode != 0) {
                            applyPageAction(999, 0, "", 0, "", "", PageIndex.previous, "", null);
                        }
                    }
                    break;
                case 4: // 网络章节向左翻页
                    final OnlineTag tag = onlineReadManager.getOnlineTag();
                    tag.setForward(false);
                    tag.setCurChapter(tag.getCurChapter() - 1);
                    showOnlinePage(tag, PageIndex.previous);
                    resultMode = 2;
                    break;
                default:
                    break;
            }
        }
        return resultMode;
    }

    /**
     * The boundary check comes first and returns 3, whatever the mode. Only online reading and
     * local books with a running download task act on the direction.
     */
    @Override
    public int handleOnlineKey(int directCode, final boolean isSlip) {
        int resultMode = 0;
        // 是否是在边界上翻页
        if (isChapterBoundary(directCode)) {
            resultMode = 3;
        } else if (readMode == 1) {// 在线阅读
            chapterLoadFailed = false;
            final OnlineTag tag = onlineReadManager.getOnlineTag();
            switch (directCode) {
                case 3: // 向左翻页
                    if (onlineReadManager != null) {
                        if (tag != null) {
                            tag.setAutoLoad(true);
                        }
                        resultMode = reloadOnlineChapter(tag, -10);
                        // A reload result of 0 with tag status 0 opens the end-page
                        // recommendation; a result of 2 counts as a chapter change.
                        if (resultMode == 0 && tag.getStatus() == 0) {

                            showEndPageRecommend(true);
                        } else if (2 == resultMode) {
                            onChapterChanged(isSlip);
                        }
                    }
                    break;
                case 4: // 切换章节
                    if (tag != null) {
                        tag.setAutoLoad(true);
                    }
                    tag.setCurChapter(tag.getCurChapter() + 1);
                    tag.setForward(true);
                    showOnlinePage(tag, PageIndex.next);
                    onChapterChanged(isSlip);
                    resultMode = 2;
                    break;
                case 5:
                    // The recommendation view is requested only when the book is not finished
                    // (finish state other than 1).
                    showEndPageForBook(tag.getFinishState() != 1, false);
                    break;
                default:
                    break;

            }

        } else if (readMode == 0) {

            final DownloadBookTask downloadTask = DownloadTaskManager.getInstance().getTask(book.getBookPath());
            if (directCode == 3 && downloadTask != null) {
                if (currentMark != null && currentMark.getBookId() > 0) {
                    // Only hard-cover books with a positive book id start a download and return 4;
                    // every other case goes to the end page.
                    boolean isHardCoverBook = BookTypeUtils.isHardCover(currentMark.getId());
                    if (isHardCoverBook) {
                        downloadHardCoverBook(currentMark);
                        resultMode = 4;
                    } else {
                        showActiveView(false);
                    }
                } else {
                    showActiveView(false);
                }
            }
        }
        return resultMode;
    }

    /**
     * Called after each online chapter change; the body is empty.
     */
    private void onChapterChanged(final boolean isSlip) {
    }


    private void showEndPage(boolean isSingleChapter, boolean fromKeyDown) {
        showEndPageForBook(isSingleChapter, fromKeyDown);
    }

    // 显示本本书推荐
    private void showEndPageForBook(boolean showRecommendView, boolean isRecommendViewFromView) {
        // Both end-page helpers end in showActiveView(false), so the flip to the end pager is the
        // path taken.
        openEndPage(book.getBookNetId(), book.getBookShortName(), showRecommendView, isRecommendViewFromView);
    }

    // 显示本本书推荐
    private void openEndPage(long bookId, String bookName, boolean showRecommendView, boolean isRecommendViewFromView) {
        showActiveView(false);

    }

    /**
     * Runs at most once per autoTurn set: the flag is cleared before the open-book check, so an
     * unopened book still uses it up. Local books count as finished; online books count as
     * finished only when the tag's finish state is 1, and a missing tag means not finished.
     * Exceptions are swallowed.
     */
    private void showActiveView(boolean isSingleChapter) {
        DebugLog.log("showactiveview", "isSingleChapter " + isSingleChapter);
        if (!autoTurn) {
            return;
        }
        autoTurn = false;
        try {
            if (pageSwitcher == null || !pageSwitcher.getBookCore().isOpened()) {
                return;
            }
            boolean finish = true;
            OnlineTag tag = null;
            if (readMode == 1 && onlineReadManager != null) {
                tag = onlineReadManager.getOnlineTag();
                if (tag != null) {
                    finish = tag.getFinishState() == 1;
                } else {
                    finish = false;
                }
            }

            Intent start = new Intent(this, NativeBookStoreEndPageActivity.class);
            Bundle bundle = new Bundle();
            // The single-chapter case starts the chapter end-page activity with request code 1002.
            // Otherwise the end pager is flipped into view in this activity.
            if (isSingleChapter) {
                bundle.putString("KEY_JUMP_PAGENAME", "bookclubchapter");
                bundle.putString("LOCAL_STORE_IN_TITLE", book.getBookShortName());
                bundle.putString("PARA_TYPE_BOOK_TITLE", book.getBookShortName());
                bundle.putLong("URL_BUILD_PERE_BOOK_ID", book.getBookNetId());
                if (readMode == 1 && tag != null) {
                    int chapterid = onlineReadManager.getOnlineTag().getCurChapter();
                    bundle.putInt("URL_BUILD_PERE_CHAPTER_ID", chapterid);
                }
                bundle.putBoolean("LOCAL_STORE_KEY_IS_FINISH", finish);// 本本书完结状态
                bundle.putInt("function_type", 0);
                start.putExtras(bundle);
                startActivityForResult(start, 1002);
            } else {

                endPager.setFinished(finish);

                flipContainer.flip();
                MonitorReporter.reportEndPage(book.getBookNetId(),
                        finish);
            }

        } catch (Exception r) {
        }
    }

    private void onResumeHook() {
    }

    private void onPauseHook() {
    }

    /**
     * Every activity start from here sets fromWidget, including the contents page opened by
     * openBookContents.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        fromWidget = true;
    }

    /**
     * Sensor mode is switched off and saved first, so the chosen orientation is not overridden by
     * the sensor. The page is redrawn only once the layout is ready.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        ((AppConfig.AppConfigHolder) null).sensorMode = false;
        menuPanel.hide();
        ((AppConfig.AppConfigHolder) null).saveSensorMode(getApplicationContext(), ((AppConfig.AppConfigHolder) null).sensorMode);
        ReaderUtils.updateStatusBar(ReaderPageActivity.this, true);
        ReaderUtils.updateNavigationBar(this);
        applyThemeToPanels();
        if (pageSwitcher != null && pageSwitcher.getmPageContext() != null) {
            pageSwitcher.getmPageContext().resetLayout();
        }
        this.pageSwitcher.updateOrientation(orientation);
        ((AppConfig.AppConfigHolder) null).saveScreenDirection(getHostActivity().getApplicationContext(), orientation);

        if (pageSwitcher.getmPageContext().isLayoutReady()) {
            pageSwitcher.refresh();
            pageSwitcher.getTopPage().invalidate();
        }

    }

    private void setOrientation(int orientation) {
        ((AppConfig.AppConfigHolder) null).orientation = orientation;
        setRequestedOrientation(orientation);
    }

    private void onSaveHook() {
    }

    private boolean hasBookParser() {
        return bookParser != null;
    }

    /**
     * Only dialogs actually showing are dismissed, so this is safe to call when they were never
     * created.
     */
    private void hideDialogs() {
        if (firstPopup != null && firstPopup.isShowing()) {
            firstPopup.dismiss();
        }
        if (bookmarkView != null && bookmarkView.getVisibility() == View.VISIBLE) {
            bookmarkView.hide();
        }
    }

    /**
     * Visible dialogs are hidden and their references dropped so they are rebuilt for the new
     * configuration. A relayout failure becomes read error 1009.
     */
    @Override
    public void onConfigurationChanged(final Configuration config) {
        hideDialogs();
        try {
            bookmarkView = null;
            firstPopup = null;
            pageSwitcher.relayout(true);

        } catch (final Exception e) {
            MonitorLogger.log("onConfigurationChanged", "error", e);
            bookLoaded = false;
            errorCode = 1009;
            Bundle bundle = new Bundle();
            bundle.putInt("read_error_type", errorCode);
            showReaderDialog(500, bundle);
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // In locked landscape outside split screen the navigation bar height is added, e.g. 1920 +
        // 126 = 2046 px.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && ((AppConfig.AppConfigHolder) null).isOrientationLocked(getApplicationContext()) && !((AppConfig.AppConfigHolder) null).isSplitScreen(getApplicationContext())) {
            screenWidth += ReaderUtils.getNavigationBarHeight(ReaderPageActivity.this);
        }
        flipContainer.setRightSize(screenWidth);
        // The double post runs the end-pager layout only after both the decor view and the reader
        // view have processed their queues under the new configuration.
        getWindow().getDecorView().post(new Runnable() {

            @Override
            public void run() {
                getReaderView().post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            endPager.updateLayout(config);
                        } catch (Exception e) {
                            DebugLog.log(ReaderPageActivity.class.getSimpleName(), e.getMessage());
                        }
                    }
                });
            }
        });
        // Any container state other than 101 is flipped back, and the superclass is called last.
        if (flipContainer.getCurrentState() != 101) {
            flipContainer.flip();
        }
        super.onConfigurationChanged(config);
    }


    /**
     * Built lazily on first use and reused after that; the listeners below are attached once.
     */
    public FontPanel getSettingDialog() {
        if (fontPanel == null) {
            fontPanel =
                    new FontPanel(this, onlineReadManager, onlineChapterLoader);
            fontPanel.setDismissListener(new PanelDismissListener() {
                @Override
                public PageState getState() {
                    return fontPanel.getState();
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    boolean orientation = ((AppConfig.AppConfigHolder) null).isOrientationLocked(ReaderPageActivity.this.getApplicationContext());
                    boolean spiltScreen = ((AppConfig.AppConfigHolder) null).isSplitScreen(ReaderPageActivity.this.getApplicationContext());
                    if (orientation && spiltScreen) {
                        // With a locked orientation in split screen the orientation is reapplied
                        // after 500 ms; without split screen it is applied at once.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                int screenDirection = ((AppConfig.AppConfigHolder) null).getScreenDirection(ReaderPageActivity.this.getApplicationContext());
                                pageSwitcher.updateOrientation(screenDirection);
                            }
                        }, 500);
                    } else if (orientation && !spiltScreen) {
                        int screenDirection = ((AppConfig.AppConfigHolder) null).getScreenDirection(ReaderPageActivity.this.getApplicationContext());
                        pageSwitcher.updateOrientation(screenDirection);
                    }
                    // Only a changed brightness mode sets page command 102 and reapplies the view
                    // mode.
                    int mode = ((AppConfig.AppConfigHolder) null).getBrightnessMode(ReaderPageActivity.this.getApplicationContext());
                    if (mode != brightnessMode) {
                        brightnessMode = mode;
                        if (book != null) {
                            book.mTurePageCmd = 102;
                        }
                        pageSwitcher.setViewMode(((AppConfig.AppConfigHolder) null).getViewMode(ReaderPageActivity.this.getApplicationContext()));
                    }
                }
            });
            fontPanel.setFontSizeListener(new FontPanel.FontSizeListener() {
                @Override
                public void onFontSizeChanged(int fontSize) {
                    // The new font size is passed to the handler as message 1216 with the size in
                    // arg1.
                    Message msg = new Message();
                    msg.what = 1216;

                    msg.arg1 = fontSize;
                    handler.sendMessage(msg);
                }

            });

        }
        return fontPanel;
    }

    @Override
    public void onIdentifyError(int code) {
        MonitorLogger.log("ReadPage", "onIdentifyError code:" + code);

        // The progress dialog is dismissed on the handler thread; a failing dismiss is ignored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        });

        Message msg = handler.obtainMessage();

        // Identify codes map to messages: -3 to 1123, -2 to 1122, -1 to 1121, 2 to 1124, 3 to
        // 1120. Any other code still sends a message with what left at 0.
        switch (code) {
            case -3:
                msg.what = 1123;
                break;
            case -2:
                msg.what = 1122;
                break;
            case -1:
                msg.what = 1121;
                break;
            case 2:
                msg.what = 1124;
                break;
            case 3:
                msg.what = 1120;
                break;
            default:
                break;
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onBookReady() {

        this.pageSwitcher.getBookCore().openMark(currentMark);


    }

    @Override
    public void reload() {

    }


    @Override
    public void setDestUrl(String url) {
    }

    private void openBookContents() {
        // 已经加入到书架了，则直接跳转到目录
        String bookLocalId = book.getBookLocalId();

        if (bookLocalId != null) {
            Intent intent = new Intent();
            intent.setClass(ReaderPageActivity.this, WebBrowserForContents.class);
            // A local id that is not numeric makes Long.parseLong throw NumberFormatException.
            intent.putExtra("com.qq.reader.WebContent", ContentUrlBuilder.buildContentsUrl(ReaderPageActivity.this, Long.parseLong(bookLocalId)));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ReaderPageActivity.this.startActivity(intent);
        }
        // The reader always closes, even when there is no local id and nothing was opened.
        finish();
    }

    @Override
    public void onSearchResult(SearchResult result) {
        long offset = result.getOffset();
        ChapterItem item;
        // Both branches build the same item; only the online flag differs.
        if (readMode == 1) {
            item =
                    new ChapterItem(result.getTitle(), result.getText(), book.getBookNetId(), result.getChapterId(), result.getTitle(), result.getChapterId(),
                            result.getText(), result.getLength());
            item.setOnline(readMode == 1);
        } else {
            item =
                    new ChapterItem(result.getTitle(), result.getText(), book.getBookNetId(), result.getChapterId(), result.getTitle(), result.getChapterId(),
                            result.getText(), result.getLength());
            item.setOnline(readMode == 1);
        }
        // The search list holds only the latest hit after this.
        if (IBook.mSearchList.size() > 0)
            IBook.mSearchList.clear();
        IBook.mSearchList.add(item);
        if (menuController != null) {
            menuController.dismiss();
        }

        pageSwitcher.refresh();
        pageSwitcher.getTopPage().invalidate();
        ChapterPoint pt;
        // Local books jump to an absolute offset and set page command 101; online books jump to an
        // offset inside the hit's chapter.
        if (readMode == 0) {
            pt = new ChapterPoint();
            pt.setOffset(offset);
            if (book != null) {
                book.mTurePageCmd = 101;
            }

            jumpToPoint(pt, false, true, false);

        } else {

            pt = new ChapterPoint();
            pt.setChapterOffset(result.getChapterId(), offset);
            pt.setOnline(true);
            jumpToPoint(pt, false, true, false);

        }

        // Auto-scroll is stopped after the jump so it does not move away from the hit.
        if (pageSwitcher.getTopPage().isAutoScrolling()) {
            pageSwitcher.getTopPage().stopAutoScroll();
        }

    }

    /**
     * Returns true when the activity has been told to finish because no book is open.
     */
    public boolean checkFinish() {
        if (bookParser == null || !pageSwitcher.getBookCore().isOpened()) {

            finish();
            return true;

        }
        return false;
    }

    private String getNeedLoginText() {
        return getResources().getString(com.qq.reader.lite.tgxcj.R.string.paypage_needlogin);
    }

    public void updateFooterType() {
        // Footer type is 1 while auto-scrolling and in read mode 2, and 2 otherwise.
        int type = 1;
        if (!pageSwitcher.getTopPage().isAutoScrolling()) {
            if (readMode == 0) {
                type = 2;
            } else if (readMode == 1) {
                type = 2;
            }
        }
        pageFooter.setType(type);
    }

    /**
     * 应用pageswitcher运行结果到bookcore中
     */
    private void applyPageAction(final int nextindex, final int curStatus, final String str, final int editStatus, final String key, final String chapterName, final PageIndex jumpindex, final String pageText, final ReadOnline.ReadOnlineResult ronlr) {
        // Every state code first stores chapter name, key and online result. Only 999 notifies
        // listeners here; the others just set the state.
        PageStateManager pageListener = pageSwitcher.getBookCore().getPageStateManager();
        pageListener.getPageInfo().setChapterName(chapterName);
        pageListener.getPageInfo().setKey(key);
        pageListener.getPageInfo().setReadOnlineResult(ronlr);
        boolean isfinished = true;
        switch (nextindex) {
            case 999:
                pageListener.setState(nextindex);
                pageListener.notifyChanged();
                break;
            case 1000:
            case 1001:
                // Edit status 10000 sets only the jump index and optional page text. Otherwise a
                // chapter index of 0 is not stored, and a missing text falls back to the chapter
                // name or a numbered title, e.g. 12 gives "第12章".
                if (editStatus == 10000) {
                    pageListener.getPageInfo().setJumpIndex(jumpindex);
                    if (pageText != null && pageText.length() > 0)
                        pageListener.getPageInfo().setPageText(pageText);
                } else {
                    OnlineChapter chapter = (OnlineChapter) book.getMulitFile().getChapterInfo(curStatus);
                    pageListener.getPageInfo().setJumpIndex(jumpindex);
                    if (curStatus != 0)
                        pageListener.getPageInfo().setChapterIndex(curStatus);
                    if (pageText != null && pageText.length() > 0)
                        pageListener.getPageInfo().setPageText(pageText);
                    else {
                        if (chapter != null)
                            pageListener.getPageInfo().setPageText(chapter.getChapterName());
                        else
                            pageListener.getPageInfo().setPageText("第" + curStatus + "章");
                    }
                }
                pageListener.setState(nextindex);
                break;
            case 1003:
            case 1009:
                pageListener.getPageInfo().setMessage(str);
                pageListener.getPageInfo().setEditStatus(editStatus);
                if (pageText != null && pageText.length() > 0)
                    pageListener.getPageInfo().setPageText(pageText);
                pageListener.setState(nextindex);
                break;
            case 1004:
                if (readMode == 1 && onlineReadManager != null) {
                    OnlineTag tag = onlineReadManager.getOnlineTag();
                    if (tag != null) {
                        isfinished = (tag.getFinishState() == 1);
                    } else {
                        isfinished = false;
                    }
                }
                MonitorReporter.reportEndPage(book.getBookNetId(),
                        isfinished);
                // 1004 resets the page info before filling it, so no earlier message or key is
                // kept.
                pageListener.reset();
                pageListener.getPageInfo().setJumpIndex(jumpindex);
                pageListener.getPageInfo().setChapterIndex(curStatus);
                pageListener.getPageInfo().setPageText(pageText);
                pageListener.setState(nextindex);
                break;
            case 1005:
                pageListener.getPageInfo().setJumpIndex(jumpindex);
                pageListener.setState(nextindex);
                break;
            case 1006:
                pageListener.getPageInfo().setJumpIndex(jumpindex);
                pageListener.setState(nextindex);
                break;
            default:
                break;
        }
    }

    /**
     * 是否章节切换点
     */
    private boolean isChapterBoundary(int direction) {
        // True only online, for directions 3, 4 and 5, once the current chapter reaches the total,
        // e.g. 120 of 120.
        if (readMode == 1) {
            switch (direction) {
                case 3:
                case 4:
                case 5:
                    final OnlineTag tag = onlineReadManager.getOnlineTag();
                    if (tag.getCurChapter() >= tag.getTotalChapters()) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        return false;
    }


    public void onBuyResult(final BuyResult result) {

        if (onlineReadManager != null) {
            if (onlineChapterLoader != null) {
                // While load state is 2 and the load has not succeeded, the buy result is dropped
                // without saving the tag.
                boolean isMenuShowing = onlineChapterLoader.getLoadState() == 2;
                boolean isAddSuccess = onlineChapterLoader != null && onlineChapterLoader.getLoadResult()
                        .isSucceeded();
                if (isMenuShowing && !isAddSuccess) {
                    return;
                }
            }

            // The buy type is saved before the whole-book download starts.
            final OnlineTag tag = onlineReadManager.getOnlineTag();
            tag.setBuyType(result.getBuyType());
            BookDbHandler.getInstance().saveOnlineTag(tag);
            downloadWholeBook(tag);
        } else {
            if (readMode == 0) {
                downloadHardCoverBook(currentMark);
            } else if (readMode == 2) {
                // readMode becomes 0 at once. The database update runs on the task runner, and
                // loadBook(true) is posted to the handler only after that update.
                readMode = 0;
                ReaderDBTask dbTask = new ReaderDBTask() {
                    @Override
                    public void run() {
                        super.run();
                        BookDataHandler.getInstance().updateReadType("" + book.getBookNetId(), 0);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadBook(true);
                            }
                        });
                    }
                };
                ReaderTaskRunner.getInstance().addTask(dbTask);
            }
        }
    }

    /**
     * Runs on the timer thread, so the first ad is handed to the handler as message 1208. Each
     * shown ad schedules a dismiss 15 s later on the second timer.
     */
    private class AdvFetchTask extends TimerTask {
        @Override
        public void run() {
            List<AdvItem> advs = AdvManager.getInstance(getApplicationContext())
                .getAdvList("100101");
            if (advs != null && advs.size() > 0) {
                AdvItem item = advs.get(0);
                if (item != null) {
                    item.setState(0);
                    AdvManager.getInstance(getApplicationContext()).update(item);
                    final Message msg = handler.obtainMessage();
                    msg.obj = item;
                    msg.what = 1208;
                    handler.sendMessage(msg);
                    advTimer2.schedule(new AdDismissTask(), 15000);
                }
            }
        }
    }

    /**
     * Sends message 1209 to the handler so the ad is removed on the handler thread.
     */
    private class AdDismissTask extends TimerTask {
        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            msg.what = 1209;
            handler.sendMessage(msg);
        }
    }

    private class PageFlags {
        boolean hasNextFile;
        boolean enabledFlag;
    }
}
