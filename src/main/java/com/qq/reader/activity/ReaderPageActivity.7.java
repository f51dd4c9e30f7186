package com.qq.reader.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.download.task.DownloadTaskManager;
import com.qq.reader.common.drm.listener.DrmListener;
import com.qq.reader.common.imageloader.ReaderImageLoader;
import com.qq.reader.common.login.LoginCallback;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.monitor.BookSourceTracker;
import com.qq.reader.common.monitor.ErrorReporter;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.ReaderLog;
import com.qq.reader.common.monitor.channel.BookMonitorKeys;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.common.utils.JumpUtils;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.common.web.js.JSDownLoad;
import com.qq.reader.common.web.js.JSLogin;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.listener.BuyListener;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.BookDownloadThread;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.download.book.DownloadResult;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.buy.BuyInfoProvider;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.module.readpage.TouchRegion;
import com.qq.reader.qurl.JumpActivityParameter;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.layout.LayoutBookInput;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.BookmarkView;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.FontPanel;
import com.qq.reader.view.HelpScrollLayout;
import com.qq.reader.view.LightPanel;
import com.qq.reader.view.MainMenu;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.ReaderMenuView;
import com.qq.reader.view.ReaderOverlayView;
import com.qq.reader.view.ReaderSettingsMenu;
import com.qq.reader.view.ReaderToast;
import com.qq.reader.view.popup.action.ActionPopupListener;
import com.qq.reader.view.web.WebViewListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity implements
        ServiceConnection, SensorEventListener, DrmListener, BuyListener, DownloadListener,
        ReaderPageSwither.PageSwitchListener, ReadPageManager.PageListener, ActionPopupListener,
        PopupWindowHost.MenuListener, WebViewListener, BrightnessPanel.SettingsListener {

    private OnlineLoader onlineReadManager;
    private ChapterLoader onlineChapterLoader;
    private BuyInfoProvider buyInfoProvider;
    private volatile BookParser bookParser;
    private HelpScrollLayout helpLayout;
    private ImageView helpImage;
    private IBook book;
    private BookmarkView bookmarkView;
    private FontPanel fontPanel;
    private BrightnessPanel brightnessPanel;
    private ReaderMenuView bottomView;
    private MainMenu menuView2;
    private LightPanel lightPanel;
    private FlipContainerLayout flipContainer;
    private ReaderEndPager endPager;
    private ReaderSettingsMenu settingsMenu;
    private PopupWindowHost menuController;
    private boolean fromWidget;
    public final int fixedCode;
    public final int presetCode;
    public final int reservedCode;
    public final int constantCode;
    public boolean keepScreenOn;
    public ReaderPageSwither pageSwitcher;
    private Mark currentMark;
    volatile boolean busy;
    private final int internalCode;
    private final int localCode;
    private final int privateCode;
    private boolean extraFlag;
    private boolean menuEnabled;
    Sensor sensor;
    private int readMode;
    private boolean autoTurn;
    private ReaderToast toast;
    public String infoText;

    private class AdDismissTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread, so it only posts message 1209 and leaves the handling to
            // the handler's thread.
            ReaderPageActivity.this.handler.sendMessage(ReaderPageActivity.this.handler.obtainMessage(1209));
        }
    }

    private class AdvFetchTask extends TimerTask {
        @Override
        public void run() {
            List<AdvItem> list = AdvManager.getInstance(ReaderPageActivity.this.getApplicationContext()).getAdvList("100101");
            if (list != null && list.size() > 0) {
                AdvItem advItem = list.get(0);
                if (advItem != null) {
                    advItem.setStatus(0);
                    AdvManager.getInstance(ReaderPageActivity.this.getApplicationContext()).update(advItem);
                    Message message = ReaderPageActivity.this.handler.obtainMessage();
                    message.obj = advItem;
                    message.what = 1208;
                    ReaderPageActivity.this.handler.sendMessage(message);
                    // Every run resets the status of the first ad in slot "100101" and stores it
                    // before posting 1208, then schedules the 1209 dismiss message 15000 ms later
                    // on advTimer2. A null or empty list does nothing and schedules no dismiss.
                    ReaderPageActivity.this.advTimer2.schedule(new AdDismissTask(), 15000);
                }
            }
        }
    }

    private class PageFlags {
        boolean enabledFlag;
        boolean hasNextFile;
    }

    /**
     * Built once and reused. The style argument is fixed at creation: 3 when the current mark
     * names a layout-format or ".epub" book, otherwise 0 (also when there is no mark). Later mark
     * changes do not rebuild the menu.
     */
    private ReaderSettingsMenu getReaderSettingsMenu() {
        if (this.settingsMenu == null) {
            int i1 = 0;
            // The name is lower-cased so ".EPUB" matches as well as ".epub".
            if (this.currentMark != null && (BookTypeUtils.isLayoutFormat(this.currentMark.getBookName()) || this.currentMark.getBookName().toLowerCase().endsWith(".epub"))) {
                i1 = 3;
            }
            this.settingsMenu = new ReaderSettingsMenu(this, i1);
            this.settingsMenu.setThemeListener(new ReaderSettingsMenu.ThemeListener() {
                @Override
                public void onOpenSettings() {
                    ReaderUtils.openSettings(ReaderPageActivity.this);
                }

                @Override
                public void onToggle() {
                    AppConfig.ReadSettings.themeFlag = !AppConfig.ReadSettings.themeFlag;
                    AppConfig.ReadSettings.setThemeFlag(ReaderPageActivity.this, AppConfig.ReadSettings.themeFlag);
                    ReaderPageActivity.this.applyReadSettings();
                    if (AppConfig.ReadSettings.themeFlag) {
                        EventLogger.onEvent("event_B41", null, ReaderPageActivity.this);
                    } else {
                        EventLogger.onEvent("event_B41", null, ReaderPageActivity.this);
                    }
                }
            });
            this.settingsMenu.setZoomListener(new ReaderSettingsMenu.ZoomListener() {
                @Override
                public void onZoom(float f) {
                    ReaderLog.debug("test", "zoom == " + f);
                    if (ReaderPageActivity.this.book != null) {
                        // The book gets page command 102 before the switcher lays out again at the
                        // new zoom. toggleOrientation sets the same value before an orientation
                        // change.
                        ReaderPageActivity.this.book.mTurePageCmd = 102;
                    }
                    ReaderPageActivity.this.pageSwitcher.setZoom(f);
                    ReaderPageActivity.this.endPager.refreshLayout();
                    EventLogger.onEvent("event_B33", null, ReaderPageActivity.this);
                }

                @Override
                public void onZoomFinished() {
                    // Follow-up work after zooming goes through handler message 1201 rather than
                    // running inside this callback.
                    ReaderPageActivity.this.handler.sendEmptyMessage(1201);
                }
            });
            this.settingsMenu.setBackgroundListener(new ReaderSettingsMenu.BackgroundListener() {
                @Override
                public void onBackgroundSelected(int i) {
                    // Index 9 is handled apart from the others. It calls onOrientationChanged(8),
                    // opens the popup menu, closes this menu and returns without logging
                    // event_N16. Every other index is passed through unchanged and logged as its
                    // decimal string.
                    if (i == 9) {
                        ReaderPageActivity.this.onOrientationChanged(8);
                        ReaderPageActivity.this.getPopupMenu().show();
                        ReaderPageActivity.this.settingsMenu.dismiss();
                        EventLogger.onEvent("event_B13", null, ReaderPageActivity.this.getActivityContext());
                        return;
                    }
                    ReaderPageActivity.this.onOrientationChanged(i);
                    Map params = new HashMap();
                    params.put("background_color", "" + i);
                    EventLogger.onEvent("event_N16", params, ReaderPageActivity.this);
                }
            });
            this.settingsMenu.setMenuActionListener(new ReaderSettingsMenu.MenuActionListener() {
                @Override
                public void onAction(int i) {
                    switch (i) {
                        case 1:
                            ReaderPageActivity.this.toggleOrientation();
                            return;
                        case 3:
                            ReaderPageActivity.this.startAutoRead();
                            EventLogger.onEvent("event_B16", null, ReaderPageActivity.this);
                            return;
                        case 4:
                            // prepareLayoutMode runs only when the parser is a LayoutBookInput.
                            // With a null parser or any other type, the dialog is shown without
                            // it.
                            if (!(ReaderPageActivity.this.bookParser == null || !(ReaderPageActivity.this.bookParser instanceof LayoutBookInput))) {
                                ReaderPageActivity.this.getSettingDialog().prepareLayoutMode();
                            }
                            ReaderPageActivity.this.getSettingDialog().show(true);
                            EventLogger.onEvent("event_B15", null, ReaderPageActivity.this);
                            return;
                        default:
                            return;
                    }
                }
            });
        }
        return this.settingsMenu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from appearing, and none of the dismissals or the
        // event_B1 log below happen.
        if (!this.menuEnabled) {
            return false;
        }
        // Visibility 0 is View.VISIBLE. An open bookmark view is closed and the page redrawn
        // before the menu shows.
        if (this.bookmarkView != null && this.bookmarkView.getVisibility() == 0) {
            this.bookmarkView.dismiss();
            this.pageSwitcher.invalidate();
        }
        if (this.pageSwitcher != null) {
            this.pageSwitcher.getTopPage().getOverlay().cancel();
            this.pageSwitcher.getTopPage().getOverlay().clear();
        }
        // With delayPanelDismiss set, panels close 200 ms later through message 1215; otherwise
        // they close at once.
        if (CommonConfig.delayPanelDismiss) {
            this.handler.sendEmptyMessageDelayed(1215, 200);
        } else {
            dismissPanels();
        }
        EventLogger.onEvent("event_B1", null, this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return handleMenuAction(menuItem.getItemId());
    }

    /**
     * Returns true for the actions that set z1. Cases 9 and 10 act but leave it false, and unknown
     * ids fall to default and return false.
     */
    protected boolean handleMenuAction(int i1) {
        boolean z1 = false;
        switch (i1) {
            case 0:
            case 11:
                if (this.menuView2 != null && this.menuView2.isShowing()) {
                    this.menuView2.dismiss();
                }
                Intent intent = new Intent();
                intent.setClass(this, NewChapterViewActivity.class);
                Bundle bundle = new Bundle();
                // this.book must be non-null for this case. Read mode 1 also adds the online tag
                // and the parser's file length to the bundle.
                NewChapterViewActivity.TabViewBookInfo tabViewBookInfo = new NewChapterViewActivity.TabViewBookInfo(this.readMode, this.book.getBookNetId(), this.book.getBookPath(), this.book.getBookName(), this.book.getEncoding(), this.book.getFileCount(), false);
                if (this.readMode == 1) {
                    bundle.putParcelable("resultOnlinetag", this.onlineReadManager.getOnlineTag());
                    bundle.putLong("bookFileLength", this.bookParser.getFileLength());
                }
                bundle.putSerializable("resultBook", tabViewBookInfo);
                if (this.bookParser != null) {
                    // resultMarkP is the absolute position of the current point, or -1 when no
                    // parser is loaded.
                    bundle.putLong("resultMarkP", this.pageSwitcher.getBookCore().getCurrentPoint().getAbsolutePosition());
                } else {
                    bundle.putLong("resultMarkP", -1);
                }
                intent.putExtras(bundle);
                this.fromWidget = true;
                // Request code 0 is handled in onActivityResult, which jumps to the position the
                // chapter list returns.
                startActivityForResult(intent, 0);
                EventLogger.onEvent("event_B5", null, this);
                z1 = true;
                break;
            case 1:
                EventLogger.onEvent("event_B32", null, this);
                StatisticsManager.getInstance().onEvent("event_B32", null);
                if (this.menuController == null) {
                    this.menuController = new PopupWindowHost(this);
                    this.menuController.setBookParser(this.bookParser);
                    this.menuController.setListener(this);
                }
                this.menuController.show();
                z1 = true;
                break;
            case 2:
                double progress = this.pageSwitcher.getBookCore().getProgress();
                // The book core reports progress as a fraction; the seek bar takes a percentage,
                // so 0.375 becomes 37.5.
                getProgressSeekBar().setProgress(100.0d * progress);
                if (this.readMode == 1) {
                    getProgressSeekBar().setFileCount(this.book.getFileCount());
                }
                PageFlags flags = new PageFlags();
                // onBuyResult fills both flags, and they decide which navigation controls the
                // bottom view enables.
                onBuyResult(flags);
                this.bottomView.setNavigationState(flags.enabledFlag, flags.hasNextFile);
                EventLogger.onEvent("event_B9", null, this);
                z1 = true;
                break;
            case 4:
                finish();
                z1 = true;
                break;
            case 5:
                getMenuPanel().show();
                EventLogger.onEvent("event_B12", null, this);
                z1 = true;
                break;
            case 8:
                finish();
                z1 = true;
                break;
            case 9:
                getReaderSettingsMenu().show();
                EventLogger.onEvent("event_B39", null, this);
                break;
            case 10:
                EventLogger.onEvent("event_B34", null, this);
                if (this.onlineReadManager != null) {
                    // Online books are downloaded whole, with a toast when that returns false.
                    // Books without an online loader go to downloadHardCoverBook with the current
                    // mark instead.
                    if (!downloadWholeBook(this.onlineReadManager.getOnlineTag())) {
                        ReaderToast.fromResource(getApplicationContext(), com.qq.reader.lite.tgxcj.R.string.online_download_error, 0).show();
                    }
                    break;
                }
                downloadHardCoverBook(this.currentMark);
                break;
            case 12:
                toggleOrientation();
                z1 = true;
                break;
            case 14:
                JumpUtils.openBookDetail(this, Long.valueOf(this.book.getBookNetId()), this.book.getBookName(), 0, new JumpActivityParameter());
                EventLogger.onEvent("event_B44", null, this);
                z1 = true;
                break;
            default:
                break;
        }
        return z1;
    }

    private void toggleOrientation() {
        if (this.book != null) {
            this.book.mTurePageCmd = 102;
        }
        this.keepScreenOn = true;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // i1 is 0 in landscape (width > height), so 1920x1080 gives arg1 = 1 and saves orientation
        // 1. Portrait, and a square screen because width is not greater, gives arg1 = 0. The
        // choice is saved before message 1114 is sent.
        int i1 = displayMetrics.widthPixels > displayMetrics.heightPixels ? 0 : 1;
        Message message = this.handler.obtainMessage();
        message.what = 1114;
        if (i1 == 0) {
            message.arg1 = 1;
            AppConfig.ReadSettings.setOrientation(getActivityContext(), 1);
        } else {
            message.arg1 = 0;
            AppConfig.ReadSettings.setOrientation(getActivityContext(), 0);
        }
        this.handler.sendMessage(message);
        EventLogger.onEvent("event_B10", null, this);
    }

    /**
     * Auto reading is refused in double-page mode and on any page whose type is not 999. Both
     * refusals reuse one toast shown for 1500 ms.
     */
    public void startAutoRead() {
        if (this.pageSwitcher.getTopPage().isDoublePage() && this.pageSwitcher.getTopPage().isDoublePage()) {
            if (this.toast == null) {
                this.toast = ReaderToast.makeText(getApplicationContext(), "双翻页模式下无法开启自动阅读模式", 1500);
            } else {
                this.toast.setText("双翻页模式下无法开启自动阅读模式");
            }
            this.toast.show();
        } else if (this.pageSwitcher.getBookCore().getInput().getCurrentPage().getPageType() != 999) {
            if (this.toast == null) {
                this.toast = ReaderToast.makeText(getApplicationContext(), "当前页面下无法开启自动阅读模式", 1500);
            } else {
                this.toast.setText("当前页面下无法开启自动阅读模式");
            }
            this.toast.show();
        } else {
            this.pageSwitcher.beginAutoRead();
        }
    }

    public void enableAutoRead() {
        this.pageSwitcher.setAutoRead(true);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    protected void onActivityResult(int i1, int i2, Intent intent) {
        super.onActivityResult(i1, i2, intent);
        try {
            // Pages are refreshed and redrawn on every return, whatever the request code; the
            // branches below only add to that.
            this.pageSwitcher.refreshPages();
            this.pageSwitcher.getTopPage().invalidate();
            if (i1 == 0) {
                if (this.readMode == 1) {
                    // In online mode the file list is rebuilt from the online tag on a background
                    // task, separate from the jump below.
                    ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
                        @Override
                        public void run() {
                            ReaderPageActivity.this.book.initFileList(ReaderPageActivity.this.onlineReadManager.getOnlineTag());
                        }
                    });
                }
                Bundle extras;
                // -1 is RESULT_OK. Cancelled results and results without extras leave the position
                // unchanged.
                if (-1 == i2 && intent != null) {
                    extras = intent.getExtras();
                    if (extras != null) {
                        if (this.readMode == 0) {
                            // For a paid book with a positive id, a result marked not free starts
                            // the hardcover download and returns without jumping. A missing
                            // resultChapterFree counts as free.
                            if (this.currentMark != null && this.currentMark.getBookId() > 0 && BookTypeUtils.isPaidBook(this.currentMark.getId())) {
                                if (!extras.getBoolean("resultChapterFree", true)) {
                                    downloadHardCoverBook(this.currentMark);
                                    return;
                                }
                            }
                            // Bundle.getLong returns 0 when resultBookmark is absent, which jumps
                            // to the start of the book.
                            long bookmarkPosition = extras.getLong("resultBookmark");
                            ChapterPoint point = new ChapterPoint();
                            point.setAbsolutePosition(bookmarkPosition);
                            if (this.book != null) {
                                // Page command 101 is set before this jump; zoom and orientation
                                // changes use 102.
                                this.book.mTurePageCmd = 101;
                            }
                            jumpToPoint(point, false, false, true);
                            this.pageSwitcher.getBookCore().refresh();
                            if (this.pageSwitcher.getTopPage().isDoublePage()) {
                                this.pageSwitcher.getTopPage().layoutDoublePage();
                            }
                        } else {
                            OnlineTag onlineTag = (OnlineTag) extras.getParcelable("resultOnlinetag");
                            if (onlineTag != null) {
                                // If a login later succeeds with result 1, the callback repeats
                                // the jump to the same chapter and offset from this tag.
                                this.loginCallback = new LoginCallback() {
                                    @Override
                                    public void onResult(int i) {
                                        switch (i) {
                                            case 1:
                                                onlineTag.setRefresh(false);
                                                ChapterPoint loginPoint = new ChapterPoint();
                                                loginPoint.setOnline(true);
                                                loginPoint.setChapterPosition(onlineTag.getFileIndex(), onlineTag.getOffset());
                                                ReaderPageActivity.this.jumpToPoint(loginPoint, false, true, false);
                                                return;
                                            default:
                                                return;
                                        }
                                    }
                                };
                                onlineTag.setRefresh(false);
                                ChapterPoint point = new ChapterPoint();
                                point.setChapterPosition(onlineTag.getFileIndex(), onlineTag.getOffset());
                                point.setOnline(true);
                                jumpToPoint(point, false, true, false);
                                this.pageSwitcher.getBookCore().refresh();
                            }
                        }
                        // resetFlip is posted so it runs after the jump and refresh above have
                        // finished, and only when the flip container is not in state 101.
                        if (this.flipContainer.getCurrentState() != 101) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ReaderPageActivity.this.flipContainer.resetFlip();
                                }
                            });
                        }
                    }
                }
            } else if (10 == i1) {
                if (i2 == -1) {
                    // Request 10 sends message 1200 only on RESULT_OK.
                    this.handler.sendEmptyMessage(1200);
                }
            } else if (i1 != 20001) {
                if (i1 == 20002) {
                    if (i2 == 5) {
                        new JSLogin(this).toLogin();
                    }
                } else if (i1 == 1000) {
                    this.autoTurn = true;
                    // Request 1000 re-enables autoTurn whatever the result; result 1001 also goes
                    // back through onBackPressedFlow.
                    if (i2 == 1001) {
                        onBackPressedFlow();
                    }
                } else if (i1 == 1002) {
                    this.autoTurn = true;
                    if (this.onlineReadManager != null) {
                        OnlineTag onlineTag2;
                        onlineTag2 = this.onlineReadManager.getOnlineTag();
                        // Chapter info is loaded into the handler and the switcher is told the
                        // current chapter, both from the same online tag.
                        BookDbHandler.getInstance().loadChapterInfo(onlineTag2.getBookId(), onlineTag2.getCurChapter(), false, this.handler);
                        Message message = Message.obtain();
                        message.arg1 = onlineTag2.getCurChapter();
                        this.pageSwitcher.onChapterMessage(message);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above is reported and swallowed, so the activity stays
            // open.
            ErrorReporter.report(e);
        }
    }

    private boolean handleHelpLayerTouch(View view, float f, float f2) {
        boolean handled = false;
        if (this.helpLayout != null && this.helpLayout.getVisibility() == 0) {
            // Region 2 sets handled and falls into default, so any touch while the help layer
            // shows hides it; only region 2 also opens the options menu. The result is
            // hideHelpLayer's value, which is true whenever the layer was visible.
            switch (TouchRegion.getRegion(view, f, f2)) {
                case 2:
                    handled = true;
                case 3:
                default:
                    handled = hideHelpLayer(handled);
                    break;
            }
        }
        return handled;
    }

    /**
     * Returns false and does nothing when no help layer is shown. Otherwise it tears the layer
     * down fully, so a later call finds it null.
     */
    private boolean hideHelpLayer(boolean z) {
        boolean z2 = true;
        if (this.helpLayout == null || this.helpLayout.getVisibility() != 0) {
            z2 = false;
        } else {
            if (z) {
                openOptionsMenu();
            }
            // The bitmap is cleared before the image reference is dropped and the layer is removed
            // from the root view.
            this.helpImage.setImageBitmap(null);
            this.helpImage = null;
            this.helpLayout.setVisibility(8);
            this.helpLayout.release();
            this.helpLayout.removeAllViews();
            ((ViewGroup) getWindow().getDecorView().getRootView()).removeView(this.helpLayout);
            this.helpLayout = null;
        }
        return z2;
    }

    protected boolean isReadingOnlineBook() {
        boolean z = false;
        try {
            // Input type 1000 marks an online book. Any exception, such as a missing core or
            // input, counts as not online.
            if (this.pageSwitcher.getBookCore().getInput().getInputType() == 1000) {
                z = true;
            }
        } catch (Exception e) {
        }
        return z;
    }

    private boolean shouldDownloadWholeBook() {
        boolean z;
        OnlineTag tag = this.onlineReadManager.getOnlineTag();
        // True only when the tag exists, a parser is loaded, no bookmark exists for the book id,
        // and, for source type 0, no download task already exists for that id.
        if (tag == null || !prepareOnlineTag() || this.bookParser == null || BookmarkDbHelper.getInstance().findBookmark(tag.getBookId(), true) != null
                || (tag.getSourceType() == 0 ? ((BookDownloadManager) DownloadTaskManager.getManager(1001)).getTask(Long.parseLong(tag.getBookId())) : null) != null) {
            z = false;
        } else {
            z = true;
        }
        return z;
    }

    private boolean prepareOnlineTag() {
        if (this.onlineReadManager != null) {
            OnlineTag tag = this.onlineReadManager.getOnlineTag();
            if (tag != null) {
                int chapter = tag.getCurChapter();
                if (chapter > 0 && chapter > tag.getMaxChapter()) {
                    tag.getMaxChapter();
                }
                return true;
            }
        }
        return false;
    }

    private void reportOnlineBookStats() {
        if (this.onlineReadManager != null) {
            OnlineTag tag = this.onlineReadManager.getOnlineTag();
            // The cover is preloaded only for source type 0. The statistic with action 8 is
            // committed for any tag, with the origin recorded for its book id.
            if (tag != null && tag.getSourceType() == 0) {
                ReaderImageLoader.getInstance(this).load(tag.getCoverUrl());
            }
            if (tag != null) {
                String origin = BookSourceTracker.getSource(tag.getBookId());
                StatisticsManager.getInstance().bookStat(tag.getBookId()).setOrigin(origin).setAction(8).commit();
            }
        }
    }

    private void startBookDownload(String str) {
        DownloadResult downloadResult = new DownloadResult(str);
        // The network channel comes from the book id. Read mode 0 also sets file type "qteb".
        downloadResult.setNetChannel(BookMonitorKeys.getChannel(str));
        if (this.readMode == 0) {
            downloadResult.setFileType("qteb");
        }
        BookDownloadThread downloadThread = new BookDownloadThread(getApplicationContext(), downloadResult);
        downloadThread.setListener(this);
        // Progress is shown before the thread starts, so listener callbacks always find it already
        // up.
        showDownloadProgress();
        downloadThread.start();
    }

    /**
     * Only source type 0 can download; any other returns false. True means a download, a chapter
     * load or a login was started.
     */
    public boolean downloadWholeBook(final OnlineTag onlineTag) {
        long parseLong;
        if (onlineTag.getSourceType() != 0) {
            return false;
        }
        // Without a download URL the chapters must be fetched through the chapter loader, which
        // needs a logged-in user.
        if (onlineTag.getDownloadUrl() == null || onlineTag.getDownloadUrl().length() == 0) {
            if (LoginHelper.isLoggedIn()) {
                int state;
                if (this.onlineChapterLoader == null) {
                    // The loader is created once with the first tag's chapter info and reused;
                    // only its handler is reset on each call.
                    this.onlineChapterLoader = new ChapterLoader(getApplicationContext(), onlineTag.getChapterInfo());
                }
                this.onlineChapterLoader.setHandler(this.handler);
                state = this.onlineChapterLoader.checkState();
                // State -2 skips load() and only shows progress. State 1 also starts the book
                // download; 3 and all other states return false after loading.
                if (state != -2) {
                    this.onlineChapterLoader.load();
                }
                switch (state) {
                    case -2:
                        showDownloadProgress();
                        return true;
                    case 1:
                        startBookDownload(onlineTag.getBookId());
                        return true;
                    case 3:
                        return false;
                    default:
                        return false;
                }
            }
            // When not logged in, a successful login (result 1) reruns this whole method with the
            // same tag. True is returned because the login is pending.
            this.loginCallback = new LoginCallback() {
                @Override
                public void onResult(int i) {
                    switch (i) {
                        case 1:
                            ReaderPageActivity.this.downloadWholeBook(onlineTag);
                            return;
                        default:
                            return;
                    }
                }
            };
            startLogin();
            return true;
        } else {
            try {
                // The book id must parse as a long. Otherwise the error is logged, false is
                // returned and nothing is queued.
                parseLong = Long.parseLong(onlineTag.getBookId());
                DownloadBookTask downloadBookTask = new DownloadBookTask(parseLong, onlineTag.getBookName(), onlineTag.getAuthor(), onlineTag.getDownloadUrl(), onlineTag.getCoverUrl(), onlineTag.getMaxChapter(), onlineTag.getDownloadInfo(), onlineTag.getDownloadExtra(), -1);
                downloadBookTask.setNetChannel(BookMonitorKeys.getChannel(onlineTag.getBookId()));
                JSDownLoad.downLoadBook(downloadBookTask, (BookDownloadManager) DownloadTaskManager.getManager(1001), this, true);
                // After queuing, the local book path is bound to the numeric id in the bookmark
                // database.
                BookmarkDbHelper.getInstance().bindBookPath(parseLong, this.book.getBookPath());
                return true;
            } catch (NumberFormatException e) {
                ReaderLog.error("ONLINE", "downLoadWholeBook NumberFormatException : " + e.toString());
                return false;
            }
        }
    }
}
