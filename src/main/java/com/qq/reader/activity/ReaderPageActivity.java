package com.qq.reader.activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.appconfig.DeviceConfig;
import com.qq.reader.common.charge.voucher.manager.VoucherManager;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.db.handle.DbHandle;
import com.qq.reader.common.download.task.DownloadTaskManager;
import com.qq.reader.common.download.task.TaskStateInfo;
import com.qq.reader.common.download.task.TaskStateListener;
import com.qq.reader.common.download.task.state.TaskStateEnum;
import com.qq.reader.common.drm.callback.DrmListener;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.MonitorConfig;
import com.qq.reader.common.monitor.ReaderLog;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.common.utils.UiUtils;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.callback.BuyListener;
import com.qq.reader.cservice.download.book.DownloadBookManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineReadConfig;
import com.qq.reader.cservice.onlineread.OnlineReader;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.buy.BuyInfoProvider;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.readpage.PageFooter;
import com.qq.reader.module.readpage.ReadPageController;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.module.readpage.TouchAreaHelper;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.AlertDialog;
import com.qq.reader.view.BookmarkView;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.DialogView;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.HelpScrollLayout;
import com.qq.reader.view.LightPanel;
import com.qq.reader.view.MainMenu;
import com.qq.reader.view.PageAdvertismentView;
import com.qq.reader.view.PageHeader;
import com.qq.reader.view.PopupDialogView;
import com.qq.reader.view.PopupMenuView;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.ReaderMenuView;
import com.qq.reader.view.ReaderOverlayView;
import com.qq.reader.view.ReaderSettingsMenu;
import com.qq.reader.view.ReaderToast;
import com.qq.reader.view.ToolbarView;
import com.qq.reader.view.TopBarPanel;
import com.qq.reader.view.popup.ActionPopup;
import com.qq.reader.view.popup.action.ActionPopupListener;
import com.qq.reader.view.web.JsBridge;
import com.qq.reader.view.web.WebViewListener;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity
    implements
    ServiceConnection,
    SensorEventListener,
    DrmListener,
    BuyListener,
    DownloadListener,
    ReaderPageSwither.PageEventListener,
    ReadPageController.Callback,
    ActionPopupListener,
    PopupWindowHost.MenuListener,
    WebViewListener,
    ReaderMenuView.SettingsListener
{

    /**
     * Runs on the timer thread. It passes the item to the handler as message 1208 rather than
     * touching views from this thread.
     */
    private class AdvFetchTask extends TimerTask{
        @Override
        public void run() {
            // Only the first entry of the list is used. A null or empty list posts nothing and
            // schedules no dismissal.
            List<AdvItem> advList = AdvManager.getInstance(getApplicationContext()).getAdvList("100101");
            if(advList != null && advList.size() > 0){
                AdvItem item = advList.get(0);

                if(item != null){
                    // The status change is saved through AdvManager before the message is sent, so
                    // the stored item already carries the new status when it is shown.
                    item.setStatus(0);
                    AdvManager.getInstance(getApplicationContext()).update(item);

                    Message msg = handler.obtainMessage();
                    msg.obj = item;
                    msg.what = 1208;
                    handler.sendMessage(msg);
                    // Each shown ad gets its own dismissal: 15000 ms later AdDismissTask posts
                    // message 1209 on the second timer.
                    advTimer2.schedule(new AdDismissTask(), 15000L);
                }
            }
        }
    }

    private class AdDismissTask extends TimerTask{
        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            msg.what = 1209;
            handler.sendMessage(msg);
        }
    }

    private class StatePair {
        boolean first;
        boolean second;
    }

    private OnlineLoader onlineReadManager;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver downloadReceiver;
    private IntentFilter batteryFilter;
    private PageAdvertismentView adView;
    private Timer advTimer;
    private Timer advTimer2;
    private int lastWidth;
    private int lastHeight;
    private int brightnessMode;
    private TopBarPanel topBarPanel;
    private ActionPopup actionPopup;
    private ChapterLoader onlineChapterLoader;
    private BuyInfoProvider buyInfoProvider;
    private boolean chapterLoaded;
    private MainMenu mainMenu;
    private PageFooter pageFooter;
    private volatile BookParser bookParser;
    private HelpScrollLayout helpLayout;
    private ImageView helpImage;
    private IBook book;
    private BookmarkView bookmarkView;
    private int bookmarkViewWidth;
    private int bookmarkViewHeight;
    private PageHeader pageHeader;
    private BrightnessPanel menuPanel;
    private ReaderMenuView bottomView;
    private PopupMenuView menuView2;
    private ReaderOverlayView adView2;
    private PopupDialogView firstPopup;
    private DialogView bottomDialog;
    private DialogView extraDialog;
    private ProgressDialog progressDialog;
    private OnlineReader onlineCallback;
    private ToolbarView noteDialog;
    private LightPanel lightPanel;
    private DialogView promptView;
    private IBook.BookInfo bookInfo;
    private FlipContainerLayout flipContainer;
    private ReaderEndPager endPager;
    private ImageView coverImage;
    private boolean activeTextShown;
    private BroadcastReceiver receiver;
    private ReadPageManager pageLoader;
    private int chargeCount;
    private boolean continueReadShown;
    private String addFrom;
    private AlertDialog alertDialog;
    private boolean dbTaskQueued;
    private DownloadListener downloadCallback;
    private ReaderSettingsMenu loadingView;
    private PopupWindowHost menuController;
    private boolean fromWidget;
    private final String bookLocalIdKey;
    public final int FLAG_A;
    public final int modeOne;
    public final int modeTwo;
    public final int modeThree;
    public final int FLAG_B;
    public final int modeFive;
    public final int modeSix;
    public final int modeSeven;
    public final int modeEight;
    public final int actionBuyChapter;
    public final int FLAG_C;
    public final int FLAG_D;
    public final int modeTwelve;
    @Deprecated
    public final int actionLegacyBuy;
    public final int modeFourteen;
    public boolean keepScreenOn;
    private int errorCode;
    public ReaderPageSwither pageSwitcher;
    private boolean bookLoaded;
    private boolean chapterReady;
    private boolean dialogShown;
    private Mark currentMark;
    private int bookType;
    volatile boolean active;
    private int lastChapterId;
    private int lastOffset;
    private final int maxPages;
    private final int menuCloseId;
    private final int autoTurnInterval;
    private boolean addedToShelf;
    private boolean flagB;
    Sensor lightSensor;
    private int bookType2;
    private int readMode;
    private int activeEvent;
    private final int defaultOrder;
    private final int chapterLimit;
    private boolean autoTurn;
    private DownloadBookManager downloadManager;
    private JsBridge jsBridge;
    private final VoucherManager voucherManager;
    private long lastPageTime;
    private DbHandle dbHandler;
    /**
     * 下载管理的数据处理
     */
    private TaskStateListener downloadListener;
    private boolean buyingInProgress;
    private ReaderToast toast;
    private boolean cloudFlag;
    private boolean cloudPending;
    public String bookIdFilter;
    public String chargeKey;
    public String countKey;
    private BroadcastReceiver chapterDownloadReceiver;
    private Mark[] chapterMarks;
    int chapterIndex;
    boolean chargeRequested;
    boolean buyAfterRecharge;

    public ReaderPageActivity()
    {
        bookLocalIdKey = "ReaderPage";
        FLAG_A = 0;
        modeOne = 1;
        modeTwo = 2;
        modeThree = 3;
        FLAG_B = 4;
        modeFive = 5;
        modeSix = 6;
        modeSeven = 7;
        modeEight = 8;
        actionBuyChapter = 9;
        FLAG_C = 10;
        FLAG_D = 11;
        modeTwelve = 12;
        actionLegacyBuy = 13;
        modeFourteen = 14;
        keepScreenOn = false;
        errorCode = -1;
        pageSwitcher = null;
        bookLoaded = true;
        chapterReady = false;
        dialogShown = false;
        currentMark = null;
        bookType = 0;
        active = false;
        lastChapterId = 0;
        lastOffset = 0;
        maxPages = 0;
        menuCloseId = 1;
        autoTurnInterval = 2;
        addedToShelf = false;
        flagB = false;
        lightSensor = null;
        bookType2 = 0;
        readMode = 0;
        activeEvent = -1;
        defaultOrder = 10001;
        chapterLimit = 10002;
        autoTurn = true;
        downloadManager = null;
        jsBridge = null;
        voucherManager = new VoucherManager();
        lastPageTime = 0L;
        dbHandler = null;
        // Turns download task state changes into handler messages: 8001 for progress, 8003 for
        // install, 8018 for failure. No view is touched from the calling thread.
        downloadListener = new TaskStateListener()
        {
            @Override
            public void onTaskStateChanged(TaskStateInfo PTaskInfo)
            {
                Message message;
                TaskStateEnum mNewStat = PTaskInfo.getNewState();
                TaskStateEnum mOldStat = PTaskInfo.getOldState();
                DownloadBookTask downloadTask = (DownloadBookTask) PTaskInfo.getTask();
                // With no current mark, every task passes this filter. Otherwise only the task
                // whose id equals the mark's book id is reported.
                if (downloadTask != null
                        && (currentMark == null || downloadTask.getId() == currentMark.getBookId()))
                {
                    boolean isTry = "trial".equals(downloadTask.getBookFormat());
                    if (mNewStat == TaskStateEnum.Started)
                    {
                        int progress = 0;
                        // Skipping a size of 0 or less avoids dividing by zero, so progress stays
                        // 0 until the size is known. The math is done in float and truncated, e.g.
                        // 512 of 2048 bytes gives 25.
                        if (downloadTask.getSize() > 0)
                            progress = (int) ((downloadTask.getCurrentSize() * 100.0F) / (float) downloadTask.getSize());
                        // Progress is posted only while reading a DownloadMark. Other marks get
                        // the install and failure messages but no percentages.
                        if (currentMark != null && (currentMark instanceof DownloadMark))
                        {
                            message = Message.obtain();
                            message.what = 8001;
                            message.arg1 = 1;
                            message.obj = progress;
                            handler.sendMessage(message);
                        }
                    }
                    else if (mNewStat == TaskStateEnum.Installing && mOldStat != TaskStateEnum.Installing)
                    {
                        message = Message.obtain();
                        message.what = 8003;
                        // arg1 is 1 when the book format is "trial" and 0 otherwise. obj carries
                        // the task id.
                        message.arg1 = ((!isTry) ? 0 : 1);
                        message.obj = downloadTask.getId();
                        handler.sendMessage(message);
                    }
                    else if( (mNewStat == TaskStateEnum.Failed && mOldStat != TaskStateEnum.Failed) ||
                            (mNewStat == TaskStateEnum.DeactivePrepared && mOldStat != TaskStateEnum.DeactivePrepared) ||
                            (mNewStat == TaskStateEnum.DeactiveStarted && mOldStat != TaskStateEnum.DeactiveStarted))
                        // 下载失败或下线失败
                    {
                        message = Message.obtain();
                        message.what = 8018;
                        message.arg1 = 1;
                        handler.sendMessage(message);
                    }
                }
            }
        };
        buyingInProgress = false;
        toast = null;
        cloudFlag = false;
        cloudPending = false;
        bookIdFilter = "CLOUD_SYN_TASK_RESULT_BOOKID";
        chargeKey = "CLOUD_SYN_TASK_RESULT_CHAPTERID";
        countKey = "CLOUD_SYN_TASK_RESULT_OFFSET";
        chapterDownloadReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Actions are matched ignoring case. Any other action is ignored.
                if("com.qq.reader.chapter.DownloadSucess".equalsIgnoreCase(action)){
                    ReaderPageActivity.this.getHandler().obtainMessage(21007).sendToTarget();
                }else if("com.qq.reader.chapter.DownloadFailed".equalsIgnoreCase(action)){
                    ReaderPageActivity.this.getHandler().obtainMessage(21008).sendToTarget();
                }
            }
        };
        chapterMarks = null;
        chapterIndex = 0;
        chargeRequested = false;
        buyAfterRecharge = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventLogger.onEvent("event_F888", null, ReaderApplication.getInstance());
        setTitleBarEnabled(false);
        setSlideBackEnabled(false);
        // Manager 1001 must be a DownloadBookManager or this cast throws. The listener is
        // registered for every TaskStateEnum value and does its own filtering.
        downloadManager = (DownloadBookManager) DownloadTaskManager.getManager(1001);
        downloadManager.registerListener(TaskStateEnum.values(), downloadListener);
        dbHandler = DbHandle.getInstance();
        // Any failure while reading the intent is only logged. bookType2 then keeps its earlier
        // value (0 from the constructor) and is still passed to MonitorConfig below.
        try {
            readBookTypeFromIntent();
        } catch (Exception e) {
            ReaderLog.error("readerpage", "readerpage getBookTypeFromIntent exception : " + e.toString());
        }
        MonitorConfig.getInstance().setBookType(bookType2);
        MonitorConfig.getInstance().start();
        flagB = false;
        OnlineReadConfig.inReadPage = true;
        // 1024: WindowManager.LayoutParams.FLAG_FULLSCREEN
        lastWidth = AppConfig.AppConfigHolder.isFullScreen(getApplicationContext()) ? 1024 : 0;
        applyScreenLayout();
        // Stores 1 for immersive full screen and 0 otherwise.
        lastHeight = AppConfig.AppConfigHolder.isImmersiveFullScreen(getApplicationContext()) ? 1 : 0;
        setOrientation(AppConfig.AppConfigHolder.getOrientation(getApplicationContext()));
        CommonConfig.setEnabled(false);
        brightnessMode = AppConfig.AppConfigHolder.getBrightnessMode(getApplicationContext());
        // pageSwitcher is null until this call, so the listeners and core setup below must stay
        // after it.
        initReaderView();
        applyReadConfig();
        pageSwitcher.setOnAreaClickListener(new ReaderPageSwither.OnAreaClickListener()
                {
                    @Override
                    public boolean onAreaClick(View view, MotionEvent mevent)
                    {
                        boolean upClickdown;

                        // Taps are consumed as "not handled" while the book is not loaded or a
                        // flip animation is running.
                        if(!bookLoaded)
                        {
                            upClickdown = false;
                        }else if(pageSwitcher.isFlipping())
                        {
                            upClickdown = false;
                        }else
                        {
                            boolean leftpager = pageSwitcher.getTopPage().isDoublePage();
                            // On a double page, x is shifted left by half the page width only for
                            // the special-area check. TouchAreaHelper below still gets the raw x.
                            int mousemoveX = (int)(leftpager ? mevent.getX() - pageSwitcher.getTopPage().getWidth() / 2 : mevent.getX());
                            if(!((ReaderPageSwither)view).clickSpecialArea(mousemoveX, (int)mevent.getY()))
                            {  //非特殊区域

                                // While the active text is shown, taps outside special areas do
                                // nothing.
                                if(activeTextShown){
                                    upClickdown = false;
                                }else{
                                    // Area 0 moves forward. Area 1 goes to the next page or back,
                                    // depending on the left-tap setting. Area 2 opens the menu and
                                    // logs an event. Every other area is ignored.
                                    switch (TouchAreaHelper.getArea(view, mevent.getX(), mevent.getY())){
                                        case 0:
                                            scrollPageForward();
                                            break;
                                        case 1:
                                            if(AppConfig.AppConfigHolder.isLeftTapNextPage(getApplicationContext()))
                                                pageSwitcher.turnNextPage();
                                            else
                                                scrollPageBackward();
                                            break;
                                        case 2:
                                            ReaderPageActivity.this.openOptionsMenu();
                                            EventLogger.onEvent("event_B2", null, ReaderPageActivity.this);
                                            break;
                                        default:
                                            break;
                                    }
                                    upClickdown = false;
                                }
                            }else
                            {
                                // After a special area was hit on a double page, both halves are
                                // redrawn. Only this branch returns true.
                                if(leftpager)
                                    pageSwitcher.refreshPage(PageIndex.current_left, PageIndex.current_right);
                                upClickdown = true;
                            }
                        }
                        return upClickdown;
                    }
                });
        pageSwitcher.setOnMiddleTouchListener(new ReaderPageSwither.OnMiddleTouchListener()
                {
                    @Override
                    public boolean onMiddleTouch(int touchcmd)
                    {
                        // The middle touch is handled unless disabled, but false is always
                        // returned either way.
                        if(!AppConfig.AppConfigHolder.isMiddleTouchDisabled(getApplicationContext()))
                        {
                            ReaderUtils.handleMiddleTouch(ReaderPageActivity.this, touchcmd);
                        }
                        return false;
                    }
                });
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())){
                    // Missing extras fall back to level 0 and scale 100, so the footer then shows
                    // 0 of 100.
                    int valnow = intent.getIntExtra("level", 0);
                    int valall = intent.getIntExtra("scale", 100);
                    pageFooter.setBattery(valnow, valall);
                }
            }
        };
        showHelpScroll();
        batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");

        pageSwitcher.getBookCore().setHandler(handler);

        pageSwitcher.getBookCore().getController().setCallback(this);
        pageLoader = new ReadPageManager(getApplicationContext(), handler, 1);
        setStatPageName("readerpage");
        if (DeviceConfig.isHardwareAccelerated()) {
            // WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            getWindow().setFlags(16777216, 16777216);
        }
    }

    @Override
    public void openOptionsMenu() {

        Configuration config = getResources().getConfiguration();

        // When the screen size class is above LARGE, the shared configuration is set to LARGE only
        // for the duration of the super call. It is then restored at once, so the rest of the app
        // sees the real layout.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    @Override
    public boolean useDefaultSetting() {
        return false;
    }

    /**
     * Does nothing when full screen is off. Unlike applyScreenLayout, it never clears full screen.
     */
    private void applyFullScreen(boolean fullScreen) {
        if (AppConfig.AppConfigHolder.isFullScreen(getApplicationContext())) {
            if (!AppConfig.AppConfigHolder.isImmersiveFullScreen(getApplicationContext())) {
                UiUtils.setFullScreen(this, fullScreen);
            } else {
                UiUtils.setImmersiveFullScreen(this, fullScreen);
            }
        }
    }

    /**
     * Full screen off always clears the flags. Otherwise the immersive setting picks between the
     * two full-screen modes.
     */
    private void applyScreenLayout() {
        if (AppConfig.AppConfigHolder.isFullScreen(getApplicationContext())) {
            if (!AppConfig.AppConfigHolder.isImmersiveFullScreen(getApplicationContext())) {
                UiUtils.setFullScreen(this, true);
            } else {
                UiUtils.setImmersiveFullScreen(this, true);
            }
        } else {
            UiUtils.clearFullScreen(this);
        }
    }

    /**
     * The static flag is cleared before the layer is shown, so the help appears at most once until
     * something sets the flag again.
     */
    private void showHelpScroll() {
        if (!CommonConfig.showReadHelp) {
            return;
        }
        CommonConfig.showReadHelp = false;
        helpLayout = (HelpScrollLayout) findViewById(com.qq.reader.lite.tgxcj.R.id.helpScrollView);
        helpLayout
                .setCallback(new HelpScrollLayout.Callback() {
                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onTouch(View view, float moveX, float moveY) {
                        handleHelpLayerTouch(view, moveX, moveY);
                    }
                });
        helpImage = (ImageView) findViewById(com.qq.reader.lite.tgxcj.R.id.helpScrollView_imgview);
        helpImage.setImageResource(com.qq.reader.lite.tgxcj.R.drawable.read_info);
        helpLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets bookType2 from the file extension: 1 for .teb, .epub, .trial and .qteb, 4 for .umd, 2
     * for anything else. The path is lowercased first, so "Book.EPUB" gives 1.
     */
    private void readBookTypeFromIntent() {
        Intent intent = this.getIntent();
        String action = intent.getAction();
        String filepath;
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getData();
            // A VIEW or SEND intent without data falls back to EXTRA_STREAM. If both are null,
            // getPath throws and onCreate's catch takes over.
            if (uri == null) {
                uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            filepath = uri.getPath();
            // A null or empty path leaves bookType2 unchanged.
            if (filepath != null && !filepath.equals("")) {
                filepath = filepath.toLowerCase();
                if (filepath.endsWith(".teb") || filepath.endsWith(".epub") || filepath.endsWith(".trial") || filepath.endsWith(".qteb")) {
                    bookType2 = 1;
                } else if (filepath.endsWith(".umd")) {
                    bookType2 = 4;
                } else{
                    bookType2 = 2;
                }
            }
        } else {
            Bundle bundle = getIntent().getExtras();

            // An online book is type 2 without looking at a path. Otherwise the "filepath" extra
            // is required and lowercased before matching.
            boolean fromOnline = bundle.getBoolean("com.qq.reader.fromonline");
            if (fromOnline) {
                bookType2 = 2;
            } else {
                filepath = bundle.getString("filepath").toLowerCase();
                if (filepath.endsWith(".teb") || filepath.endsWith(".epub") || filepath.endsWith(".trial") || filepath.endsWith(".qteb")) {
                    bookType2 = 1;
                } else if (filepath.endsWith(".umd")) {
                    bookType2 = 4;
                } else{
                    bookType2 = 2;
                }
            }
        }
        // For type 1 books, read mode 1 is replaced by 2 and orientation 0 by 1. Both are written
        // to the app config, so the change outlasts this book.
        if(bookType2 == 1){
            if(AppConfig.AppConfigHolder.getReadMode(getApplicationContext()) == 1){
                AppConfig.AppConfigHolder.setReadMode(getApplicationContext(), 2);
            }
            if(AppConfig.AppConfigHolder.getOrientation(getApplicationContext()) == 0){
                AppConfig.AppConfigHolder.setOrientation(getContext(), 1);
            }
        }
    }
}
