package com.qq.reader.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.drm.listener.DrmListener;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.common.utils.UiUtils;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.task.BuyListener;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineReader;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.framework.mark.UserMark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.bookchapter.online.OnlineChapter2;
import com.qq.reader.module.bookshelf.BookshelfHelper;
import com.qq.reader.module.readpage.PageController;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.impl.SpecialBookCore;
import com.qq.reader.view.BookmarkView;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.DialogView;
import com.qq.reader.view.FontPanel;
import com.qq.reader.view.LightPanel;
import com.qq.reader.view.MainMenu;
import com.qq.reader.view.PopupMenuView;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.ReaderToast;
import com.qq.reader.view.ToolbarView;
import com.qq.reader.view.TopBarPanel;
import com.qq.reader.view.menu.MenuItemListener;
import com.qq.reader.view.popup.ActionPopup;
import com.qq.reader.view.web.WebViewListener;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

public class ReaderPageActivity extends com.qq.reader.activity.ReaderBaseActivity implements ServiceConnection,
        SensorEventListener, DrmListener, BuyListener,
        DownloadListener, ReaderPageSwither.SwitchListener, PageController.PageListener,
        ActionPopup.ActionPopupListener, PopupWindowHost.MenuListener,
        WebViewListener, BrightnessPanel.SettingsListener {

    public final int flagNone;
    public final int flagOnline;

    public final int actionBuyChapter;
    public final int flagSpecial;

    // Posts the message that removes the ad shown by AdvFetchTask.
    private class AdDismissTask extends java.util.TimerTask {
        @Override
        public void run() {
            android.os.Message msg = mHandler.obtainMessage();
            msg.what = 1209;
            mHandler.sendMessage(msg);
        }
    }

    // Shows the first ad of slot "100101" and schedules its removal after 15 seconds.
    private class AdvFetchTask extends java.util.TimerTask {

        @Override
        public void run() {
            java.util.List<AdvItem> ilst = AdvManager.getInstance(
                    getApplicationContext()).getAdvList("100101");

            // A null or empty list shows nothing and schedules no dismissal.
            if (ilst != null && ilst.size() > 0) {
                AdvItem advItem = ilst.get(0);
                if (advItem != null) {
                    // The status is set to 0 and stored through AdvManager before the ad is posted
                    // for display.
                    advItem.setStatus(0);
                    AdvManager.getInstance(getApplicationContext()).update(advItem);
                    android.os.Message msg = mHandler.obtainMessage();
                    msg.obj = advItem;
                    msg.what = 1208;
                    mHandler.sendMessage(msg);

                    // The 15 second countdown starts only after the show message is queued.
                    // AdDismissTask then posts message 1209.
                    advTimer2.schedule(new AdDismissTask(), 15000L);
                }
            }
        }

    }

    private class LoadState {
        boolean loading;
        boolean loaded;
    }

    public ReaderPageSwither pageSwitcher;
    private int readMode = 0;
    private boolean cloudFlag = false;

    private android.content.IntentFilter batteryFilter;
    private android.content.BroadcastReceiver batteryReceiver;
    private android.content.BroadcastReceiver downloadReceiver;

    private TopBarPanel menuView;
    private FontPanel fontPanel;
    private BrightnessPanel menuPanel;
    private LightPanel lightPanel;
    private MainMenu mainMenu;

    private ToolbarView noteDialog;

    private DialogView topPopup;

    private DialogView firstPopup;

    private ActionPopup actionPopup;
    private android.app.ProgressDialog progressDialog;
    private OnlineReader onlineCallback;
    private ChapterLoader onlineChapterLoader;
    private ReaderToast toast;
    private PopupMenuView menuView2;

    private int chapterIndex;

    private boolean needRestoreCoords;

    private BookmarkView bookmarkView;
    private ReaderEndPager endPager;
    public boolean keepScreenOn;
    private int lastChapterId;
    private int lastOffset;

    public String chargeKey, countKey;
    private final int bookType;
    private Mark currentMark;
    private int bookmarkViewHeight;
    private int bookmarkViewWidth;

    int pendingChapterId;

    private BookmarkView getBookmarkView() {
        // Built and sized once from the first call's display and orientation. Later rotations
        // reuse the same view and sizes.
        if (bookmarkView == null) {
            Display mDisplay = getWindowManager().getDefaultDisplay();
            int mWidth = mDisplay.getWidth();
            int mHight = mDisplay.getHeight();
            int orientation = getResources().getConfiguration().orientation;
            int screenWidth = mWidth;
            int screenHeight = mHight;
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. Landscape gives 60% of the
            // width and a third of the height, so 1920x1080 yields 1152x360. Portrait gives 80%
            // and a quarter, so 1080x1920 yields 864x480. In landscape the screen height passed on
            // is the display width.
            if (orientation == 2) {
                screenHeight = mWidth;
                bookmarkViewWidth = mWidth * 60 / 100;
                bookmarkViewHeight = mHight / 3;
            } else {

                bookmarkViewWidth = mWidth * 80 / 100;
                bookmarkViewHeight = mHight / 4;
            }

            bookmarkView = new BookmarkView(this, bookmarkViewWidth, bookmarkViewHeight, screenWidth, screenHeight);
            // The layout height is capped at screenHeight, so a bookmark image taller than that is
            // cut to the screen height.
            addContentView(bookmarkView, new android.widget.LinearLayout.LayoutParams(bookmarkView.getImgWidth(),
                    bookmarkView.getImgHeight() > screenHeight ? screenHeight : bookmarkView.getImgHeight()));
        }
        return bookmarkView;
    }

    boolean chargeRequested;

    /**
     * Only chapter indexes are compared. Two points in the same chapter at different offsets count
     * as the same position.
     */
    private boolean isSamePosition(ChapterPoint a, ChapterPoint b) {
        return a.getChapterIndex() == b.getChapterIndex();
    }

    public void dismissPanels() {
        EventLogger
                .logEvent("event_B2", null, ReaderApplication.getInstance());
        if (toast != null)
            toast.cancel();
        if (pageSwitcher != null) {
            pageSwitcher.abortAnimation();
        }
        getMainMenu().show();
        getSettingsDialog().show();
        getMoreMenu().show();
    }

    private void prepareMenus() {

    }

    private void releaseMenus() {

    }

    private void resetMenus() {

    }

    @Override
    public void onMoreMenuDismissed(int menuId) {
        // The more menu is collapsed before all menus are hidden.
        getMoreMenu().setExpanded(false);
        hideMenus();
    }

    private void hideMenus() {
        getWindow().closeAllPanels();
        getMainMenu().close();
    }

    public PopupMenuView getSettingsDialog() {
        if (menuView2 == null) {
            menuView2 = new PopupMenuView(this);
            menuView2.setSettingsChangeListener(new PopupMenuView.SettingsChangeListener() {
                @Override
                public void onSettingsChanged() {
                    applyReadSettings();
                }
            });

        }
        return menuView2;
    }

    private void applyReadSettings() {
        ReaderUtils.applyDisplaySettings(this);
        // Settings are read again from AppConfig and pushed to the page switcher before the end
        // pager refreshes.
        pageSwitcher.applySettings(AppConfig.AppConfigHolder.getReadConfig(getApplicationContext()));
        endPager.refresh();

        // Day mode is the inverse of the global night flag.
        ReaderUtils.setDayMode(this, !AppConfig.AppConfigHolder.nightMode);

        if (mainMenu != null)
            mainMenu.dismiss();
        // Pages are rebuilt and the top page redrawn only when the page context reports that a
        // redraw is needed.
        if (pageSwitcher.getmPageContext().needsRedraw()) {
            pageSwitcher.rebuildPages();
            pageSwitcher.getTopPage().invalidate();
        }
        if (pageSwitcher != null && pageSwitcher.getmPageContext() != null) {
            pageSwitcher.getmPageContext().refreshStyle();
        }

        applyThemeToPanels();
    }

    private void applyThemeToPanels() {
        getTopBar().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getMoreMenu().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getReaderSettingsMenu().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getMainMenu().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getProgressSeekBar().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getPopupMenu().setNightMode(AppConfig.AppConfigHolder.nightMode);

        // Night mode goes to the reader page chosen by whether the book core is a SpecialBookCore.
        // Nothing happens when there is no core.
        if (pageSwitcher.getBookCore() != null)
            pageSwitcher.getReaderPage(pageSwitcher.getBookCore() instanceof SpecialBookCore)
                    .setNightMode(AppConfig.AppConfigHolder.nightMode);
    }

    private void showToast(String msg) {
        if (toast == null) {
            // The toast is created once, with the first message and 1500 ms. Later calls only
            // replace its text, so the duration never changes.
            toast = ReaderToast.makeText(getApplicationContext(), msg, 1500);
        }
        toast.setText(msg);
        toast.show();
    }

    private void toggleBookmark() {
        // In readMode 1, bookmarks are allowed only on pages whose info type is 999. Any other
        // page shows a toast and stops here.
        if (readMode == 1 && pageSwitcher.getBookCore().getPageInfo().getType() != 999) {
            showToast("\u5f53\u524d\u9875\u9762\u4e0d\u652f\u6301\u6dfb\u52a0\u4e66\u7b7e");
            return;
        }
        // The top mark is fetched with kind 0 in readMode 0 and 7 in any other mode. A null result
        // aborts with a toast.
        Mark mark = pageSwitcher.getBookCore().getTopMark(
                (readMode == 0) ? 0 : 7);

        if (null == mark) {
            showToast("\u6dfb\u52a0\u4e66\u7b7e\u5931\u8d25");
            return;
        }
        // Local marks get their chapter id and offset filled in before the database lookup, so
        // hasMark sees the same values addMark stores.
        if (readMode == 0) {
            int[] indexAndOffset = getChapterIdAndOffset(mark.getStartPoint(),
                    false);
            ((UserMark) mark).setChapterId(indexAndOffset[0]);
            ((UserMark) mark).setChapterOffset(indexAndOffset[1]);

        }
        // This acts as a toggle: a stored mark is deleted, otherwise it is added and the bookmark
        // view is shown.
        if (BookmarkDbHelper.getInstance().hasMark((UserMark) mark)) {
            BookmarkDbHelper.getInstance().deleteMark((UserMark) mark);
            showToast("\u4e66\u7b7e\u5df2\u53d6\u6d88");
        } else {
            BookmarkDbHelper.getInstance().addMark((UserMark) mark);
            getBookmarkView().show();
            mainMenu.dismiss();

        }

        EventLogger
                .logEvent("event_B6", null, this);
    }

    private void openSearch() {
        mainMenu.dismiss();
        EventLogger
                .logEvent("event_B18", null, this);
        handleFocusChange(false);
    }

    private void openCatalog() {
        mainMenu.dismiss();
        handleMenuAction(1);
    }

    private void openDetail() {
        ReaderUtils.openBookDetail(this);
    }

    private TopBarPanel getTopBar() {
        if (menuView == null) {
            menuView = new TopBarPanel(this,
                    7, (int) getResources()
                    .getDimension(R.dimen.read_page_top_bar_width),
                    1);
            menuView.setAutoDismiss(false);
            getTopBar().setNightMode(AppConfig.AppConfigHolder.nightMode);
            Mark mark = pageSwitcher.getBookCore().getTopMark(
                    (readMode == 0) ? 0 : 7);
            // The bookmark item always has id 1000. Its label and icons depend on whether the
            // current top mark is already stored.
            if (null != mark
                    && BookmarkDbHelper.getInstance().hasMark((UserMark) mark)) {
                menuView.addItem(getString(R.string.readpage_topbar_bookmark_cancel),
                        R.drawable.readpage_topbar_cancel_bookmark, R.drawable.readpage_topbar_cancel_bookmark_night,
                        1000, false);
            } else {
                menuView.addItem(getString(R.string.readpage_topbar_bookmark),
                        R.drawable.readpage_topbar_bookmark, R.drawable.readpage_topbar_bookmark_night,
                        1000, false);
            }

            // The private item 1004 is added only when a stored mark exists for the book. Its last
            // argument is true for private property 0 and false for 1. Any other value adds no
            // item.
            if (currentMark != null) {
                Mark uMark = BookmarkDbHelper.getInstance().getMark("" + currentMark.getBookId(), true);
                if (uMark != null) {
                    if (uMark.getPrivateProperty() == 1) {
                        menuView.addItem(getString(R.string.readpage_topbar_read_private), R.drawable.readpage_topbar_read_private, R.drawable.readpage_topbar_read_private_night, 1004,
                                false);
                    } else if (uMark.getPrivateProperty() == 0) {
                        menuView.addItem(getString(R.string.readpage_topbar_read_private), R.drawable.readpage_topbar_read_private, R.drawable.readpage_topbar_read_private_night, 1004,
                                true);
                    }
                }
            }

            menuView.addItem(getString(R.string.readpage_topbar_search),
                    R.drawable.readpage_topbar_search, R.drawable.readpage_topbar_search_night,
                    1001, false);
            // The detail item 1002 appears only in readMode 1 or when the current book id is
            // positive.
            if (readMode == 1 || (currentMark != null && currentMark.getBookId() > 0)) {
                menuView.addItem(getString(R.string.readpage_topbar_detail),
                        R.drawable.readpage_topbar_detail, R.drawable.readpage_topbar_detail_night,
                        1002, false);
            }
            menuView.setOnItemClickListener(new MenuItemListener() {

                @Override
                public boolean onItemClick(int id) {
                    if (mainMenu != null)
                        mainMenu.dismiss();
                    switch (id) {
                        case 1000:
                            toggleBookmark();
                            break;
                        case 1001:
                            openCatalog();
                            break;

                        case 1002:
                            openDetail();
                            EventLogger
                                    .logEvent("event_B45", null, ReaderPageActivity.this);
                            break;
                        case 1004:
                            HashMap<String, String> statParams = new HashMap<String, String>();
                            // A book with private property 1 is switched to 0, any other value to
                            // 1. The readPrivate statistic records the value before the switch.
                            if (currentMark.getPrivateProperty() == 1) {
                                ConnectionCallback cacell = new ConnectionCallback() {
                                    @Override
                                    public void onConnectionRecieveData(
                                            ReaderProtocolTask task, String result,
                                            long id) {
                                        // The in-memory mark is updated as soon as data arrives.
                                        // The database write and the toast run later in a
                                        // ReaderDBTask.
                                        currentMark.setPrivateProperty(0);
                                        ReaderTaskRunner.getInstance().addTask(
                                                new ReaderDBTask() {

                                                    @Override
                                                    public void run() {
                                                        ReaderToast.makeText(
                                                                ReaderPageActivity.this,
                                                                R.string.read_private_opened, 1)
                                                                .show();
                                                        BookmarkDbHelper.getInstance()
                                                                .setPrivateProperty(currentMark.getBookId() + "", 0);
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onConnectionError(
                                            ReaderProtocolTask task, Exception ex) {
                                        // The error toast is posted through mHandler rather than
                                        // shown directly from the callback.
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                ReaderToast.makeText(getApplicationContext(), R.string.toast_catgory_error, 1).show();
                                            }
                                        });
                                    }

                                };
                                BookshelfHelper.cancelPrivateRead(
                                        ReaderPageActivity.this,
                                        currentMark.getBookId(), cacell, new Runnable() {
                                            // Runs through BookshelfHelper; reading is resumed
                                            // after login only in online mode.
                                            @Override
                                            public void run() {
                                                if (readMode == 1)
                                                    resumeAfterLogin();
                                            }
                                        });
                                statParams.put("readPrivate","1");
                            } else {

                                BookshelfHelper.setPrivateRead(
                                        ReaderPageActivity.this,
                                        currentMark.getBookId(),
                                        new ConnectionCallback() {
                                            @Override
                                            public void onConnectionRecieveData(
                                                    ReaderProtocolTask task,
                                                    String result, long id) {
                                                currentMark.setPrivateProperty(1);
                                                ReaderTaskRunner.getInstance()
                                                        .addTask(new ReaderDBTask() {

                                                            @Override
                                                            public void run() {

                                                                ReaderToast.makeText(
                                                                        ReaderPageActivity.this,
                                                                        R.string.read_public_opened, 1)
                                                                        .show();
                                                                BookmarkDbHelper
                                                                        .getInstance()
                                                                        .setPrivateProperty(currentMark.getBookId() + "", 1);
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onConnectionError(
                                                    ReaderProtocolTask task, Exception ex) {
                                                ReaderToast.makeText(getApplicationContext(), R.string.toast_catgory_error, 1).show();
                                            }
                                        }, new Runnable() {
                                            @Override
                                            public void run() {
                                                if (readMode == 1)
                                                    resumeAfterLogin();
                                            }
                                        });
                                statParams.put("readPrivate","0");
                            }
                            EventLogger
                                    .logEvent("event_B184", statParams, ReaderPageActivity.this);
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            });
        } else {
            // Later calls reuse the panel and only relabel the bookmark and private items, then
            // refresh. Local marks get their chapter id and offset filled first, as in
            // toggleBookmark.
            Mark mark = pageSwitcher.getBookCore().getTopMark(
                    (readMode == 0) ? 0 : 7);
            if ((readMode == 0) && mark != null) {
                int[] indexAndOffset = getChapterIdAndOffset(mark.getStartPoint(),
                        false);
                ((UserMark) mark).setChapterId(indexAndOffset[0]);
                ((UserMark) mark).setChapterOffset(indexAndOffset[1]);

            }
            if (null != mark
                    && BookmarkDbHelper.getInstance().hasMark((UserMark) mark)) {
                menuView.updateItem(getString(R.string.readpage_topbar_bookmark_cancel),
                        R.drawable.readpage_topbar_cancel_bookmark, R.drawable.readpage_topbar_cancel_bookmark_night,
                        1000, false);
            } else {
                menuView.updateItem(getString(R.string.readpage_topbar_bookmark),
                        R.drawable.readpage_topbar_bookmark, R.drawable.readpage_topbar_bookmark_night,
                        1000, false);
            }

            if (currentMark != null) {
                Mark uMark = BookmarkDbHelper.getInstance().getMark("" + currentMark.getBookId(), true);
                if (uMark != null) {
                    if (uMark.getPrivateProperty() == 1) {
                        menuView.updateItem(getString(R.string.readpage_topbar_read_private), R.drawable.readpage_topbar_read_private, R.drawable.readpage_topbar_read_private_night, 1004,
                                false);
                    } else if (uMark.getPrivateProperty() == 0) {
                        menuView.updateItem(getString(R.string.readpage_topbar_read_private), R.drawable.readpage_topbar_read_private, R.drawable.readpage_topbar_read_private_night, 1004,
                                true);
                    }
                } else {
                    // With no stored mark for the book, the private item is removed from the
                    // existing panel.
                    menuView.removeItem(1004);
                }
            }

            menuView.refresh();
        }
        return menuView;
    }

    public LightPanel getMoreMenu() {
        if (lightPanel == null) {
            // The panel is built once from the readMode, chapter flag and currentMark of the first
            // call. Later changes to these do not reach it.
            lightPanel = new LightPanel(this, readMode, pageSwitcher.getBookCore().isChapterBook(), currentMark);
            lightPanel.setOnItemClickListener(new LightPanel.OnItemClickListener() {

                @Override
                public void onItemClick(int id, View view) {

                    switch (id) {
                        case 1000:
                            try {
                                openSearch();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1003:
                            if (getTopBar().isShowing()) {
                                getTopBar().dismiss();
                            } else {
                                getTopBar().show();
                                EventLogger
                                        .logEvent("event_B183", null, ReaderPageActivity.this);
                            }
                            break;
                        case 1004:
                            ReaderUtils.openBookDetail(ReaderPageActivity.this);
                            break;
                        case 1008:
                            ReaderUtils.openBookDetail(ReaderPageActivity.this);
                            break;
                        default:
                            break;
                    }
                }

            });
            // The cloud mark is set only in readMode 1 with a loaded chapter whose cloud id is
            // positive.
            if (readMode == 1 && onlineChapterLoader != null) {
                OnlineChapter2 currentChapter = onlineChapterLoader.getCurrentChapter();
                if (currentChapter != null) {
                    if (currentChapter.getBookInfo().getCloudId() > 0) {
                        lightPanel.setCloudMark(true);
                        cloudFlag = true;
                    }
                }
            }

            lightPanel.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Full screen is turned off whenever this panel opens.
                    UiUtils.setFullScreen(ReaderPageActivity.this, false);
                }
            });

        }
        // Once cloudFlag is true it stays true, so event_C229 is logged on every later call.
        if (cloudFlag) {
            EventLogger.logEvent("event_C229", null, getApplicationContext());
        }
        return lightPanel;
    }

    public MainMenu getMainMenu() {
        // Every call clears keepScreenOn and makes sure the settings dialog exists, even when the
        // menu is already built.
        keepScreenOn = false;
        getSettingsDialog();
        if (mainMenu == null) {
            mainMenu = new MainMenu(this, 4);
            if (pageSwitcher.getBookCore().isChapterBook()) {
                // The catalog item uses id 0 in readMode 0 and id 11 in readMode 1. Any other mode
                // adds no catalog item.
                if (readMode == 0) {
                    mainMenu.addItem(0,
                            "目录", R.drawable.menu_icon_catalog,
                            R.drawable.menu_icon_catalog_night, false);
                } else if (readMode == 1) {
                    mainMenu.addItem(11, "目录",
                            R.drawable.menu_icon_catalog, R.drawable.menu_icon_catalog_night, false);
                }

                mainMenu.addItem(2, "进度",
                        R.drawable.menu_icon_jump, R.drawable.menu_icon_jump_night, false, 0);
                mainMenu.addItem(9, "设置",
                        R.drawable.menu_icon_setting, R.drawable.menu_icon_setting_night, false);
                // Local books without a positive book id get no comment item and are completed as
                // they stand. Otherwise comment item 14 is added.
                if (readMode != 1
                        && (currentMark == null || currentMark.getBookId() <= 0)) {
                    mainMenu.completeItems();
                } else {
                    // The comment count falls back to 0 when there is no loader or no current
                    // chapter.
                    int count = 0;
                    if(onlineChapterLoader != null && onlineChapterLoader.getCurrentChapter() != null){
                        count =  onlineChapterLoader.getCurrentChapter().getBookInfo().getCommentCount();
                    }
                    mainMenu.addItem(14, "评论", R.drawable.readerpage_comment_icon_selector,
                            R.drawable.readerpage_comment_icon_selector_night, false, count);
                }
            } else {

                // Non-chapter books get only item 4 before the menu is completed.
                mainMenu.addItem(4, "返回",
                        R.drawable.readpage_topbar_back, R.drawable.readpage_topbar_back_night, false);
                mainMenu.completeItems();

            }
            mainMenu.setOnItemClickListener(new MainMenu.OnItemClickListener() {
                @Override
                public boolean onItemClick(int item) {
                    return handleMenuAction(item);
                }
            });
            mainMenu.setMenuStateListener(new MainMenu.MenuStateListener() {
            });

            // Cancelling closes every companion panel. The getters create any panel that does not
            // exist yet before checking whether it is showing.
            mainMenu.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (actionPopup != null && actionPopup.isShowing()) {
                        actionPopup.dismiss();
                    }
                    if (getTopBar().isShowing()) {
                        getTopBar().dismiss();
                    }
                    if (getMoreMenu().isShowing()) {
                        getMoreMenu().dismiss();
                    }
                    if (getSettingsDialog().isShowing()) {
                        getSettingsDialog().dismiss();
                    }
                    getWindow().closeAllPanels();
                }
            });
        } else {
            // This branch runs on every call after the first. Item 12 and the comment item are
            // added again and the menu refreshed, using the current metrics.
            DisplayMetrics mDisplayMetrics = getResources()
                    .getDisplayMetrics();
            int width = mDisplayMetrics.widthPixels;
            int height = mDisplayMetrics.heightPixels;
            // Width greater than height means the screen is currently landscape, so item 12
            // carries the other orientation's label.
            if (width > height) {
                mainMenu.addItem(12, "竖屏",
                        R.drawable.menu_icon_landscape, false);
            } else {
                mainMenu.addItem(12, "横屏",
                        R.drawable.menu_icon_landscape, false);
            }

            if (readMode == 1
                    || (currentMark != null && currentMark.getBookId() > 0)) {
                int count = 0;
                if(onlineChapterLoader != null && onlineChapterLoader.getCurrentChapter() != null){
                    count = onlineChapterLoader.getCurrentChapter().getBookInfo().getCommentCount();
                }
                mainMenu.addItem(14, "评论", R.drawable.readerpage_comment_icon_selector,
                        false, count);
            }
            mainMenu.refresh();
        }
        return mainMenu;
    }

}
