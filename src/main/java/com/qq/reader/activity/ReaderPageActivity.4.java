package com.qq.reader.activity;

import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.db.handle.RemarkDao;
import com.qq.reader.common.drm.callback.DrmListener;
import com.qq.reader.common.monitor.ErrorLogger;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderIOTask;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.callback.BuyListener;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.bookchapter.buyinfo.BuyInfoProvider;
import com.qq.reader.module.readpage.InputCallback;
import com.qq.reader.module.readpage.PageCache;
import com.qq.reader.module.readpage.PageListener;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.module.readpage.ReaderTextPageView;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.helper.EngineHelper;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.BookTxt;
import com.qq.reader.readengine.model.BookUmd;
import com.qq.reader.readengine.model.ChapterItem;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.FontPanel;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderMenuView;
import com.qq.reader.view.ReaderOverlayView;
import com.qq.reader.view.ReaderToast;
import com.qq.reader.view.ToolbarView;
import com.qq.reader.view.animation.AnimationProvider;
import com.qq.reader.view.popup.callback.ActionPopupListener;
import com.qq.reader.view.web.WebViewListener;

import format.epub.common.book.BookEPub;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity implements
        ServiceConnection, 
        SensorEventListener,
        DrmListener,
        BuyListener,
        DownloadListener,
        ReaderPageSwither.PageSwitchListener,
        PageListener.Callback, 
        ActionPopupListener,
        PopupWindowHost.MenuListener, 
        WebViewListener,
        BrightnessPanel.SettingsListener {

    private BuyInfoProvider chapterLoader;
    /**
     * Declared volatile so a new parser reference is seen by every thread that reads it.
     */
    private volatile BookParser bookParser;
    private IBook book;
    private FontPanel fontPanel;
    private BrightnessPanel menuPanel;
    private ReaderMenuView bottomView;
    private ReaderOverlayView adView2;
    private ToolbarView noteDialog;
    private FlipContainerLayout flipContainer;
    public final int initialValue;
    public final int reservedValue;
    public final int fixedValue;
    public boolean readyState;
    public ReaderPageSwither pageSwitcher;
    private boolean chapterReady;
    private boolean activeState;
    private boolean pendingState;
    private Mark currentMark;
    private int bookType;
    private int readMode;
    private BookDownloadManager downloadManager;
    private Mark[] chapterMarks;

    // Shows the first pending advertisement and schedules its removal.
    private class AdvShowTask extends TimerTask {
        @Override
        public void run() {
            // Only the first advert in the list is shown. A null or empty list schedules nothing.
            List<AdvItem> list = AdvManager.getInstance(getApplicationContext()).getAdvList("100101");
            if (list != null && list.size() > 0) {
                AdvItem adv = list.get(0);
                if (adv != null) {
                    // The state change is saved before the show message is sent. The hide task
                    // then runs 15000 ms later.
                    adv.setState(0);
                    AdvManager.getInstance(getApplicationContext()).updateAdv(adv);
                    Message message = handler.obtainMessage();
                    message.obj = adv;
                    message.what = 1208;
                    handler.sendMessage(message);
                    advTimer.schedule(new AdvHideTask(), 15000L);
                }
            }
        }
    }

    private class AdvHideTask extends TimerTask {
        @Override
        public void run() {
            Message message = handler.obtainMessage();
            message.what = 1209;
            handler.sendMessage(message);
        }
    }

    private class PageFlags {
        boolean enabledFlag, hasNextFile;
    }

    /**
     * Copies remarks whose start and end keys are still unset ("0" or empty) into the remark table
     * and returns how many inserts succeeded. A null list returns 0. Only remarks of this book's
     * type are used. An exception on one item skips that item and leaves the rest of the loop
     * running.
     */
    private int updateRemarkRecords(List<ChapterItem> remarksList) {
        // Local fallback id taken from the path hash. For example, a hash of -123 gives an id of
        // 123. It is used only when the book has no net id.
        int bok_id = Math.abs(this.book.getBookPath().hashCode());
        int aSaveRemarkCount = 0;
        if (remarksList == null) {
            return aSaveRemarkCount;
        }
        for (ChapterItem it : remarksList) {
            try {
                if (it.getBookType() != this.bookType) {
                    continue;
                }
                if (it.getStartKey().equals("0") || it.getStartKey().length() <= 0) {
                    if (it.getEndKey().equals("0") || it.getEndKey().length() <= 0) {
                        // In read mode 0 the keys become page offsets computed from chapter and
                        // offset. In any other mode the raw chapter offsets are stored as keys
                        // under the net id.
                        if (this.readMode == 0) {
                            long start = getPageOffset(it.getStartChapter(), (int) it.getStartOffset());
                            long end = getPageOffset(it.getEndChapter(), (int) it.getEndOffset());
                            
                            long bok_id2 = 0;
                            if (this.book.getBookNetId() != 0) {
                                bok_id2 = this.book.getBookNetId();
                            } else {
                                bok_id2 = bok_id;
                            }
                            
                            it.setStartKey("" + start);
                            it.setEndKey("" + end);
                            it.setBookId(bok_id2);
                            // The count adds whatever insert returns, so a failed insert adds
                            // nothing.
                            aSaveRemarkCount += RemarkDao.getInstance().insert(bok_id2, it.getStartChapter(), it.getStartOffset(), it.getEndChapter(), it.getEndOffset(), start + "", end + "",
                                    it.getRemarkText());
                        } else {
                            it.setStartKey("" + it.getStartOffset());
                            it.setEndKey("" + it.getEndOffset());
                            it.setBookId(this.book.getBookNetId());
                            aSaveRemarkCount += RemarkDao.getInstance().insert(this.book.getBookNetId(), it.getStartChapter(), it.getStartOffset(), it.getEndChapter(), it.getEndOffset(), it.getStartOffset() + "",
                                    it.getEndOffset() + "", it.getRemarkText());
                        }
                    }
                }
            } catch (Exception e) {
                
            }
        }
        return aSaveRemarkCount;
    }

    /**
     * Does the reverse of updateRemarkRecords. Remarks that have keys but an all-zero chapter
     * position get their chapter and offset rebuilt from the keys. Runs only in read mode 0 and
     * only once chapter marks are loaded.
     */
    private int saveLocalRemarks() {
        int bok_id = Math.abs(this.book.getBookPath().hashCode());
        int aSaveRemarkCount = 0;
        if (this.readMode == 0 && this.chapterMarks != null) {
            for (Iterator<ChapterItem> it = IBook.mRemarksList.iterator(); it.hasNext();) {
                ChapterItem item = it.next();
                try {
                    // A remark qualifies only when all four position fields are zero and both keys
                    // are non-empty. A key that is not numeric makes parseLong throw, which skips
                    // that item.
                    if (item.getStartChapter() == 0 && item.getStartOffset() == 0l && item.getEndChapter() == 0 && item.getEndOffset() == 0l && item.getStartKey().length() > 0
                            && item.getEndKey().length() > 0) {
                        
                        int[] rangeStart = getPageRange(Long.parseLong(item.getStartKey()), false);
                        int[] rangeEnd = getPageRange(Long.parseLong(item.getEndKey()), false);
                        
                        long bok_id2 = 0;
                        if (this.book.getBookNetId() != 0) {
                            bok_id2 = this.book.getBookNetId();
                        } else {
                            bok_id2 = bok_id;
                        }
                        
                        int m1 = rangeStart[0];
                        long m2 = rangeStart[1];
                        int m3 = rangeEnd[0];
                        long m4 = rangeEnd[1];
                        String title = null;
                        // Chapter numbers start at 1, so chapter 3 reads its title from
                        // chapterMarks[2]. Outside the array the title stays null.
                        if (m1 - 1 >= 0 && m1 - 1 < this.chapterMarks.length) {
                            title = this.chapterMarks[m1 - 1].getDescriptionStr();
                        }
                        item.setRemarkText(title);
                        item.setBookId(bok_id2);
                        item.setStartChapter(m1);
                        item.setStartOffset(m2);
                        item.setEndChapter(m3);
                        item.setEndOffset(m4);
                        aSaveRemarkCount += RemarkDao.getInstance().insert(bok_id2, m1, m2, m3, m4, item.getStartKey(), item.getEndKey(), item.getRemarkText());
                    }
                } catch (Exception e) {
                    
                }
            }
        }
        return aSaveRemarkCount;
    }

    /**
     * For a download mark, the task state decides whether the book opens now or a download or
     * re-download runs first. Chapter info is loaded at the end either way.
     */
    private void openBook() {
        this.chapterReady = true;
        boolean bDoOpenBook = true;
        if (this.currentMark != null && this.currentMark instanceof DownloadMark) {
            DownloadBookTask task = this.downloadManager.findTask(this.currentMark.getBookId());
            // A download mark with no matching task never opens the book.
            if (task != null) {
                switch (task.getState()) {
                    case DeactivePrepared:
                    case DeactiveStarted:
                        task.setIsOnlyDownLoadIcon(false);
                        this.downloadManager.reDownload(task);
                        bDoOpenBook = false;
                        applyPageAction(1001, -1, "", 10000, getString(R.string.paypage_reget), "", PageIndex.current, "", null);
                        break;
                    case Prepared:
                    case Started:
                        bDoOpenBook = false;
                        applyPageAction(1000, -1, "", 10000, getResources().getString(R.string.downloading_epub), "", PageIndex.current, currentMark.getBookShortName(), null);
                        break;
                    case Failed:
                    case Paused:
                        task.setIsOnlyDownLoadIcon(false);
                        bDoOpenBook = false;
                        applyPageAction(1000, -1, "", 10000, getResources().getString(R.string.downloading_epub), "", PageIndex.current, currentMark.getBookShortName(), null);
                        this.downloadManager.resume(task);
                        break;
                    // Only an installing or installed task whose file exists falls through to
                    // opening. A missing file restarts the download instead.
                    case InstallCompleted:
                    case Installing:
                        File file = new File(task.getFilePath());
                        if (!file.exists()) {
                            task.setIsOnlyDownLoadIcon(false);
                            bDoOpenBook = false;
                            applyPageAction(1000, -1, "", 10000, getResources().getString(R.string.downloading_epub), "", PageIndex.current, currentMark.getBookShortName(), null);
                            this.downloadManager.restart(task);
                        }
                        break;
                    default:
                        bDoOpenBook = false;
                        break;
                }
            } else {
                bDoOpenBook = false;
            }
        }
        if (bDoOpenBook) {
            // The parser is attached only when the core has no input yet, so an existing input is
            // kept.
            if (this.pageSwitcher.getBookCore().getInput() == null) {
                this.pageSwitcher.setInput(this.bookParser);
            }
            // Without a mark the book opens through a new LocalMark built from the book's own
            // name, path and length.
            if (this.currentMark == null) {
                this.currentMark = new LocalMark(this.book.getBookName(), this.book.getBookPath(), this.book.getLength(), 1, false);
            }
            applyPageAction(1000, -1, "", 10000, getResources().getString(R.string.paypage_loading), "", PageIndex.current, currentMark.getBookShortName(), null);
            // 打开图书
            ReaderTaskRunner.getInstance().submit(new ReaderIOTask() {
                
                @Override
                public void run() {
                    ReaderPageActivity.this.pageSwitcher.getBookCore().loadMark(ReaderPageActivity.this.currentMark);
                }
            });
        }
        this.loadChapterInfo();
    }

    // 加载章节信息
    private void loadChapterInfo() {
        // Returns without a mark. That leaves chapterLoader unset, and the callback below has no
        // loader to read from.
        if (currentMark == null || TextUtils.isEmpty(String.valueOf(currentMark.getBookId()))) {
            return;
        }
        OnlineTag tag = new OnlineTag(String.valueOf(currentMark.getBookId()), "", 0L);
        // The loader is created once and reused. Its handler and callback are replaced on every
        // call.
        if (null == this.chapterLoader) {
            this.chapterLoader = new BuyInfoProvider(getApplicationContext(), tag);
        }
        this.chapterLoader.setHandler(handler);
        this.chapterLoader.setCallback(new ConnectionCallback() {
            @Override
            public void onConnectionError(ReaderProtocolTask task, Exception exp) {
            }

            @Override
            public void onConnectionRecieveData(ReaderProtocolTask task, String cacheKey, long cacheSize) {
                // Both the loader and its buy info can be null when data arrives. Either case ends
                // the callback before the mark is touched.
                if (null == ReaderPageActivity.this.chapterLoader || null == ReaderPageActivity.this.chapterLoader.getBuyInfo())
                    return;
                currentMark.setLimitFreeEndTime(ReaderPageActivity.this.chapterLoader.getBuyInfo().getLimitFreeEndTime());
                if (ReaderPageActivity.this.chapterLoader.getBuyInfo().isLimitFree()) {
                    // The toast is posted with runOnUiThread so it shows on the UI thread
                    // whichever thread delivers the data.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String aLimitFreeTip = getResources().getString(R.string.price_info_limitfree) + "，" + ReaderUtils.formatPrice(ReaderPageActivity.this.chapterLoader.getBuyInfo().getLimitFreeEndTime());
                            ReaderToast.makeText(ReaderPageActivity.this, aLimitFreeTip, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void openFileFromBundle(Bundle bundle) {
        // Opening from a bundle always switches to read mode 0.
        this.readMode = 0;
        String filePath = bundle.getString("filepath");
        String name = bundle.getString("filename");
        String author = bundle.getString("fileauthor");
        // Missing extras get defaults: "匿名" for the author, -1 for encode and 2 for encrypt.
        author = (author == null ? "匿名" : author);
        int encode = bundle.getInt("fileencode", -1);
        int encrypt = bundle.getInt("fileencrypt", 2);
        String bookId = bundle.getString("fileid");
        openBookFile(filePath, name, author, encode, encrypt, bookId);
    }

    protected BrightnessPanel getMenuPanel() {
        if (menuPanel == null) {
            menuPanel = new BrightnessPanel(this);
            menuPanel.setSettingsListener(this);
            // Showing the panel opens the overlay menu and dismisses this panel right away, so the
            // two are never visible together.
            menuPanel.setPanelCallback(new BrightnessPanel.PanelCallback() {
                
                @Override
                public void onPanelShown() {
                    getPopupMenu().show();
                    menuPanel.dismiss();
                    
                    EventLogger.log("event_B13", null, ReaderPageActivity.this);
                }
                
            });
        }
        return menuPanel;
    }

    protected void applyReadConfig() {
        Context context = getApplicationContext();
        AppConfig.AppConfigHolder.themeMode = AppConfig.AppConfigHolder.loadThemeMode(context);
        
        // Get line spacing
        int aLineSpacing = AppConfig.AppConfigHolder.loadLineSpacing(context);
        this.pageSwitcher.setLineSpacing(aLineSpacing);
        
        // Get text size
        float aTextSize = AppConfig.AppConfigHolder.loadTextSize(context);
        this.pageSwitcher.setTextSize(aTextSize);
        
        AppConfig.AppConfigHolder.pageStyle = AppConfig.AppConfigHolder.loadPageStyle(context);
        AppConfig.AppConfigHolder.pageMargin = AppConfig.AppConfigHolder.loadPageMargin(context);
        AppConfig.AppConfigHolder.pageSpacing = AppConfig.AppConfigHolder.loadPageSpacing(context);
        // The engine is reset after all the settings are loaded, so it picks up the new values.
        EngineHelper.reset();
    }

    private ReaderOverlayView getPopupMenu() {
        if (adView2 == null) {
            adView2 = new ReaderOverlayView(this, pageSwitcher);
        }
        return adView2;
    }
    
    public void showInputDialog(final String key, String text, final InputCallback callback) {
        // Each call builds a new dialog and replaces the previous reference.
        noteDialog = new ToolbarView(this);
        noteDialog.setDefaultText(text);
        noteDialog.setInputListener(new ToolbarView.InputListener() {
            @Override
            public void onInputConfirmed(String remark) {
                callback.onSubmit(key, remark);
            }
            
            @Override
            public void onInputCancelled() {
                // Cancelling clears the current text selection so it does not stay highlighted.
                ReaderTextPageView.clearSelection();
            }
        });
        noteDialog.show();
    }
    
    public void showInputDialogSimple(String text, final InputCallback callback) {
        noteDialog = new ToolbarView(this);
        noteDialog.setDefaultText(text);
        noteDialog.setInputListener(new ToolbarView.InputListener() {
            @Override
            public void onInputConfirmed(String remark) {
                callback.onSubmit(remark);
            }
            
            @Override
            public void onInputCancelled() {
                // ignore
            }
        });
        noteDialog.show();
    }

    @Override
    public boolean onSearchRequested() {
        handleMenuAction(1);
        return true;
    }

    private ReaderMenuView getProgressSeekBar() {
        if (bottomView == null) {
            bottomView = new ReaderMenuView(this, R.string.jump_text_local_percent, this.readMode);
            bottomView.setProgressListener(new ReaderMenuView.ProgressListener() {
                @Override
                public void onProgressChanged(double progress) {
                    // The layout reset is posted to the handler instead of running inline. It is
                    // skipped when the container is in state 101.
                    if (flipContainer.getCurrentState() != 101) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                flipContainer.resetLayout();
                            }
                        });
                    }
                    long oldOffset = pageSwitcher.getBookCore().getTotalLength();
                    // Target offset is total length times progress. For example, 200000 × 0.25
                    // gives 50000.
                    long offset = (long) (oldOffset * progress);
                    ChapterPoint point = pageSwitcher.getBookCore().getPointAt(progress);
                    ChapterPoint oldPoint = pageSwitcher.getBookCore().getCurrentPoint();
                    AnimationProvider provider = pageSwitcher.getTopPage().getAnimationProvider();
                    // Nothing moves when the chosen point equals the current one.
                    if (!oldPoint.equals(point)) {
                        // The direct path runs only when page spacing is 0 and page animation is
                        // on. Every other case goes through jumpToPoint.
                        if (AppConfig.AppConfigHolder.loadPageSpacing(getApplicationContext()) == 0 && AppConfig.AppConfigHolder.isPageAnimationEnabled(getApplicationContext())) {
                            try {
                                pageSwitcher.getBookCore().gotoPoint(point, true, false, false);
                                pageSwitcher.resetPages();
                                // A jump to the very end gets an extra refresh.
                                if (offset >= oldOffset && point.getOffset() == offset) {
                                    pageSwitcher.getBookCore().refresh();
                                }
                                // After a jump the cached pages no longer match. Left pages are
                                // always invalidated; right pages are invalidated in page modes 0
                                // and 1 and released in every other mode.
                                PageCache mPageCache = pageSwitcher.getTopPage().getmPageCache();
                                mPageCache.reset();
                                mPageCache.invalidatePage(PageIndex.previous_left);
                                mPageCache.invalidatePage(PageIndex.current_left);
                                mPageCache.invalidatePage(PageIndex.next_left);
                                switch(pageSwitcher.getBookCore().getPageMode()) {
                                    case 0:
                                    case 1:
                                        mPageCache.invalidatePage(PageIndex.previous_right);
                                        mPageCache.invalidatePage(PageIndex.current_right);
                                        mPageCache.invalidatePage(PageIndex.next_right);
                                        break;
                                    default:
                                        mPageCache.releasePage(PageIndex.previous_right);
                                        mPageCache.releasePage(PageIndex.current_right);
                                        mPageCache.releasePage(PageIndex.next_right);
                                        break;
                                }
                                pageSwitcher.getBookCore().refresh();
                                
                            } catch (Exception e) {
                                ErrorLogger.log("ReaderPage onTurnSeekBar", "exp : " + e.getMessage());
                            }
                        } else {
                            boolean switchResult = true;
                            // In read mode 1 a chapter switch must succeed first. A false result
                            // skips the jump.
                            if (readMode == 1) {
                                switchResult = handleChapterSwitch(oldPoint, point);
                            }
                            if (switchResult) {
                                if (book != null) {
                                    book.mTurePageCmd = 101;
                                }
                                jumpToPoint(point, false, true, false);
                                // When the jump lands where the reader already was, progress of 1
                                // or more refreshes in place. Otherwise, unless this is the last
                                // page, it jumps to an offset equal to the total length.
                                if (isSamePosition(oldPoint, point)) {
                                    if (progress >= 1 && point.getOffset() == offset) {
                                        pageSwitcher.getBookCore().refresh();
                                        pageSwitcher.refreshPages();
                                    } else {
                                        if (!pageSwitcher.getBookCore().isLastPage()) {
                                            ChapterPoint temPoint = new ChapterPoint();
                                            temPoint.setOffset(oldOffset);
                                            jumpToPoint(temPoint, false, true, false);
                                            pageSwitcher.getBookCore().refresh();
                                            pageSwitcher.refreshPages();
                                        }
                                    }
                                }
                            } 
                        }
                        // 定义动画效果
                        int x = pageSwitcher.getWidth();
                        int y = pageSwitcher.getHeight();
                        // Moving forward starts the touch at 4/5 of the width and moving back at
                        // 1/5; on a 1080-wide view that is 864 or 216. Equal points get no
                        // animation.
                        if (oldPoint.compareWith(point) < 0) {
                            //后翻
                            provider.setTouchPoint((float) (x * 4 / 5), (float) (y / 2));
                            provider.startAnimatedScrolling(x, 0, -x, y, AnimationProvider.Mode.ForceScrolling, 500);
                        } else if (oldPoint.compareWith(point) > 0) {
                            //前翻
                            provider.setTouchPoint((float) (x / 5), (float) (y / 2));
                            provider.startAnimatedScrolling(-x, 0, x, y, AnimationProvider.Mode.ForceScrolling, 500);
                        }
                        pageSwitcher.getTopPage().invalidate();
                        // Previous and next flags come from the multi-file info and are recomputed
                        // after every move.
                        PageFlags flags = new PageFlags();
                        fillPageFlags(flags);
                        bottomView.updateNavigation(flags.enabledFlag, flags.hasNextFile);
                    }
                }

                @Override
                public void onNextChapter() {
                    if (readMode == 1) {
                        ChapterPoint oldPoint = pageSwitcher.getBookCore().getCurrentPoint();
                        ChapterPoint point = new ChapterPoint();
                        // Nothing happens while the current page has status 1000.
                        if (pageSwitcher.getBookCore().getCurrentPageInfo().getStatus() == 1000) {
                            return;
                        }
                        int curIndex = book.getCurIndex();
                        int fileCount = book.getFileCount();
                        // Chapter indices run from 1 to fileCount, so at fileCount there is no
                        // next chapter.
                        if (curIndex >= fileCount) {
                            showToast("已到最后一章");
                            return;
                        }
                        point.setPosition(curIndex + 1, 0);
                        if (handleChapterSwitch(oldPoint, point)) {
                            jumpToPoint(point, false, false, false);
                        } else {
                            // A refused chapter switch restores the page that was shown before.
                            pageSwitcher.restorePage();
                            pageSwitcher.getTopPage().invalidate();
                        }
                        PageFlags flags = new PageFlags();
                        fillPageFlags(flags);
                        bottomView.updateNavigation(flags.enabledFlag, flags.hasNextFile);
                        bottomView.refreshProgress();
                    }
                }

                @Override
                public void onPrevChapter() {
                    if (readMode == 1) {
                        ChapterPoint oldPoint = pageSwitcher.getBookCore().getCurrentPoint();
                        ChapterPoint point = new ChapterPoint();
                        if (pageSwitcher.getBookCore().getCurrentPageInfo().getStatus() == 1000) {
                            return;
                        }
                        int curIndex = book.getCurIndex();
                        // Chapter 1 is the first chapter, so nothing comes before it.
                        if (curIndex <= 1) {
                            showToast("已到第一章");
                            return;
                        }
                        point.setPosition(curIndex - 1, 0);
                        if (handleChapterSwitch(oldPoint, point)) {
                            jumpToPoint(point, false, false, false);
                        } else {
                            pageSwitcher.restorePage();
                            pageSwitcher.getTopPage().invalidate();
                        }
                        PageFlags flags = new PageFlags();
                        fillPageFlags(flags);
                        bottomView.updateNavigation(flags.enabledFlag, flags.hasNextFile);
                        bottomView.refreshProgress();
                    }
                }

                @Override
                public String getChapterLabel(double progress) {
                    String title = null;
                    // Read mode 1 names the chapter by index. Other modes use the offset, and only
                    // for TXT, EPUB and UMD books; any other book type gives null.
                    if (readMode == 1) {
                        ChapterPoint point = pageSwitcher.getBookCore().getPointAt(progress);
                        title = getChapterTitle(point.getChapterIndex());
                    } else if (book instanceof BookTxt || book instanceof BookEPub || book instanceof BookUmd) {
                        long offset = pageSwitcher.getBookCore().getPointAt(progress).getOffset();
                        title = getChapterNameAt(offset);
                    }
                    return title;
                }

                @Override
                public Double getProgressValue() {
                    Double progress = 0.0;
                    progress = pageSwitcher.getBookCore().getPercent();
                    return progress;
                }

                @Override
                public String getCurrentChapterLabel() {
                    String title = null;
                    if (readMode == 1) {
                        int curIndex = book.getCurIndex();
                        title = getChapterTitle(curIndex);
                    } else if (book instanceof BookTxt || book instanceof BookEPub || book instanceof BookUmd) {
                        long offset = pageSwitcher.getBookCore().getCurrentPoint().getOffset();
                        title = getChapterNameAt(offset);
                    }
                    return title;
                }

            });
        }
        return bottomView;
    }

    /**
     * Both flags start false and stay false when the book has no multi-file info.
     */
    private void fillPageFlags(PageFlags flags) {
        flags.enabledFlag = false;
        flags.hasNextFile = false;
        if (book.getMulitFile() != null && book.getMulitFile().isFirstFile() == false) {
            flags.enabledFlag = true;
        }
        if (book.getMulitFile() != null && book.getMulitFile().isLastFile() == false) {
            flags.hasNextFile = true;
        }
    }

}
