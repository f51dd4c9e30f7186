package com.qq.reader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.qq.reader.ActivityJumper;
import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.appconfig.DeviceConfig;
import com.qq.reader.appconfig.UrlParams;
import com.qq.reader.common.charge.voucher.VoucherHelper;
import com.qq.reader.common.charge.voucher.manager.VoucherManager;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.db.handle.BookDataHandler;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.BookMonitorDbHelper;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.db.handle.ChapterMarkDbHandle;
import com.qq.reader.common.db.handle.CloudBookDbHandle;
import com.qq.reader.common.db.handle.DbHandle;
import com.qq.reader.common.db.handle.FreeBookDbHandler;
import com.qq.reader.common.db.handle.MonitorRecordDbHandle;
import com.qq.reader.common.db.handle.OnlineBookDbHandler;
import com.qq.reader.common.db.handle.ReadHistoryHandler;
import com.qq.reader.common.db.handle.RemarkDao;
import com.qq.reader.common.download.task.DownloadTaskManager;
import com.qq.reader.common.download.task.TaskStateInfo;
import com.qq.reader.common.download.task.TaskStateListener;
import com.qq.reader.common.download.task.state.TaskStateEnum;
import com.qq.reader.common.drm.DrmChecker;
import com.qq.reader.common.drm.callback.DrmListener;
import com.qq.reader.common.imageloader.ImageLoader;
import com.qq.reader.common.imageloader.ImageOptions;
import com.qq.reader.common.login.LoginCallback;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.login.model.LoginUser;
import com.qq.reader.common.login.model.UserProfileParser;
import com.qq.reader.common.monitor.AppTaskStarter;
import com.qq.reader.common.monitor.BookSourceTracker;
import com.qq.reader.common.monitor.ErrorReporter;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.MonitorConfig;
import com.qq.reader.common.monitor.MonitorLogger;
import com.qq.reader.common.monitor.MonitorReporter;
import com.qq.reader.common.monitor.MonitorSender;
import com.qq.reader.common.monitor.ReaderLog;
import com.qq.reader.common.monitor.debug.DebugLog;
import com.qq.reader.common.monitor.record.BookMarkMonitorItem;
import com.qq.reader.common.monitor.record.BookMonitorKeys;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.common.readertask.ordinal.ReaderIOTask;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.common.readertask.protocol.ProfileNetTask;
import com.qq.reader.common.readertask.protocol.QueryBookIntroTask;
import com.qq.reader.common.readertask.protocol.QueryUserBalanceTask;
import com.qq.reader.common.readertask.protocol.RentBookQueryTask;
import com.qq.reader.common.readertask.protocol.RentBookTask;
import com.qq.reader.common.readertask.protocol.VoteTypeQueryTask;
import com.qq.reader.common.utils.CommonUtility;
import com.qq.reader.common.utils.JumpUtils;
import com.qq.reader.common.utils.NetworkUtils;
import com.qq.reader.common.utils.PageState;
import com.qq.reader.common.utils.ReadIntentHandler;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.common.utils.SyncUtils;
import com.qq.reader.common.utils.UiUtils;
import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.common.web.js.JSDownLoad;
import com.qq.reader.common.web.js.JSLogin;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.bookfollow.BookFollowHelper;
import com.qq.reader.cservice.buy.book.BookBuyTask;
import com.qq.reader.cservice.buy.callback.BuyListener;
import com.qq.reader.cservice.buy.callback.BuyResult;
import com.qq.reader.cservice.buy.chapter.ChapterBuyTask;
import com.qq.reader.cservice.cloud.CloudReadProgress;
import com.qq.reader.cservice.cloud.CloudSyncManager;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.BookDownloadThread;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.download.book.DownloadResult;
import com.qq.reader.cservice.download.book.PermissionCheckTask;
import com.qq.reader.cservice.onlineread.OnlineChapterDownloadTask;
import com.qq.reader.cservice.onlineread.OnlineFileHelper;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineReadConfig;
import com.qq.reader.cservice.onlineread.OnlineReader;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.cloud.CloudBook;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.framework.mark.MarkHelper;
import com.qq.reader.framework.mark.UserMark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.bookchapter.ChapterCacheManager;
import com.qq.reader.module.bookchapter.buy.BuyInfoProvider;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.bookchapter.online.LimitFreeBook;
import com.qq.reader.module.bookchapter.online.OnlineBookRecord;
import com.qq.reader.module.bookchapter.online.OnlineChapter2;
import com.qq.reader.module.bookchapter.online.OnlineChapter;
import com.qq.reader.module.bookshelf.BookshelfHelper;
import com.qq.reader.module.bookstore.qnative.activity.NativeBookStoreEndPageActivity;
import com.qq.reader.module.readpage.AddLimitFreeBook2DBTask;
import com.qq.reader.module.readpage.InputCallback;
import com.qq.reader.module.readpage.PageCache;
import com.qq.reader.module.readpage.PageEventListener;
import com.qq.reader.module.readpage.PageFooter;
import com.qq.reader.module.readpage.PageLayoutHelper;
import com.qq.reader.module.readpage.PageListener;
import com.qq.reader.module.readpage.PageViewFactory;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReaderDialogFactory;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.module.readpage.ReaderTextPageView;
import com.qq.reader.module.readpage.TouchAreaHelper;
import com.qq.reader.module.readpage.voteview.RoundBorderDrawable;
import com.qq.reader.qurl.JumpActivityParameter;
import com.qq.reader.readengine.cache.EngineCache;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.fileparse.LocalBookParser;
import com.qq.reader.readengine.fileparse.OnlineFileParser;
import com.qq.reader.readengine.fileparse.TxtBookParser;
import com.qq.reader.readengine.fileparse.UmdBookParser;
import com.qq.reader.readengine.helper.EngineHelper;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.kernel.impl.SpecialBookCore;
import com.qq.reader.readengine.kernel.layout.LayoutBookInput;
import com.qq.reader.readengine.kernel.typeset.TypesetParser;
import com.qq.reader.readengine.model.BookTxt;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.BookUmd;
import com.qq.reader.readengine.model.ChapterItem;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.readengine.search.SearchResult;
import com.qq.reader.view.AlertDialog;
import com.qq.reader.view.BookmarkView;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.DialogView;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.FlipLayout;
import com.qq.reader.view.FontPanel;
import com.qq.reader.view.HelpScrollLayout;
import com.qq.reader.view.LightPanel;
import com.qq.reader.view.MainMenu;
import com.qq.reader.view.PageAdvertismentView;
import com.qq.reader.view.PageHeader;
import com.qq.reader.view.PanelDismissListener;
import com.qq.reader.view.PopupMenuView;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.ReaderMenuView;
import com.qq.reader.view.ReaderOverlayView;
import com.qq.reader.view.ReaderSettingsMenu;
import com.qq.reader.view.ReaderToast;
import com.qq.reader.view.ToolbarView;
import com.qq.reader.view.TopBarPanel;
import com.qq.reader.view.animation.AnimationProvider;
import com.qq.reader.view.menu.MenuItemListener;
import com.qq.reader.view.popup.ActionPopup;
import com.qq.reader.view.web.WebDialog;
import com.qq.reader.view.web.WebViewListener;

import format.epub.common.book.BookEPub;
import format.epub.common.cache.EpubCacheManager;
import format.epub.common.utils.EpubUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderPageActivity extends ReaderBaseActivity
    implements
    ServiceConnection,
    SensorEventListener,
    DrmListener,
    BuyListener,
    DownloadListener,
    ReaderPageSwither.PageSwitchListener,
    PageListener.Callback,
    ActionPopup.ActionPopupListener,
    PopupWindowHost.MenuListener,
    WebViewListener,
    BrightnessPanel.SettingsListener
{

    private OnlineLoader onlineReadManager;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver chapterReceiver;
    private IntentFilter batteryFilter;
    private PageAdvertismentView adView;
    private Timer advTimer;
    private Timer advDismissTimer;
    private int fullScreenFlag;
    private int immersiveFlag;
    private int brightnessMode;
    private ActionPopup actionPopup;
    private ChapterLoader onlineChapterLoader;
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
    private PopupMenuView popupMenuView;
    private ReaderOverlayView overlayView;
    private DialogView firstPopup;
    private DialogView bottomDialog;
    private DialogView extraDialog;
    private ProgressDialog progressDialog;
    private OnlineReader onlineCallback;
    private ToolbarView noteDialog;
    private LightPanel lightPanel;
    private DialogView promptView;
    private IBook.VoteInfo voteInfo;
    private FlipContainerLayout flipContainer;
    private ReaderEndPager endPager;
    private ImageView fingerGuideImage;
    private boolean fingerGuideShown;
    private BroadcastReceiver errorReceiver;
    private ReadPageManager pageLoader;
    private int chargeCount;
    private boolean continueReadShown;
    private String addFrom;
    private AlertDialog continueReadDialog;
    private boolean dbTaskQueued;
    private DownloadListener downloadCallback;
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
    public boolean orientationToggled;
    private int errorCode;
    public ReaderPageSwither pageSwitcher;
    private boolean bookLoaded;
    private boolean chapterReady;
    private boolean dialogShown;
    private Mark currentMark;
    private int bookType;
    volatile boolean active;
    private int lastChapterId;
    private int bookSource;
    private final int maxPages;
    private final int menuCloseId;
    private final int autoTurnInterval;
    private boolean addedToShelf;
    private boolean windowFocusReceived;
    Sensor lightSensor;
    private int fileBookType;
    private int readMode;
    private int activeEvent;
    private final int defaultOrder;
    private final int chapterLimit;
    private boolean autoTurn;
    private BookDownloadManager downloadManager;
    private WebDialog webDialog;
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
    public String cloudBookIdKey;
    public String cloudChapterIdKey;
    public String cloudOffsetKey;
    private BroadcastReceiver chapterDownloadReceiver;
    private Mark[] chapterMarks;
    int chapterIndex;
    boolean chargeRequested;
    boolean buyAfterRecharge;
    private int actionToAuth;
    private int extraValue;
    private BuyInfoProvider chapterLoader;
    private FontPanel fontPanel;
    private boolean activeState;
    private boolean pendingState;
    private static final int WHAT_REFRESH_ADV = 1208;
    private static final int WHAT_AUTO_DISMISS_ADV = 1209;
    /**
     * 600000 ms is 10 minutes. DELAY_AUTO_DISMISS is 15000 ms, i.e. 15 seconds.
     */
    private static final int DELAY_REFRESH_ADV = 600000;
    private static final int DELAY_AUTO_DISMISS = 15000;
    private int readerState;
    private TopBarPanel topBarPanel;
    private boolean chapterJumped;
    private boolean chapterLoadFailed;
    private DialogView topPopup;
    private boolean needRestoreCoords;
    int pendingChapterId;
    private ReaderSettingsMenu settingsMenu;
    private boolean loadingShown;
    private int payType;
    private boolean onlineChapterLoaded;
    private boolean guideShown;
    private boolean menuShown;
    private int displayType;
    private int savedOrientation;
    private int cachedsize;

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
        orientationToggled = false;
        errorCode = -1;
        pageSwitcher = null;
        bookLoaded = true;
        chapterReady = false;
        dialogShown = false;
        currentMark = null;
        bookType = 0;
        active = false;
        lastChapterId = 0;
        bookSource = 0;
        maxPages = 0;
        menuCloseId = 1;
        autoTurnInterval = 2;
        addedToShelf = false;
        windowFocusReceived = false;
        lightSensor = null;
        fileBookType = 0;
        readMode = 0;
        activeEvent = -1;
        defaultOrder = 10001;
        chapterLimit = 10002;
        autoTurn = true;
        downloadManager = null;
        webDialog = null;
        voucherManager = new VoucherManager();
        lastPageTime = 0L;
        dbHandler = null;
        // Turns download task state changes into handler messages: 8001 for progress, 8003 for
        // install, 8018 for failure. No view is touched from the calling thread.
        downloadListener = new TaskStateListener()
        {
            @Override
            public void onTaskStateChanged(TaskStateInfo taskInfo)
            {
                Message message;
                TaskStateEnum newState = taskInfo.getNewState();
                TaskStateEnum oldState = taskInfo.getOldState();
                DownloadBookTask downloadTask = (DownloadBookTask) taskInfo.getTask();
                // With no current mark, every task passes this filter. Otherwise only the task
                // whose id equals the mark's book id is reported.
                if (downloadTask != null
                        && (currentMark == null || downloadTask.getId() == currentMark.getBookId()))
                {
                    boolean isTry = "trial".equals(downloadTask.getBookFormat());
                    if (newState == TaskStateEnum.Started)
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
                    else if (newState == TaskStateEnum.Installing && oldState != TaskStateEnum.Installing)
                    {
                        message = Message.obtain();
                        message.what = 8003;
                        // arg1 is 1 when the book format is "trial" and 0 otherwise. obj carries
                        // the task id.
                        message.arg1 = ((!isTry) ? 0 : 1);
                        message.obj = downloadTask.getId();
                        handler.sendMessage(message);
                    }
                    else if( (newState == TaskStateEnum.Failed && oldState != TaskStateEnum.Failed) ||
                            (newState == TaskStateEnum.DeactivePrepared && oldState != TaskStateEnum.DeactivePrepared) ||
                            (newState == TaskStateEnum.DeactiveStarted && oldState != TaskStateEnum.DeactiveStarted))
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
        cloudBookIdKey = "CLOUD_SYN_TASK_RESULT_BOOKID";
        cloudChapterIdKey = "CLOUD_SYN_TASK_RESULT_CHAPTERID";
        cloudOffsetKey = "CLOUD_SYN_TASK_RESULT_OFFSET";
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


    /**
     * Runs on the timer thread, so the ad is handed to the main-thread handler as message 1208
     * instead of being shown here. Only the first ad in the list is used.
     */
    private class AdvFetchTask extends TimerTask {
        @Override
        public void run() {
            List<AdvItem> readerAdList = AdvManager.getInstance(getApplicationContext()).getAdvList("100101");
            if (readerAdList != null && readerAdList.size() > 0) {
                AdvItem successBitmapAdv = readerAdList.get(0);
                if (successBitmapAdv != null) {
                    // The ad is marked with status 0 and saved before it is shown.
                    successBitmapAdv.setStatus(0);
                    AdvManager.getInstance(getApplicationContext()).updateAdv(successBitmapAdv);

                    Message m = handler.obtainMessage();
                    m.obj = successBitmapAdv;
                    m.what = WHAT_REFRESH_ADV;
                    handler.sendMessage(m);//调用主线程的handler显示
                    // Schedules AdDismissTask 15 seconds after the ad is posted, which sends
                    // message 1209.
                    advDismissTimer.schedule(new AdDismissTask(), DELAY_AUTO_DISMISS);

                }
            }
        }
    }

    private class AdDismissTask extends TimerTask{
        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            msg.what = WHAT_AUTO_DISMISS_ADV;
            handler.sendMessage(msg);
        }
    }

    private class PageFlags {

        boolean enabledFlag;
        boolean hasNextFile;
    }

    private class BooleanPair {
        boolean first;
        boolean second;
    }

    private class LoadState {
        boolean loading;
        boolean loaded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventLogger.onEvent("event_F888", null, ReaderApplication.getApplicationImp());
        setTitleBarEnabled(false);
        setSlideBackEnabled(false);
        // Manager 1001 must be a BookDownloadManager or this cast throws. The listener is
        // registered for every TaskStateEnum value and does its own filtering.
        downloadManager = (BookDownloadManager) DownloadTaskManager.getManager(DownloadTaskManager.MANAGER_BOOK);
        downloadManager.registerListener(TaskStateEnum.values(), downloadListener);
        dbHandler = DbHandle.getInstance();
        // Any failure while reading the intent is only logged. fileBookType then keeps its earlier
        // value (0 from the constructor) and is still passed to MonitorConfig below.
        try {
            readBookTypeFromIntent();
        } catch (Exception e) {
            ReaderLog.e("readerpage", "readerpage getBookTypeFromIntent exception : " + e.toString());
        }
        MonitorConfig.getInstance().setBookType(fileBookType);
        MonitorConfig.getInstance().start();
        windowFocusReceived = false;
        OnlineReadConfig.inReadPage = true;
        // 1024: WindowManager.LayoutParams.FLAG_FULLSCREEN
        fullScreenFlag = AppConfig.AppConfigHolder.isFullScreen(getApplicationContext()) ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0;
        applyScreenLayout();
        // Stores 1 for immersive full screen and 0 otherwise.
        immersiveFlag = AppConfig.AppConfigHolder.isImmersiveFullScreen(getApplicationContext()) ? 1 : 0;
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
                    public boolean onAreaClick(View view, MotionEvent event)
                    {
                        boolean handled;

                        // Taps are consumed as "not handled" while the book is not loaded or a
                        // flip animation is running.
                        if(!bookLoaded)
                        {
                            handled = false;
                        }else if(pageSwitcher.isFlipping())
                        {
                            handled = false;
                        }else
                        {
                            boolean doublePage = pageSwitcher.getTopPage().isDoublePage();
                            // On a double page, x is shifted left by half the page width only for
                            // the special-area check. TouchAreaHelper below still gets the raw x.
                            int specialAreaX = (int)(doublePage ? event.getX() - pageSwitcher.getTopPage().getWidth() / 2 : event.getX());
                            if(!((ReaderPageSwither)view).clickSpecialArea(specialAreaX, (int)event.getY()))
                            {  //非特殊区域

                                // While the active text is shown, taps outside special areas do
                                // nothing.
                                if(fingerGuideShown){
                                    handled = false;
                                }else{
                                    // Area 0 moves forward. Area 1 goes to the next page or back,
                                    // depending on the left-tap setting. Area 2 opens the menu and
                                    // logs an event. Every other area is ignored.
                                    switch (TouchAreaHelper.getArea(view, event.getX(), event.getY())){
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
                                    handled = false;
                                }
                            }else
                            {
                                // After a special area was hit on a double page, both halves are
                                // redrawn. Only this branch returns true.
                                if(doublePage)
                                    pageSwitcher.refreshPage(PageIndex.current_left, PageIndex.current_right);
                                handled = true;
                            }
                        }
                        return handled;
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
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 100);
                    pageFooter.setBattery(level, scale);
                }
            }
        };
        showHelpScroll();
        batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");

        pageSwitcher.getBookCore().setHandler(handler);

        pageSwitcher.getBookCore().getPageListener().setCallback(this);
        pageLoader = new ReadPageManager(getApplicationContext(), handler, 1);
        setStatPageName("readerpage");
        if (DeviceConfig.isHardwareAccelerated()) {
            // WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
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
     * Sets fileBookType from the file extension: 1 for .teb, .epub, .trial and .qteb, 4 for .umd, 2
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
            // A null or empty path leaves fileBookType unchanged.
            if (filepath != null && !filepath.equals("")) {
                filepath = filepath.toLowerCase();
                if (filepath.endsWith(".teb") || filepath.endsWith(".epub") || filepath.endsWith(".trial") || filepath.endsWith(".qteb")) {
                    fileBookType = 1;
                } else if (filepath.endsWith(".umd")) {
                    fileBookType = 4;
                } else{
                    fileBookType = 2;
                }
            }
        } else {
            Bundle bundle = getIntent().getExtras();

            // An online book is type 2 without looking at a path. Otherwise the "filepath" extra
            // is required and lowercased before matching.
            boolean fromOnline = bundle.getBoolean("com.qq.reader.fromonline");
            if (fromOnline) {
                fileBookType = 2;
            } else {
                filepath = bundle.getString("filepath").toLowerCase();
                if (filepath.endsWith(".teb") || filepath.endsWith(".epub") || filepath.endsWith(".trial") || filepath.endsWith(".qteb")) {
                    fileBookType = 1;
                } else if (filepath.endsWith(".umd")) {
                    fileBookType = 4;
                } else{
                    fileBookType = 2;
                }
            }
        }
        // For type 1 books, read mode 1 is replaced by 2 and orientation 0 by 1. Both are written
        // to the app config, so the change outlasts this book.
        if(fileBookType == 1){
            if(AppConfig.AppConfigHolder.getReadMode(getApplicationContext()) == 1){
                AppConfig.AppConfigHolder.setReadMode(getApplicationContext(), 2);
            }
            if(AppConfig.AppConfigHolder.getOrientation(getApplicationContext()) == 0){
                AppConfig.AppConfigHolder.setOrientation(getHostActivity(), 1);
            }
        }
    }

    public void initReaderView() {
        ReaderUtils.readConfig = AppConfig.AppConfigHolder.getReadConfig(this.getApplicationContext());
        flipContainer = new FlipContainerLayout(this);
        final View readerView = getLayoutInflater().inflate(
                R.layout.readerpage, null);
        // Example: in landscape with a 1920-pixel width and a 126-pixel bar, the right page gets
        // 2046.
        int rightViewWidth = getResources().getDisplayMetrics().widthPixels;
        // 横屏全屏且未显示导航栏时，右侧页面宽度加上导航栏高度
        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE&&AppConfig.AppConfigHolder.isFullScreen(getApplicationContext())&&!AppConfig.AppConfigHolder.isNavigationBarShown(getApplicationContext())) {
            rightViewWidth += ReaderUtils.getNavigationBarHeight(this);
        }
        flipContainer.setIsSideFlip(false);
        flipContainer.setRightViewFilpEnable(true);
        flipContainer.setRightSize(rightViewWidth);
        flipContainer.setCurrentView(new FlipContainerLayout.CurrentViewProvider() {
            public boolean isCurrentViewEnable() {
                return true;
            }

            @Override
            public boolean isRightViewShown() {
                return autoTurn;
            }

            @Override
            public View getCurrentView() {
                return readerView;
            }
        });
        flipContainer.setFlipListener(new FlipLayout.FlipListener() {

            @Override
            public void onFlipLeft(float offset) {
            }

            @Override
            public void onFlipRight(float offset) {
            }

            @Override
            public void onFlipStart() {
            }

            @Override
            public void onRightViewOpening() {
                // The pager names its book and tells a finished book (any local one) from one still updated.
                endPager.setBook(book);
                endPager.setFinished(readMode != 1 || onlineReadManager == null
                        || onlineReadManager.getOnlineTag().getFinishState() == 1);
                endPager.onShow();
            }

            @Override
            public void onFlipProgress(float offset) {

            }

            @Override
            public void onLeftViewShown() {
            }

            @Override
            public void onRightViewShown() {
                // autoTurn becomes true once the right-hand view is fully shown. This makes
                // isRightViewShown report true and disables taps.
                autoTurn = true;
                hideFingerGuide();
                onResumeHook();
            }

            @Override
            public void onFlipCancel() {

            }

            @Override
            public void onFlipFinish() {
            }
        });
        flipContainer.setOnTapListener(new FlipLayout.TapListener() {

            @Override
            public boolean canTap() {
                return !autoTurn;
            }
        });
        // The end pager is built only after a decor post and then a handler post, so endPager is
        // null until both have run.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                getHandler().post(new Runnable() {
                    public void run() {
                        endPager = new ReaderEndPager(ReaderPageActivity.this);
                        flipContainer.setRightView(endPager.getView());
                        endPager.loadData();
                    }
                });
            }
        });
        // The content view must be set before the findViewById calls below can find these views.
        setContentView(flipContainer);
        pageSwitcher = (ReaderPageSwither) findViewById(R.id.pagetext);
        pageSwitcher.initViews();
        pageSwitcher.setFactory(new PageViewFactory(getApplicationContext(),
                this));
        pageSwitcher.setViewMode(AppConfig.AppConfigHolder.getViewMode(this.getApplicationContext()));

        pageSwitcher.setTurnPageListener(this);
        pageHeader = (PageHeader) findViewById(R.id.page_header);

        pageFooter = (PageFooter) findViewById(R.id.pagefooter);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The footer is sized from the default display's full metrics.
        pageFooter.init(getApplicationContext(), dm.widthPixels, dm.heightPixels,
                pageSwitcher.getBookCore(), pageHeader, handler);

        pageSwitcher.setPageChangeListener(this.pageFooter);
        pageSwitcher.setPageChangeListener(new ReaderPageSwither.PageChangeListener() {
            @Override
            public void onPageChanged(ReaderPageSwither switcher) {
                if (!switcher.getBookCore().isLastPage()) {
                    hideFingerGuide();
                }
            }
        });
        pageSwitcher.getPageContext().addEventListener(new PageEventListener() {

            @Override
            public boolean onEvent(int eventId, Bundle bundle) {
                // Only event 1000 reports itself as consumed. Every other event returns false.
                if (eventId == 1000) {
                    onReaderActive();
                    DebugLog.d("reader", " EVENT_ACTIVE ");
                    return true;
                } else if (eventId == 1001) {

                    DebugLog.d("reader", " EVENT_ACTIVETEXT_APPEAR ");
                    try {
                        // The guide image is shown once, ever. The flag is set only
                        // after the view is added, so a failure here leaves it unset, and the
                        // failure is swallowed below.
                        if (fingerGuideShown) {
                            return false;
                        }
                        float x = bundle.getFloat("x");
                        float y = bundle.getFloat("y");
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.LEFT | Gravity.TOP;
                        lp.leftMargin = (int) x;
                        lp.topMargin = (int) y;
                        addContentView(fingerGuideImage, lp);
                        // The alpha pulses from 0.1 to 1.0 every 500 ms, reversing indefinitely
                        // until the animation is cleared.
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
                        alphaAnimation.setDuration(500);
                        alphaAnimation.setRepeatCount(Animation.INFINITE);
                        alphaAnimation.setRepeatMode(Animation.REVERSE);
                        fingerGuideImage.setAnimation(alphaAnimation);
                        alphaAnimation.start();
                        fingerGuideShown = true;
                        AppConfig.AppConfigHolder.setFingerGuideShown(ReaderPageActivity.this.getApplicationContext());
                    } catch (Throwable e) {
                    }
                }else if(eventId==1002){
                    DebugLog.d("reader", " EVENT_PAGE_PAINT_CONTEXT_ONCLICK ");
                    handleAuthorClick(bundle);
                } else if (eventId == 1003) {
                    // text selected: the note dialog, its note stored under the text offsets
                    final long start = bundle.getLong("start"), end = bundle.getLong("end");
                    showInputDialog(start + "-" + end, "", new InputCallback() {
                        @Override
                        public void onSubmit(String key, String text) {
                            int[] from = getPageRange(start, false), to = getPageRange(end, false);
                            long id = book.getBookNetId() != 0 ? book.getBookNetId() : Math.abs(book.getBookPath().hashCode());
                            RemarkDao.getInstance().insert(id, from[0], from[1], to[0], to[1], "" + start, "" + end, text);
                            ReaderTextPageView.clearSelection();
                            showNotes();
                        }

                        @Override
                        public void onSubmit(String text) {
                        }
                    });
                }
                return false;
            }

        });
        adView = (PageAdvertismentView)findViewById(R.id.push_msg);
        adView.bindActivity(this);

        AppConfig.init(getApplicationContext());
        if (CommonConfig.showFingerGuide) {
            fingerGuideImage = new ImageView(this);
            fingerGuideImage.setImageResource(R.drawable.finger);
        }

    }



    /** The finger guide goes for good once the last page is left or the end pager shows. */
    private void hideFingerGuide() {
        if (fingerGuideShown) {
            fingerGuideImage.clearAnimation();
            ((ViewGroup) fingerGuideImage.getParent()).removeView(fingerGuideImage);
            fingerGuideImage = null;
            fingerGuideShown = false;
        }
    }

    /** The book's stored notes (online: the chapter's) become IBook.mRemarksList, which the page marks. */
    private void showNotes() {
        long id = book.getBookNetId() != 0 ? book.getBookNetId() : Math.abs(book.getBookPath().hashCode());
        IBook.mRemarksList.clear();
        for (RemarkDao.Remark r : RemarkDao.getInstance().query(id)) {
            ChapterItem item = new ChapterItem("", "", id, r.startChapter, "", r.endChapter, r.text, 0);
            item.setStartKey(r.startKey);
            item.setEndKey(r.endKey);
            if (readMode == 0 || r.startChapter == book.getCurIndex()) {
                IBook.mRemarksList.add(item);
            }
        }
        pageSwitcher.getTopPage().invalidate();
    }

    private void handleAuthorClick(Bundle bundle) {
        if (bundle != null) {
            // Only the author-icon click type is handled. Other click types and a null bundle are
            // ignored.
            if ("READER_PAGE_AUTHOR_WORDS_ICON_ONCLICK"
                    .equals(bundle
                            .getString("PARA_READER_PAGE_CONTEXT_ONCLICK_EVENT_TYPE"))) {
                String url = String
                        .format("uniteqqreader://nativepage/authors/mainpage?authorId=%s&realname=%s&iconUrl=%s",
                                Uri.encode(bundle.getString("AUTHORPAGE_KEY_AUTHORID")),
                                Uri.encode(bundle.getString("AUTHORPAGE_KEY_AUTHOR_NAME")),
                                Uri.encode(bundle.getString("AUTHORPAGE_KEY_AVATAR_URL")));
                // A dispatch failure is printed, and the click event is still logged.
                try {
                    com.qq.reader.qurl.QurlDispatcher.dispatch(this, url, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("origin", "5");
                EventLogger.onEvent("event_D139",
                        map,ReaderApplication.getApplicationImp());
            }
        }
    }

    /**
     * 进入激活状态
     */
    private void onReaderActive() {

        // Activation sets activeEvent to 10001, and deactivation sets it to 10002.
        activeEvent = 10001;
        EventLogger.onEvent("event_B119", null, this.getApplicationContext());
        showActiveView(true);
    }

    /**
     * 退出激活状态
     */
    private void onReaderInactive() {

        activeEvent = 10002;
        showActiveView(false);
    }






    /**
     * 打开一本书
     */
    public void loadBook(boolean isChapter) {
        // Once a chapter is ready, only chapter reloads pass this guard, so a repeated plain open
        // does nothing.
        if (chapterReady && !isChapter) {
            return;
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = null;
        EventLogger.onEvent("event_readbook", null, this.getApplicationContext());
        StatisticsManager.getInstance().onEvent("event_readbook", null);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A view or send action, or a stream extra, means an external file. Extras take priority,
        // then the intent data, then the parcelable stream extra.
        if (Intent.ACTION_VIEW.equals(action) || uri != null
                || Intent.ACTION_SEND.equals(action)) {
            if (uri == null) {
                uri = intent.getData();
                if (uri == null)
                    uri = (Uri) intent
                            .getParcelableExtra(Intent.EXTRA_STREAM);
            }
            String path = uri == null ? null : uri.getPath();
            // Media-store content URIs carry no usable path, so the path is resolved through
            // ReaderUtils.
            if (uri != null && uri.toString().startsWith("content://media")) {
                path = ReaderUtils.getPathFromUri(uri);
            }
            // Strips the five-character prefix. For example, "/root/sdcard/a.txt" becomes
            // "/sdcard/a.txt".
            if (path != null && path.startsWith("/root")) {
                path = path.substring(5, path.length());
            }
            int fileEncrypt = intent.getIntExtra("fileencrypt", 2);
            String fileId = intent.getStringExtra("fileid");
            if (path != null && !path.equals("")) {
                // The title is the text after the last slash. For example, "/sdcard/books/a.txt"
                // gives "a.txt".
                String title = path.substring(path.lastIndexOf("/") + 1, path
                        .length());
                openBookFile(path, title, "", -1, fileEncrypt, fileId);
            }
            // bookSource records where the book came from: 2 for an external file, 0 for a local
            // bundle and 1 for online.
            bookSource = 2;
        } else {
            // An intent with no extras cannot name a book, so loading stops with error 1009.
            if (extras == null) {
                errorCode = 1009;
                bookLoaded = false;
                return;
            }
            if (!extras.getBoolean("com.qq.reader.fromonline")) {
                openFileFromBundle(extras);
                bookSource = 0;
            } else {
                bookSource = 1;
                addFrom = extras.getString("com.qq.reader.fromonline_addfrom");
                String path = extras.getString("filepath");
                Parcelable tagParcel = extras.getParcelable("com.qq.reader.OnlineTag");
                boolean webChapter = extras.getBoolean("com.qq.reader.OnlineTag.web.chapter");
                // With no tag in the extras, the stored tag is looked up by the file path. A
                // missing or wrong-typed result gives error 1008.
                if (tagParcel == null) {
                    tagParcel = BookDbHandler.getInstance().getOnlineTag(path);
                }
                if (tagParcel == null || !(tagParcel instanceof OnlineTag)) {
                    errorCode = 1008;
                    bookLoaded = false;
                } else {
                    bookType = 1;
                    OnlineTag onlineTag = (OnlineTag) tagParcel;
                    setCurrentBookId(onlineTag.getBookId());
                    openOnlineBook(onlineTag, webChapter);
                    if (bookLoaded) {
                        // A page state of 1008 moves to the head page, unless the caller put an
                        // "inheadpage" extra.
                        if (pageSwitcher.getBookCore().getPageInfo()
                                .getPageType() == 1008
                                && extras.getString("com.qq.reader.inheadpage") == null) {
                        	pageSwitcher.getBookCore().gotoHeadPage();
                        }
                        pageSwitcher.getTopPage().setBook(this.book,
                                1, this.bookType);
                    } else if (errorCode == 1008) {

                    }
                }
            }
        }
    }

    protected void openOnlineBook(OnlineTag onlineTag, boolean isChapter) {

        // Mode 1 marks online reading for the rest of the session.
        readMode = 1;

        Map<String, String> args = new HashMap<String, String>();
        args.put("bid", onlineTag.getBookId());
        EventLogger.onEvent("event_readBookonline", args, this
                .getApplicationContext());
        StatisticsManager.getInstance().onEvent("event_readBookonline",
                args);
        final OnlineTag tag = onlineTag;
        int readType = pageSwitcher.getBookCore().getReadType();
        // Read type 2 hides the page header.
        if (readType == 2) {
            this.pageHeader.setVisibility(View.GONE);
        }

        // The same lazily created receiver instance is registered for both chapter actions. The
        // error receiver is registered separately. A reopened book drops the earlier registrations
        // first, so each broadcast is handled once.
        BroadcastReceiver chapterReceiver = getChapterReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chapterReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getErrorReceiver());
        LocalBroadcastManager.getInstance(this).registerReceiver(
                chapterReceiver,
                new IntentFilter("com.qq.reader.chapter.updatecount"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                chapterReceiver,
                new IntentFilter("com.qq.reader.chapter.updatefilelist"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                getErrorReceiver(),
                new IntentFilter(CommonConfig.ERROR_BOOK_ACTION));

        OnlineTag dbTag;
        // A chapter reload uses the given tag as is. Otherwise the stored tag for the same book id
        // wins, falling back to the given tag, and is passed to updateOnlineTag.
        if (isChapter) {
            dbTag = tag;
        } else {
            String bookId = tag.getBookId();
            dbTag = BookDbHandler.getInstance().getOnlineTag(bookId);
            if (dbTag == null) {
                dbTag = tag;
            }
            ReaderUtils.updateOnlineTag(dbTag);
        }
        // Only onlineTag is corrected from chapter 0 to 1. When dbTag was read from the database,
        // it keeps its own chapter id.
        if (onlineTag.getCurChapter() == 0) {
            EventLogger.onMonitorEvent("event_online_chapterid_check", false, 0, 0, null, ReaderApplication.getApplicationImp()
                    .getApplicationContext());
            onlineTag.setCurChapter(1);
        }

        onlineReadManager = getOnlineLoader(dbTag);
        onlineReadManager.setOnlineTag(dbTag);
        openOnlineBook(dbTag);
        MonitorSender.send(dbTag.getBookId(), dbTag.getCurChapter());
        currentMark = BookmarkDbHelper.getInstance().getMark(onlineTag.getBookId(), true);
        // A null file is a hard error. An existing non-empty file is read from disk. Anything else
        // starts an online fetch or the pay and end path.
        File chapterFile = onlineReadManager.getChapterFile(-12);
        if (chapterFile == null) {
            errorCode = 1001;
            bookLoaded = false;
        } else if (chapterFile.exists() && chapterFile.length() > 0) {
            bookLoaded = loadChapterFile(dbTag);
            if (bookLoaded) {
                pageFooter.setFootInfo(getChapterTitle(dbTag.getCurChapter()));
                loadChapterMarksThen(onlineReadManager.getOnlineTag());
            }
        } else {

            if (isChapter) {
                // The login callback is installed only for chapter reloads. Result 1 refreshes the
                // tag, results 2 and 3 run checkFinish, and others are ignored.
                loginCallback =new LoginCallback() {

                    @Override
                    public void onLoginResult(int eventCode) {
                        switch (eventCode) {
                            case 1:
                                refreshOnlineTag(tag);
                                break;
                            case 2:
                                checkFinish();
                                break;
                            case 3:
                                checkFinish();
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
            // When the jump chapter lies beyond the files the book knows and the status is 1, no
            // chapter is fetched. The pay prompt and end page are shown, and chapterReady still
            // becomes true.
            if (dbTag.getTargetChapter() > book.getFileCount()
                    && dbTag.getBookStatus() == 1) {
                showPayPrompt(null, dbTag.getTargetChapter(), PageIndex.current,
                        1004);
                showEndPage(false, true);
                chapterReady = true;
            } else {
                // A synced bookmark clears the used flag, so showOnlinePage applies the tag's
                // stored read position instead of starting at 0.
                if (currentMark != null && currentMark.getSynBook() == 1) {
                    dbTag.setPositionUsed(false);
                }
                showOnlinePage(dbTag, PageIndex.current);
            }
        }

        // 处理激活页面点击事件统计
        Intent targetIntent = getIntent();
        if (targetIntent != null) {
            String bookActivateId = targetIntent
                    .getStringExtra("book_activate");
            // An activation id sends message 1229 after 500 ms and returns early, so messages 1221
            // and 1222 are not sent on that path.
            if (bookActivateId != null && bookActivateId.length() > 0) {
                EventLogger.onEvent("event_A148",
                        null, ReaderApplication.getApplicationImp());
                Message msg = Message.obtain();
                msg.what = 1229;
                msg.obj = bookActivateId;
                handler.sendMessageDelayed(msg, 500);

                return;
            }
        }
        handler.sendEmptyMessageDelayed(1221, 500);
        handler.sendEmptyMessageDelayed(1222, 500);

    }

    /**
     * 获取章节广播
     */
    public BroadcastReceiver getChapterReceiver() {
        if (chapterReceiver == null) {
            chapterReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.qq.reader.chapter.updatecount"
                            .equals(action)) {
                        // The max chapter defaults to -1 when the extra is absent. It is handed to
                        // the handler together with the book id as message 100002.
                        int maxId = intent.getIntExtra(
                                "book_max_chapter", -1);
                        String bookId = intent
                                .getStringExtra("book_id");
                        Message msg = Message.obtain();
                        msg.what = 100002;
                        msg.arg1 = maxId;
                        msg.obj = bookId;
                        getHandler().sendMessage(msg);
                    } else if ("com.qq.reader.chapter.updatefilelist"
                            .equals(action)) {
                        String bookId = intent
                                .getStringExtra("book_id");
                        if (onlineReadManager != null) {
                            OnlineTag tag = onlineReadManager.getOnlineTag();
                            String curBookId = tag.getBookId();
                            // Chapter file lists are applied only when their book id matches the
                            // book currently loaded. Each listed chapter id is passed to
                            // findNewFile.
                            if (bookId != null && bookId.equals(curBookId)) {
                                Bundle extras = intent.getExtras();
                                List<ReadOnline.ReadOnlineFile> readOnlineFiles = (List) extras
                                        .getSerializable("chapter_file_list");
                                for (ReadOnline.ReadOnlineFile onlineFile : readOnlineFiles) {
                                    book.getMultiFile()
                                            .findNewFile(
                                                    onlineFile.getChapterId());
                                }
                            }
                        }
                    }
                }
            };
        }
        return chapterReceiver;
    }

    private BroadcastReceiver getErrorReceiver() {
        if (errorReceiver == null) {
            errorReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    try {
                        HashMap<String, Integer> map = (HashMap<String, Integer>) intent
                                .getSerializableExtra("errorbookmap");
                        String bookId = null;
                        if (onlineReadManager != null) {
                            OnlineTag tag = onlineReadManager.getOnlineTag();
                            if (tag != null) {
                                bookId = tag.getBookId();
                            }
                        }

                        // The map links a book id to a chapter to jump to. Other books' entries
                        // are ignored.
                        if (bookId != null && map != null
                                && map.containsKey(bookId)) {
                            int newChapterId = map.get(bookId);
                            // The file list is rebuilt on the task runner. Page clearing and the
                            // jump are then posted back to handler, landing at offset 0 of the
                            // new chapter.
                            ReaderShortTask task = new ReaderShortTask() {
                                public void run() {
                                    book
                                            .initFileList(
                                                    onlineReadManager
                                                            .getOnlineTag(),
                                                    true);
                                    handler
                                            .post(new Runnable() {

                                                public void run() {
                                                    pageSwitcher.clearPages();
                                                    pageSwitcher
                                                            .getTopPage()
                                                            .invalidate();
                                                    ChapterPoint point = new ChapterPoint();
                                                    point.setPosition(
                                                            newChapterId,
                                                            0);
                                                    jumpToPoint(point, false, true, false);
                                                }
                                            });
                                }
                            };

                            ReaderTaskRunner.getInstance().addTask(task);
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            };
        }
        return errorReceiver;
    }

    /**
     * Returns 0 when there is no chapter file, the load fails or the encoding is unsupported.
     * Returns 1 when the chapter was loaded and laid out. Returns 2 when the file is absent or
     * empty and a fetch or end page was started instead.
     */
    public int reloadOnlineChapter(OnlineTag onlineTag, int reference) {
        int ret = 0;

        onlineReadManager = getOnlineLoader(onlineTag);
        // Only reference -12 replaces the loader's tag. Force-reload is set on whatever tag the
        // loader holds, on every call.
        if (reference == -12) {
            onlineReadManager.setOnlineTag(onlineTag);
        }
        onlineReadManager.getOnlineTag().setRefresh(true);

        File chapterFile = onlineReadManager.getChapterFile(reference);
        if (chapterFile != null) {
            if (chapterFile.exists() && chapterFile.length() > 0) {
                boolean breakCurrentPage = false;
                // breakCurrentPage is never set for reference -11, and always set for -10. For any
                // other reference it is set only when the read position differs from the file
                // length. Example: position 0 with a 4096-byte file gives true; position 4096 with
                // the same file gives false.
                if (reference != -11 && (reference == -10
                        || onlineTag.getReadPosition() != chapterFile.length())) {
                    breakCurrentPage = true;
                } else {
                    breakCurrentPage = false;
                }

                OnlineTag tempTag = onlineTag.copy();
                tempTag.setCurChapter(onlineTag.getTargetChapter());
                // 阅读位置只在首次加载时使用，之后从0开始

                if (!onlineTag.isPositionUsed()) {
                    tempTag.setReadPosition(onlineTag.getReadPosition());
                } else {
                    tempTag.setReadPosition(0);
                }
                // Turned back into the previous chapter: it opens at its last page.
                if (reference == -11) {
                    tempTag.setForward(false);
                    tempTag.setPositionUsed(false);
                    tempTag.setReadPosition(Long.MAX_VALUE);
                }

                // The load runs on a copy, so a failed load leaves onlineTag's chapter and
                // paragraph offset untouched. The position-used flags below are still set even
                // when the load fails.
                boolean updateOK = loadChapterFile(tempTag);
                // After the first load, both the copy and the caller's tag are marked used, so
                // later loads start at position 0.
                if (!onlineTag.isPositionUsed()) {
                    tempTag.setPositionUsed(true);
                    onlineTag.setPositionUsed(true);
                }
                if (updateOK) {
                    try {
                        onlineTag.setCurChapter(tempTag.getCurChapter());
                        onlineTag.setParagraphOffset(tempTag.getParagraphOffset());


                        // For reference -10, a copy reset to position 0 is handed to
                        // prefetchChapter.
                        if (reference == -10) {
                            OnlineTag prefetchTag = onlineTag.copy();
                            prefetchTag.setReadPosition(0);
                            onlineReadManager.prefetchChapter(prefetchTag);
                        }
                        boolean align = false;

                        // Only references other than -12, -10 and -11 realign. The loader's tag
                        // then takes the loaded chapter and offset, and cached pages are dropped
                        // before setText.
                        if (reference != -12 && reference != -10
                                && reference != -11) {
                            align = true;
                        }
                        if (align) {
                            onlineReadManager.getOnlineTag().setCurChapter(
                                    tempTag.getCurChapter());
                            onlineReadManager.getOnlineTag().setParagraphOffset(
                                    tempTag.getParagraphOffset());
                            pageSwitcher.clearPages();
                        }

                        pageFooter.setFootInfo(getChapterTitle(onlineTag
                                .getCurChapter()));
                        pageSwitcher.setText((LocalBookParser) bookParser,
                                breakCurrentPage, align);
                        // Cached pages are cleared and a refresh is requested only once the top
                        // page is ready. The invalidate below runs either way.
                        if (pageSwitcher.getTopPage().isPageReady()) {
                            clearPageCache(reference);
                            this.pageSwitcher.getBookCore().notifyPageRefresh();
                        }
                        pageSwitcher.getTopPage().postInvalidate();
                        ret = 1;
                    } catch (UnsupportedEncodingException e) {
                        ErrorReporter.report("readOnlineBook",
                                "UnsupportedEncodingException", e);
                    }

                }
            }
            else {
                // With no usable file, the page that waits for the fetch follows the reference:
                // -11 uses previous, -10 uses next, and anything else uses current.
                PageIndex activePageIndex = PageIndex.current;

                if (reference == -11) {
                    activePageIndex = PageIndex.previous;
                } else if (reference == -10) {
                    activePageIndex = PageIndex.next;
                }
                // A jump past the known file count, while the book status is 1, shows the end page
                // instead of fetching.
                if (onlineTag.getTargetChapter() > book.getFileCount()
                        && onlineTag.getBookStatus() == 1) {
                    showEndPageForBook(false, true);
                } else {
                    showOnlinePage(onlineTag, activePageIndex);
                }
                ret = 2;
            }
        }

        return ret;
    }

    private void showOnlinePage(OnlineTag onlineTag, PageIndex activePageIndex) {
        // Stamped before the load starts. chapterReady is set before startLoad, so loadBook's
        // guard already applies while the fetch runs.
        lastPageTime = System.currentTimeMillis();
        // A tag whose position was already used starts the chapter at 0. Otherwise its stored
        // position is carried over to the loader's tag and left unused.
        if (onlineTag.isPositionUsed()) {
            onlineReadManager.getOnlineTag().setReadPosition(0);
        } else {
            onlineReadManager.getOnlineTag().setReadPosition(onlineTag.getReadPosition());
            onlineReadManager.getOnlineTag().setPositionUsed(false);
        }
        // Turned back into a chapter: the fetched chapter opens at its last page.
        if (activePageIndex == PageIndex.previous) {
            onlineReadManager.getOnlineTag().setForward(false);
            onlineReadManager.getOnlineTag().setPositionUsed(false);
            onlineReadManager.getOnlineTag().setReadPosition(Long.MAX_VALUE);
        }

        // The pay prompt for the jump chapter is issued with code 1000 before the load begins.
        showPayPrompt(null, onlineTag.getTargetChapter(), activePageIndex, 1000);

        chapterReady = true;
        onlineReadManager.startLoad();
    }

    /**
     * 清除左/右翻一页的缓存
     *
     * @param event
     *            ：用户的翻页事件
     */
    private void clearPageCache(final int event)
    {
        // 清除缓存
        final PageCache pageCache = this.pageSwitcher.getTopPage()
            .getPageCache();
        // -12, -11 and -10 select the current, previous and next pair. Both halves of the pair are
        // dropped and redrawn together.
        if (event == -12)
        {
            pageCache.remove(PageIndex.current_left);
            pageCache.remove(PageIndex.current_right);
            this.pageSwitcher.refreshPage(false, PageIndex.current_left, PageIndex.current_right);
        }
        else if (event == -11)
        {
            pageCache.remove(PageIndex.previous_left);
            pageCache.remove(PageIndex.previous_right);
            this.pageSwitcher.refreshPage(false, PageIndex.previous_left, PageIndex.previous_right);
        }
        else if (event == -10)
        {
            pageCache.remove(PageIndex.next_left);
            pageCache.remove(PageIndex.next_right);
            this.pageSwitcher.refreshPage(false, PageIndex.next_left, PageIndex.next_right);
        }
    }

    private OnlineLoader getOnlineLoader(final OnlineTag onlineTag)
    {
        // Created once; on later calls the tag argument is ignored and the existing loader
        // returned.
        if (this.onlineReadManager == null)
        {
            this.onlineReadManager = new OnlineLoader(this.getApplicationContext(), onlineTag);
            this.onlineReadManager.setReader(this.getOnlineCallback());
        }
        return this.onlineReadManager;
    }

    public OnlineReader getOnlineCallback()
    {
        Context context = this.getApplicationContext();
        // Created once and reused. It keeps the application context for login refresh.
        if (this.onlineCallback == null)
        {
            this.onlineCallback = new OnlineReader()
            {
                @Override
                public void onChapterDownloadFailed(final OnlineTag tag, final ReadOnline.ReadOnlineResult info,
                    final OnlineChapterDownloadTask task)
                {
                    final Message msg = new Message();
                    msg.what = 1111;
                    msg.obj = info;
                    ReaderPageActivity.this.getHandler().sendMessage(msg);
                }

                @Override
                public void onChapterDownloaded(final OnlineTag onlineTag, final OnlineChapterDownloadTask task)
                {
                    Message.obtain(ReaderPageActivity.this.getHandler(), 1110, onlineTag).sendToTarget();
                }

                @Override
                public void onChapterNeedBuy(final OnlineTag tag, final ReadOnline.ReadOnlineResult info)
                {
                    final Message msg = ReaderPageActivity.this.getHandler().obtainMessage();
                    msg.what = 1207;
                    msg.arg1 = info.getResultCode();
                    msg.obj = info;
                    ReaderPageActivity.this.getHandler().sendMessage(msg);
                }

                @Override
                public void onChapterStateChanged(final OnlineTag tag, final ReadOnline.ReadOnlineResult info)
                {
                    int status = 1;
                    final int currentIndex = tag.getCurChapter();
                    final int targetIndex = tag.getTargetChapter();
                    final Message msg = new Message();
                    msg.what = 1112;
                    msg.arg1 = info.getResultCode();
                    msg.obj = info;
                    // Sets arg2 from the distance between the current and target chapters. 3 means
                    // they are equal, 6 means they are more than one apart, and 2 means the target
                    // is one behind. Anything else keeps 1, which is a target one ahead. For
                    // example, with current 5, a target of 6 gives 1, 4 gives 2 and 8 gives 6.
                    if (currentIndex == targetIndex)
                    {
                        status = 3;
                    }
                    else if (Math.abs(targetIndex - currentIndex) > 1)
                    {
                        status = 6;
                    }
                    else if (currentIndex >= targetIndex)
                    {
                        status = 2;
                    }
                    msg.arg2 = status;
                    ReaderPageActivity.this.getHandler().sendMessage(msg);
                }

                @Override
                public void onLoginExpired()
                {
                    final LoginUser loginUser = LoginHelper.getLoginUser();
                    // Refreshes only when a user exists and the login is no longer valid.
                    if (loginUser != null && !loginUser.isLoginValid(context))
                    {
                        loginUser.refreshLogin(context, true);
                    }
                }

                @Override
                public void onBookInfoUpdated(final OnlineTag tag)
                {
                    final Message msg = Message.obtain();
                    msg.what = 100002;
                    msg.arg1 = tag.getChapterCount();
                    msg.obj = tag.getBookId();
                    ReaderPageActivity.this.getHandler().sendMessage(msg);
                }

                @Override
                public void onNewChapterFiles(final List<ReadOnline.ReadOnlineFile> list)
                {
                    // Registers each new chapter id with the book's file list; list must not be
                    // null.
                    for (ReadOnline.ReadOnlineFile file : list)
                    {
                        ReaderPageActivity.this.book.getMultiFile().findNewFile(file.getChapterId());
                    }
                }
            };
        }
        return this.onlineCallback;
    }

    private void openOnlineBook(final OnlineTag onlineTag)
    {
        this.book = new BookTxt(onlineTag, 4);
        this.book.setEncodingStr(EncodingUtils.getEncodingName(this.book.getEncoding()));
        this.book.setReadType(1);
        // The file list is sized by chapter count here, before initFileList fills it on the IO
        // task.
        this.book.createMultiFile(onlineTag.getChapterCount());

        ReaderTaskRunner.getInstance().addTask(new ReaderIOTask()
        {
            @Override
            public void run()
            {
                ReaderPageActivity.this.book.initFileList(onlineTag);
                final Message msg = Message.obtain();
                msg.what = 1214;
                msg.obj = onlineTag;
                ReaderPageActivity.this.getHandler().sendMessage(msg);
                // The record updates when one exists, or when login is invalid and a local record
                // exists.
                if (OnlineBookDbHandler.getInstance().hasRecord(onlineTag.getBookId()))
                {
                    OnlineBookDbHandler.getInstance().updateRecord(onlineTag.getBookId(), onlineTag.getCurChapter());
                }
                else if (!LoginHelper.getLoginUser().isLoginValid(ReaderPageActivity.this.getApplicationContext())
                    && OnlineBookDbHandler.getInstance().hasLocalRecord(onlineTag.getBookId()))
                {
                    OnlineBookDbHandler.getInstance().updateRecord(onlineTag.getBookId(), onlineTag.getCurChapter());
                }
            }
        });
        // The previous parser is released before a new one replaces it.
        if (this.bookParser != null)
        {
            this.bookParser.release();
            this.bookParser = null;
        }
        this.bookParser = new OnlineFileParser(this.book);
        this.pageSwitcher.setInput(this.bookParser);
        this.loadVoteInfo();
    }

    private void showPayPrompt(final String chapName, final int chapId, final PageIndex pageIndex, final int type)
    {
        // Requires the online loader to exist and the parser to be an OnlineFileParser.
        final OnlineTag onlineTag = this.onlineReadManager.getOnlineTag();
        // Read and current chapter both move to chapId before the chapter is opened.
        onlineTag.setReadChapter(chapId);
        onlineTag.setCurChapter(chapId);
        try
        {
            ((OnlineFileParser) this.bookParser).openChapter(chapName, chapId);
        }
        catch (final FileNotFoundException e)
        {
            e.printStackTrace();
        }
        updateFootInfo();
        if (type == 1001)
        {
            applyPageAction(type, chapId, "", 0, getString(R.string.paypage_getchapter), "", pageIndex, "",
                null);
        }
        else if (type == 1000)
        {
            ReadOnline.ReadOnlineResult readOnlineResult = null;
            final PageListener pageListener = this.pageSwitcher.getBookCore().getPageListener();
            if (pageListener != null)
            {
                readOnlineResult = pageListener.getPageInfo().getReadOnlineResult();
            }
            String tipStr = null;
            // While buying is in progress the buying tip shows. Otherwise the loading tip shows
            // and any pay tip is cleared.
            if (this.buyingInProgress)
            {
                tipStr = getString(R.string.paypage_buying);
            }
            else
            {
                tipStr = getString(R.string.paypage_loading);
                if (readOnlineResult != null)
                {
                    readOnlineResult.setTipMessage("");
                }
            }
            applyPageAction(type, chapId, "", 0, tipStr, "", pageIndex, "", readOnlineResult);
        }
        else if (type == 1004)
        {
            String messageStr = "";
            String tipStr;
            String titleStr;
            if (onlineTag.getFinishState() == 1)
            {
                tipStr = getString(R.string.paypage_comment);
                titleStr = getResources().getString(R.string.paypage_title_endpage);
                messageStr = "";
            }
            else
            {
                if (BookFollowHelper.isFollowed(onlineTag.getBookId()))
                {
                    tipStr = getString(R.string.paypage_recommend);
                    messageStr = getResources().getString(R.string.paypage_tip_ordered);
                }
                else
                {
                    tipStr = getResources().getString(R.string.paypage_ordernew);
                }
                titleStr = getString(R.string.paypage_title_wait);
            }
            // The end page uses the target chapter rather than chapId.
            applyPageAction(1004, onlineTag.getTargetChapter(), "", -1, tipStr, messageStr, pageIndex, titleStr,
                null);
        }
    }

    /**
     * Returns true only when the chapter was opened and positioned. Otherwise errorCode records
     * why: 1002 when positioning failed, 1008 for a null tag, 1003 for a missing file and 1004 for
     * any other exception.
     */
    protected boolean loadChapterFile(final OnlineTag onlineTag)
    {
        boolean res = false;
        try
        {
            if (onlineTag != null)
            {
                File file = BookDbHandler.getInstance().getChapterFile(onlineTag);
                // Stays empty when no chapter file exists on disk.
                String chapterPath = "";
                if (file != null && file.exists())
                {
                    chapterPath = OnlineFileHelper.getChapterFilePath(getApplicationContext(), onlineTag);
                }
                ((OnlineFileParser) this.bookParser).openChapter(chapterPath, onlineTag.getCurChapter());
                boolean positioned = false;
                // The saved offset is restored only when the chapter file is longer than it. For
                // example, offset 5000 in a 4000-byte file opens from the start instead. A backward
                // tag seeks even past the end, which opens the chapter's last page.
                if (onlineTag.isRestoreOffset() && (onlineTag.isBackward() || (file != null && file.length() > onlineTag.getReadPosition())))
                {
                    final ChapterPoint point = new ChapterPoint();
                    point.setPosition(onlineTag.getCurChapter(), onlineTag.getReadPosition());
                    if (!onlineTag.isBackward())
                    {
                        positioned = ((LocalBookParser) this.bookParser).seekTo(point, true);
                    }
                    else
                    {
                        positioned = ((LocalBookParser) this.bookParser).seekTo(point, false);
                    }
                }
                else
                {
                    positioned = ((LocalBookParser) this.bookParser).openFromStart();
                }
                if (positioned)
                {
                    applyPageAction(999, 0, "", 0, "", "", PageIndex.current, "", null);
                    ReadHistoryHandler.getInstance().updateReadChapter(onlineTag.getBookId(), onlineTag.getCurChapter(),
                        false, handler);
                    res = true;
                }
                else
                {
                    this.errorCode = 1002;
                    res = false;
                }
            }
            else
            {
                this.errorCode = 1008;
                res = false;
            }
        }
        catch (final FileNotFoundException e)
        {
            ReaderLog.e("ReadFile:", "read failed!", e);
            e.printStackTrace();
            this.errorCode = 1003;
            ErrorReporter.report(e);
            res = false;
        }
        catch (final Exception e2)
        {
            ReaderLog.e("ReadFile:", "read failed!", e2);
            e2.printStackTrace();
            this.errorCode = 1004;
            ErrorReporter.report(e2);
            res = false;
        }
        return res;
    }

    protected void openBookFile(String path, final String bookName, final String author, int encoding,
        final int encryptFlag, final String localId)
    {
        try
        {
            // keep only the part of the path that starts at /storage/
            if ((path.contains("/storage/"))
                && (!path.startsWith("/storage/")))
            {
                // For example, "/mnt/x/storage/emulated/0/a.txt" becomes
                // "/storage/emulated/0/a.txt".
                path = path.substring(path.indexOf("/storage/"), path.length());
            }

            // The mark is looked up by the normalized path. When found, its stored encoding
            // overrides the caller's.
            this.currentMark = BookmarkDbHelper.getInstance().getMark(path, true);
            if (this.currentMark != null)
            {
                encoding = this.currentMark.getEncoding();
            }
            else if (this.getIntent().getBooleanExtra("detailpage_trial_read", false)
                && BookTypeUtils.isTrialSupported(path))
            {
                // trial reading opens the .trial file next to the book
                path = path.substring(0, path.lastIndexOf(".")) + ".trial";
                // The mark is looked up again for the trial path, such as "/books/a.trial" for
                // "/books/a.epub", and may still be null.
                this.currentMark = BookmarkDbHelper.getInstance().getMark(path, true);
            }

            // -1 means the format is detected from the path.
            if (-1 == encoding)
            {
                encoding = BookTypeUtils.getBookFormat(path);
            }
            // bookType stays 1 except in the 101 branch, which sets 2.
            this.bookType = 1;
            if (BookTypeUtils.FORMAT_UMD == encoding)
            {
                this.book = new BookUmd(bookName, path, author);
                this.bookParser = new UmdBookParser((BookUmd) this.book);
                // applyPageState needs this.book already set, so it follows the book's creation.
                applyPageState();
            }
            else if (BookTypeUtils.FORMAT_TYPESET == encoding)
            {
                long book_id;
                if (this.currentMark != null)
                {
                    book_id = this.currentMark.getBookId();
                }
                else
                {
                    book_id = 0L;
                }

                this.bookParser = new TypesetParser(path, book_id);
                this.book = this.bookParser.getBook();
                this.bookType = 2;
                // When the typeset parser yields no book for a downloaded mark, openBook handles
                // it and the rest of this method is skipped.
                if ((this.currentMark != null) && (this.currentMark instanceof DownloadMark) && (this.book == null))
                {
                    openBook();
                    return;
                }
            }
            else
            {
                long book_id;
                if (this.currentMark != null)
                {
                    book_id = this.currentMark.getBookId();
                }
                else
                {
                    book_id = 0L;
                }

                this.book = new BookTxt(bookName, path, author, encoding, "", book_id);
                applyPageState();
                this.bookParser = new TxtBookParser((BookTxt) this.book);
            }

            // The event is logged only for marks with a positive book id.
            if ((this.currentMark != null) && (this.currentMark.getBookId() > 0L))
            {
                Map<String, String> map = new HashMap<>();
                map.put("bid", String.valueOf(this.currentMark.getBookId()));
                EventLogger.onEvent("event_readBookonline", map, this.getApplicationContext());
                StatisticsManager.getInstance().onEvent("event_readBookonline", map);
            }

            this.book.setEncrypted_flag(encryptFlag);
            this.book.setBookLocalId(localId);
            this.book.setReadType(0);
            // The parser is handed to the switcher before any positioning below.
            this.pageSwitcher.setInput(this.bookParser);
            if (this.bookParser != null)
            {
                if ((this.bookParser instanceof LocalBookParser))
                {
                    // An empty book skips positioning and sets continueReadShown.
                    if (this.book.getLength() == 0L)
                    {
                        continueReadShown = true;
                    }
                    else if (this.currentMark != null)
                    {
                        if (this.book.getLength() > 0L)
                        {
                            final long currentPoint = this.currentMark.getStartPoint();
                            final ChapterPoint chapterPoint = new ChapterPoint();
                            // For example, a saved point of 12000 in a 10000-byte book starts at 0
                            // and sets dialogShown.
                            if (currentPoint < this.book.getLength())
                            {
                                chapterPoint.setOffset(currentPoint);
                            }
                            else
                            {
                                // the saved point lies beyond the end of the file
                                this.dialogShown = true;
                                chapterPoint.setOffset(0L);
                            }
                            this.jumpToPoint(chapterPoint, true, false, true);
                            // Fills in the start point string when the mark has none.
                            if (this.currentMark.getStartPointStr() == null)
                            {
                                this.pageSwitcher.getBookCore().updateStartPointStr();
                            }
                        }
                        else
                        {
                            this.bookLoaded = false;
                        }
                    }
                    else
                    {
                        if (((LocalBookParser) this.bookParser).isReady())
                        {
                            this.bookLoaded = true;
                        }
                        else
                        {
                            this.bookLoaded = false;
                        }
                    }

                    // with or without a mark: a first opening needs its chapter list too
                    {
                        // Chapter marks load on a short task rather than in this method.
                        ReaderShortTask rt = new ReaderShortTask()
                        {
                            @Override
                            public void run()
                            {
                                super.run();
                                ReaderPageActivity.this.loadChapterMarksThen(ReaderPageActivity.this.currentMark);
                            }
                        };
                        ReaderTaskRunner.getInstance().addTask(rt);
                        if (this.book.getBookNetId() > 0L)
                        {
                            ensureMonitorRecord(String.valueOf(this.book.getBookNetId()));
                        }
                    }
                }
                else if (this.bookParser.getBook() == null)
                {
                    if ((this.currentMark == null) || !(this.currentMark instanceof DownloadMark))
                    {
                        this.bookLoaded = false;
                    }
                }
                else
                {
                    final OnlineBookRecord ref = OnlineBookDbHandler.getInstance().getRecord("" + book.getBookNetId());
                    // the stored permission has expired: check it again before opening
                    if (ref != null
                        && ref.getNextCheckTime() <= System.currentTimeMillis())
                    {
                        if (!LoginHelper.isLoggedIn())
                        {
                            requestLoginThenOpen(path, bookName, author, encoding, encryptFlag, localId);
                            return;
                        }
                        ensurePermissionDialog();
                        if (!firstPopup.isShowing())
                        {
                            firstPopup.show();
                        }
                        DownloadResult dr = new DownloadResult(localId);
                        final PermissionCheckTask cbt = new PermissionCheckTask(getApplicationContext(), dr);
                        // Only one listener exists while a check is pending, so a repeated call
                        // reuses it with the path and encoding captured by the first call. Every
                        // callback clears the field when it runs, so the next check builds a fresh
                        // listener.
                        if (downloadCallback == null)
                        {
                            final String capturedPath = path;
                            final int capturedEncoding = encoding;
                            downloadCallback = new DownloadListener()
                            {
                                @Override
                                public void onDownloadProgress(final DownloadResult g)
                                {
                                    switch (g.getState())
                                    {
                                        // States 0, 2 and 6 reset the stored record to 0 before
                                        // opening. States 1 and 4 open directly. State 5 saves a
                                        // new record with the next check time, then opens. Any
                                        // other state leaves the book closed.
                                        case 0:
                                        case 2:
                                        case 6:
                                            OnlineBookDbHandler.getInstance()
                                                .updateRecord("" + ReaderPageActivity.this.book.getBookNetId(), 0);
                                            openBookDeferred(capturedPath, bookName, author, capturedEncoding, encryptFlag, localId);
                                            break;
                                        case 1:
                                        case 4:
                                            openBookDeferred(capturedPath, bookName, author, capturedEncoding, encryptFlag, localId);
                                            break;
                                        case 5:
                                            final OnlineBookRecord info2 = new OnlineBookRecord(""
                                                + ReaderPageActivity.this.book.getBookNetId());
                                            info2.setState(g.getState());
                                            info2.setNextCheckTime(g.getNextCheckTime());
                                            OnlineBookDbHandler.getInstance().saveRecord(info2);
                                            openBookDeferred(capturedPath, bookName, author, capturedEncoding, encryptFlag, localId);
                                            break;
                                        default:
                                            break;
                                    }
                                    downloadCallback = null;
                                }

                                @Override
                                public void onDownloadError(final DownloadResult g)
                                {
                                    onIdentifyError(3);
                                    downloadCallback = null;
                                    downloadCallback = null;
                                }

                                @Override
                                public void onDownloadFinish(final DownloadResult g)
                                {
                                    // Only state 1 opens the book. Any other state switches
                                    // readMode to 2 and posts 1246.
                                    if (g.getState() == 1)
                                    {
                                        openBookDeferred(capturedPath, bookName, author, capturedEncoding, encryptFlag, localId);
                                    }
                                    else
                                    {
                                        ReaderPageActivity.this.readMode = 2;
                                        ReaderPageActivity.this.handler.sendMessage(ReaderPageActivity.this.handler.obtainMessage(1246));
                                    }
                                    downloadCallback = null;
                                }
                            };
                        }
                        cbt.setListener(downloadCallback);
                        cbt.start();
                        return;
                    }
                    checkDrmAndOpen(path, bookName, author, encoding, encryptFlag, localId);
                }

                this.pageSwitcher.getTopPage().setBook(this.book, 0, this.bookType);
                updateFootInfo();
            }
        }
        catch (final FileNotFoundException e)
        {
            this.bookLoaded = false;
            e.printStackTrace();
            ReaderLog.e("ReadFile:", e.toString());
        }
        catch (final Exception e)
        {
            this.bookLoaded = false;
            e.printStackTrace();
            ReaderLog.e("ReadFile:", e.toString());
        }
    }

    private void openBookDeferred(final String originalPath, final String bookName, final String author,
        final int encoding, final int encryptFlag, final String localId)
    {
        // Posted to the handler so the open and the page setup run on the handler's thread, not on
        // the callback's.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                checkDrmAndOpen(originalPath, bookName, author, encoding, encryptFlag, localId);
                pageSwitcher.getTopPage().setBook(book, 0, bookType);
                updateFootInfo();
            }
        });
    }

    private void checkDrmAndOpen(String str, String str2, String str3, int i1, int i2, String str4)
    {
        // Only books with encryption flag 0 go through the DRM check; any other flag opens
        // directly.
        if (book.getEncrypted_flag() == 0)
        {
            final DrmChecker dd = new DrmChecker(this, book.getBookPath());
            int i = dd.check();
            // Result 0 opens at once, and 1 or -2 request a license with this activity as
            // listener. -3 posts 1123 and 2 asks for login; any other value does nothing.
            if (i == 0)
            {
                openBook();
            }
            else if (i != 1 && i != -2)
            {
                if (i == -3)
                {
                    final Message mg2 = this.handler.obtainMessage();
                    mg2.what = 1123;
                    this.handler.sendMessage(mg2);
                }
                else if (i == 2)
                {
                    requestLoginThenOpen(str, str2, str3, i1, i2, str4);
                }
            }
            else
            {
                dd.setListener(this);
                ensurePermissionDialog();
                if (!this.firstPopup.isShowing())
                {
                    this.firstPopup.show();
                }
                // This branch relies on currentMark being set.
                boolean is_trial_read = BookTypeUtils.isTrialRead(this.currentMark.getId());
                dd.requestLicense(String.valueOf(book.getBookNetId()), is_trial_read);
            }
        }
        else
        {
            openBook();
        }
    }

    private void ensurePermissionDialog()
    {
        // Built once, cancelable, and reused by both permission paths.
        if (this.firstPopup == null)
        {
            this.firstPopup = new DialogView(this);
            this.firstPopup.setCancelable(true);
            this.firstPopup.setMessage(getResources().getString(R.string.read_page_requesting_permission_check));
        }
    }

    private void requestLoginThenOpen(final String originalPath, final String bookName, final String author,
        final int encoding, final int encryptFlag, final String localId)
    {
        final Message message = this.handler.obtainMessage();
        message.what = 1124;
        this.handler.sendMessage(message);
        // Replaces any earlier listener. Result 1 restarts openBookFile with the same arguments,
        // and results 2 and 3 call checkFinish.
        this.loginCallback = new LoginCallback()
        {
            @Override
            public void onLoginResult(final int result)
            {
                switch (result)
                {
                    case 1:
                        openBookFile(originalPath, bookName, author, encoding, encryptFlag, localId);
                        break;
                    case 2:
                        checkFinish();
                        break;
                    case 3:
                        checkFinish();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Copies the saved page state from the mark and sets the command to 100; it does nothing
     * without a mark.
     */
    private void applyPageState()
    {
        if (this.currentMark != null)
        {
            this.book.mTruePageBytes = this.currentMark.getTruePageBytes();
            this.book.mCurBufferPageIndex = this.currentMark.getTruePageCurIndex();
            this.book.mTruePageFont = this.currentMark.getTruePageFont();
            this.book.mTruePageCmd = 100;
        }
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
        int localBookId = Math.abs(this.book.getBookPath().hashCode());
        int savedCount = 0;
        if (remarksList == null) {
            return savedCount;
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

                            long remarkBookId = 0;
                            if (this.book.getBookNetId() != 0) {
                                remarkBookId = this.book.getBookNetId();
                            } else {
                                remarkBookId = localBookId;
                            }

                            it.setStartKey("" + start);
                            it.setEndKey("" + end);
                            it.setBookId(remarkBookId);
                            // The count adds whatever insert returns, so a failed insert adds
                            // nothing.
                            savedCount += RemarkDao.getInstance().insert(remarkBookId, it.getStartChapter(), it.getStartOffset(), it.getEndChapter(), it.getEndOffset(), start + "", end + "",
                                    it.getRemarkText());
                        } else {
                            it.setStartKey("" + it.getStartOffset());
                            it.setEndKey("" + it.getEndOffset());
                            it.setBookId(this.book.getBookNetId());
                            savedCount += RemarkDao.getInstance().insert(this.book.getBookNetId(), it.getStartChapter(), it.getStartOffset(), it.getEndChapter(), it.getEndOffset(), it.getStartOffset() + "",
                                    it.getEndOffset() + "", it.getRemarkText());
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
        return savedCount;
    }

    /**
     * Does the reverse of updateRemarkRecords. Remarks that have keys but an all-zero chapter
     * position get their chapter and offset rebuilt from the keys. Runs only in read mode 0 and
     * only once chapter marks are loaded.
     */
    private int saveLocalRemarks() {
        int localBookId = Math.abs(this.book.getBookPath().hashCode());
        int savedCount = 0;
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

                        long remarkBookId = 0;
                        if (this.book.getBookNetId() != 0) {
                            remarkBookId = this.book.getBookNetId();
                        } else {
                            remarkBookId = localBookId;
                        }

                        int startChapter = rangeStart[0];
                        long startOffset = rangeStart[1];
                        int endChapter = rangeEnd[0];
                        long endOffset = rangeEnd[1];
                        String title = null;
                        // Chapter numbers start at 1, so chapter 3 reads its title from
                        // chapterMarks[2]. Outside the array the title stays null.
                        if (startChapter - 1 >= 0 && startChapter - 1 < this.chapterMarks.length) {
                            title = this.chapterMarks[startChapter - 1].getDescriptionStr();
                        }
                        item.setRemarkText(title);
                        item.setBookId(remarkBookId);
                        item.setStartChapter(startChapter);
                        item.setStartOffset(startOffset);
                        item.setEndChapter(endChapter);
                        item.setEndOffset(endOffset);
                        savedCount += RemarkDao.getInstance().insert(remarkBookId, startChapter, startOffset, endChapter, endOffset, item.getStartKey(), item.getEndKey(), item.getRemarkText());
                    }
                } catch (Exception e) {

                }
            }
        }
        return savedCount;
    }

    /**
     * For a download mark, the task state decides whether the book opens now or a download or
     * re-download runs first. Chapter info is loaded at the end either way.
     */
    private void openBook() {
        this.chapterReady = true;
        boolean shouldOpenBook = true;
        if (this.currentMark != null && this.currentMark instanceof DownloadMark) {
            DownloadBookTask task = this.downloadManager.getTask(this.currentMark.getBookId());
            // A download mark with no matching task never opens the book.
            if (task != null) {
                switch (task.getState()) {
                    case DeactivePrepared:
                    case DeactiveStarted:
                        task.setIsOnlyDownLoadIcon(false);
                        this.downloadManager.reDownload(task);
                        shouldOpenBook = false;
                        applyPageAction(1001, -1, "", 10000, getString(R.string.paypage_reget), "", PageIndex.current, "", null);
                        break;
                    case Prepared:
                    case Started:
                        shouldOpenBook = false;
                        applyPageAction(1000, -1, "", 10000, getResources().getString(R.string.downloading_epub), "", PageIndex.current, currentMark.getBookShortName(), null);
                        break;
                    case Failed:
                    case Paused:
                        task.setIsOnlyDownLoadIcon(false);
                        shouldOpenBook = false;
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
                            shouldOpenBook = false;
                            applyPageAction(1000, -1, "", 10000, getResources().getString(R.string.downloading_epub), "", PageIndex.current, currentMark.getBookShortName(), null);
                            this.downloadManager.restart(task);
                        }
                        break;
                    default:
                        shouldOpenBook = false;
                        break;
                }
            } else {
                shouldOpenBook = false;
            }
        }
        if (shouldOpenBook) {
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
            ReaderTaskRunner.getInstance().addTask(new ReaderIOTask() {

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
                            String aLimitFreeTip = getResources().getString(R.string.price_info_limitfree) + "，" + ReaderUtils.formatTime(ReaderPageActivity.this.chapterLoader.getBuyInfo().getLimitFreeEndTime());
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

    protected BrightnessPanel getBrightnessPanel() {
        if (menuPanel == null) {
            menuPanel = new BrightnessPanel(this);
            menuPanel.setSettingsListener(this);
            // Showing the panel opens the overlay menu and dismisses this panel right away, so the
            // two are never visible together.
            menuPanel.setPanelCallback(new BrightnessPanel.PanelCallback() {

                @Override
                public void onPanelShown() {
                    getOverlayView().show();
                    menuPanel.dismiss();

                    EventLogger.onEvent("event_B13", null, ReaderPageActivity.this);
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

    private ReaderOverlayView getOverlayView() {
        if (overlayView == null) {
            overlayView = new ReaderOverlayView(this, pageSwitcher);
        }
        return overlayView;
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
                pageSwitcher.getTopPage().invalidate();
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
                    if (flipContainer.getCurrentState() != FlipLayout.STATE_LEFT) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                flipContainer.resetFlip();
                            }
                        });
                    }
                    long totalLength = pageSwitcher.getBookCore().getTotalLength();
                    // Target offset is total length times progress. For example, 200000 × 0.25
                    // gives 50000.
                    long offset = (long) (totalLength * progress);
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
                                if (offset >= totalLength && point.getOffset() == offset) {
                                    pageSwitcher.getBookCore().refresh();
                                }
                                // After a jump the cached pages no longer match. Left pages are
                                // always invalidated; right pages are invalidated in page modes 0
                                // and 1 and released in every other mode.
                                PageCache pageCache = pageSwitcher.getTopPage().getPageCache();
                                pageCache.reset();
                                pageCache.invalidatePage(PageIndex.previous_left);
                                pageCache.invalidatePage(PageIndex.current_left);
                                pageCache.invalidatePage(PageIndex.next_left);
                                switch(pageSwitcher.getBookCore().getPageMode()) {
                                    case 0:
                                    case 1:
                                        pageCache.invalidatePage(PageIndex.previous_right);
                                        pageCache.invalidatePage(PageIndex.current_right);
                                        pageCache.invalidatePage(PageIndex.next_right);
                                        break;
                                    default:
                                        pageCache.releasePage(PageIndex.previous_right);
                                        pageCache.releasePage(PageIndex.current_right);
                                        pageCache.releasePage(PageIndex.next_right);
                                        break;
                                }
                                pageSwitcher.getBookCore().refresh();

                            } catch (Exception e) {
                                MonitorLogger.log("ReaderPage onTurnSeekBar", "exp : " + e.getMessage());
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
                                    book.mTruePageCmd = 101;
                                }
                                jumpToPoint(point, false, true, false);
                                // When the jump lands where the reader already was, progress of 1
                                // or more refreshes in place. Otherwise, unless this is the last
                                // page, it jumps to an offset equal to the total length.
                                if (isSamePosition(oldPoint, point)) {
                                    if (progress >= 1 && point.getOffset() == offset) {
                                        pageSwitcher.getBookCore().refresh();
                                        pageSwitcher.refreshContent();
                                    } else {
                                        if (!pageSwitcher.getBookCore().isLastPage()) {
                                            ChapterPoint temPoint = new ChapterPoint();
                                            temPoint.setOffset(totalLength);
                                            jumpToPoint(temPoint, false, true, false);
                                            pageSwitcher.getBookCore().refresh();
                                            pageSwitcher.refreshContent();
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
                        if (pageSwitcher.getBookCore().getPageInfo().getPageType() == 1000) {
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
                        if (pageSwitcher.getBookCore().getPageInfo().getPageType() == 1000) {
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
                    return pageSwitcher.getBookCore().getProgress();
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
        if (book.getMultiFile() != null && book.getMultiFile().isFirstFile() == false) {
            flags.enabledFlag = true;
        }
        if (book.getMultiFile() != null && book.getMultiFile().isLastFile() == false) {
            flags.hasNextFile = true;
        }
    }

    private String getChapterTitle(int curIndex) {
        OnlineChapter chapter = (OnlineChapter) book.getMultiFile().getChapterInfo(curIndex);
        // Without chapter info, the label is built from the raw index, e.g. index 3 gives "第3章".
        return chapter != null ? chapter.getChapterName() : "第" + curIndex + "章";
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageSwitcher.getTopPage().setRunInBackground(false);
        active = true;
        ReaderUtils.setReaderFlags(this);
        ReaderUtils.clearReaderFlags(this);
        initReaderServices();
        StatisticsManager.getInstance().onEvent("event_reader", null);
        chapterLoadFailed = false;
        handler.sendEmptyMessageDelayed(1243, 100L);
    }

    private boolean isToolbarVisible() {
        // Reports visible whenever there is no controller or it is not showing.
        if (menuController != null && menuController.isShowing()) {
            return menuController.isVisible();
        } else {
            return true;
        }
    }

    private void initReaderServices() {
        pageFooter.startTiming();
        if (AppConfig.ReadConfig.nightMode) {
            ReaderUtils.setBacklight(this, false);
        }
        if (onlineReadManager != null) {
            onlineReadManager.setReader(getOnlineCallback());
        }

        Bundle bundle = getIntent().getExtras();
        String filename;
        if (bundle != null) {
            filename = bundle.getString("filename");
        } else {
            filename = null;
        }
        if (filename != null && BookTypeUtils.isHorizontalBook(filename)) {
            setOrientation(1);
        } else {
            setRequestedOrientation(AppConfig.ReadConfig.orientation);
        }
        registerReceiver(batteryReceiver, batteryFilter);
        try {
            AppConfig.init(getApplicationContext());
            int screenMode = ReaderUtils.readLightState(getApplicationContext(), false);
            if (screenMode < 0) {
                ReaderUtils.setWindowFullScreen(getWindow(), true);
            } else {
                // A failure here is contained, so AppTaskStarter below still runs. Any other
                // exception in this block skips the starter but not the timers or sensor setup.
                try {
                    PageLayoutHelper.attachLayout(screenMode, getLayoutHost(), this);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            AppTaskStarter starter = new AppTaskStarter(getApplicationContext());
            starter.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both timers are created on every resume and cancelled in onPause, so each visible
        // session fetches at most one advert, 10 minutes in.
        advTimer = new Timer();
        advTimer.schedule(new AdvFetchTask(), DELAY_REFRESH_ADV);

        advDismissTimer = new Timer();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Listen to the light sensor only in the evening and at night
        if ((hour >= 19 && hour < 24 || hour >= 0 && hour <= 6) && !AppConfig.ReadConfig.nightMode
                && AppConfig.ReadConfig.isSensorAllowed(getApplicationContext())) {
            try {
                final SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                // Stays null if the device has no light sensor. onPause unregisters only when this
                // is non-null.
                lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
                sm.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_GAME);
            } catch (Exception e) {
            }
            // The hint is cleared whether or not registration succeeded, because registration
            // errors are swallowed above.
            AppConfig.ReadConfig.setLightSensorHint(getApplicationContext(), false);
        }

        pageLoader.init();
        MonitorConfig.getInstance().start();
        // The same receiver is registered under two filters. The single unregisterReceiver in
        // onPause removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(chapterDownloadReceiver,
                new IntentFilter("com.qq.reader.chapter.DownloadSucess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(chapterDownloadReceiver,
                new IntentFilter("com.qq.reader.chapter.DownloadFailed"));
        if (readMode == 1) {
            ReaderTaskRunner.getInstance().addTask(new ReaderDBTask() {

                @Override
                public void run() {
                    OnlineTag tag = ReaderPageActivity.this.onlineReadManager.getOnlineTag();
                    if (tag != null) {
                        ReaderPageActivity.this.ensureMonitorRecord(tag.getBookId());
                    }
                }
            });
        }
    }

    private void reportDailyActivity() {
        Context context = getApplicationContext();
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int lastRecordedDay = AppConfig.ReadConfig.getLastReportDay(context);
        // DAY_OF_YEAR restarts every year. A smaller current day (e.g. last 365, now 2) only moves
        // the stored day forward and logs nothing. A larger one (e.g. last 40, now 41) logs
        // exactly one count event. The same day does nothing.
        if (currentDay < lastRecordedDay) {
            // day changed!
            AppConfig.ReadConfig.updateReportDay(context);
        } else if (currentDay != lastRecordedDay) {
            AppConfig.ReadConfig.updateReportDay(context);
            if (readMode == 1) {
                EventLogger.log("event_report_reader_online_count", true, 0L, 0L, null, false, true, context);
            } else {
                EventLogger.log("event_report_reader_all_count", true, 0L, 0L, null, false, true,
                        getApplicationContext());
            }
        }
    }

    @Override
    protected void onPause() {
        pageSwitcher.getTopPage().setRunInBackground(true);
        MonitorConfig.getInstance().pause();
        MonitorConfig.getInstance().flush();
        active = false;
        pageSwitcher.closeTopPanel(true);
        pageSwitcher.releaseCache();
        if (ReaderUtils.readLightState(this, false) < 0) {
            ReaderUtils.setWindowFullScreen(getWindow(), false);
        }
        try {
            PageLayoutHelper.detachLayout(getLayoutHost(), this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onPause();
        AppConfig.ReadConfig.saveFontSize(getApplicationContext(), AppConfig.ReadConfig.fontSize);
        AppConfig.ReadConfig.saveLineSpace(getApplicationContext(), AppConfig.ReadConfig.lineSpace);

        if (AppConfig.ReadConfig.isSpecialDevice(this) && Build.MODEL.contains("LT29i")) {
            ReaderUtils.applyDeviceWorkaround(this, 1);
        }

        // Timing must stop before getReadingTime reads the session length.
        pageFooter.stopTiming();
        long readingTime = pageFooter.getReadingTime();
        // Sessions of 5000 ms or less are neither added to the total nor reported. Without a book,
        // the bid is reported as 0.
        if (readingTime > 5000L) {
            CommonConfig.readingTimeTotal = ReaderUtils.getReadingTimeBase() + readingTime;
            if (book != null) {
                StatisticsManager.getInstance()
                        .put("readTime", Long.valueOf(readingTime))
                        .put("bid", Long.valueOf(book.getBookNetId()))
                        .setType(101)
                        .commit();
            } else {
                StatisticsManager.getInstance().put("readTime", Long.valueOf(readingTime))
                        .put("bid", Integer.valueOf(0)).setType(101).commit();
            }
        }
        saveReadingProgress();
        commitCloudBook();
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            if (e != null) {
                DebugLog.d("unregister", e.toString());
            }
        }
        if (handler != null) {
            handler.sendEmptyMessage(10009);
        }
        if (advTimer != null) {
            advTimer.cancel();
        }
        if (advDismissTimer != null) {
            advDismissTimer.cancel();
        }

        // Hidden rather than removed, so the view keeps its layout slot for the next advert.
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
        }

        if (AppConfig.ReadConfig.nightMode) {
            ReaderUtils.setBacklight(this, true);
        }
        // Clearing the field keeps the next resume from reusing a stale sensor reference.
        if (lightSensor != null) {
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this, lightSensor);
            lightSensor = null;
        }
        if (getIntent().getBooleanExtra("widget", false) && fromWidget) {
            fromWidget = false;
        }
        // A pause that is not finishing handles this activity's intent. A finishing one handles
        // only pending work.
        if (!isFinishing()) {
            ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {

                @Override
                public void run() {
                    ReadIntentHandler.handle(ReaderPageActivity.this.getIntent(),
                            ReaderPageActivity.this.getApplicationContext());
                }
            });
        } else {
            ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {

                @Override
                public void run() {
                    ReadIntentHandler.handlePending(ReaderPageActivity.this.getApplicationContext());
                }
            });
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chapterDownloadReceiver);
        AppTaskStarter starter = new AppTaskStarter(getApplicationContext());
        starter.start();
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
    }

    protected void saveReadingProgress() {
        if (book == null) {
            return;
        }
        if (readMode == 0) {
            // A local book that already has a stored bookmark is left untouched: this returns
            // before any mark is built or saved.
            if (currentMark != null && BookTypeUtils.isLocalBookId(currentMark.getId())) {
                String localId = BookTypeUtils.toLocalId(currentMark.getId());
                if (BookmarkDbHelper.getInstance().getMark(localId, false) != null) {
                    return;
                }
            }
            Mark mark = pageSwitcher.getBookCore().getMark(1);
            if (mark != null) {
                mark.setHasNewContent(false);
                if (currentMark != null && BookTypeUtils.isHorizontalBook(currentMark.getId())) {
                    mark.setAuthor(currentMark.getAuthor());
                    mark.setBookName(currentMark.getBookName());
                }
                if (chapterLoader != null && chapterLoader.getBuyInfo() != null) {
                    mark.setLimitFreeEndTime(chapterLoader.getBuyInfo().getLimitFreeEndTime());
                }
                BookmarkDbHelper.getInstance().saveMark(mark, true);
                if (currentMark != null && !BookTypeUtils.isLocalBookId(currentMark.getId())) {
                    saveBookDataAsync(mark);
                }
            }
        } else if (readMode == 1 && onlineReadManager != null && bookParser != null
                && bookParser instanceof OnlineFileParser) {
            OnlineTag tag = onlineReadManager.getOnlineTag();
            ChapterPoint curPoint = pageSwitcher.getBookCore().getCurrentPoint();
            if (curPoint != null) {
                tag.setCurChapter(curPoint.getChapterIndex());
                tag.setReadPosition(curPoint.getOffset());
                OnlineChapter chapter = (OnlineChapter) book.getMultiFile().getChapterInfo(curPoint.getChapterIndex());
                if (chapter != null) {
                    tag.setChapterName(chapter.getChapterName());
                }
                tag.setLastReadTime(System.currentTimeMillis());
                BookDbHandler.getInstance().saveOnlineTag(tag);
                ReaderUtils.saveOnlineTag(ReaderApplication.getApplicationImp(), tag);

                // Writes the updated tag back into this activity's intent, so later getIntent()
                // reads in this activity see the saved position instead of the one it was opened
                // with.
                getIntent().putExtra("com.qq.reader.OnlineTag", tag);
                // Only books on the shelf that are not being downloaded get their mark saved
                if ((addedToShelf || BookmarkDbHelper.getInstance().getMark(tag.getBookId(), true) != null)
                        && (tag.getSourceType() == 0
                                ? ((BookDownloadManager) DownloadTaskManager.getManager(DownloadTaskManager.MANAGER_BOOK))
                                        .getTask(Long.parseLong(tag.getBookId()))
                                : null) == null) {
                    Mark mark = pageSwitcher.getBookCore().getMark(4);
                    if (mark != null) {
                        mark.setHasNewContent(false);
                        // Completion and last-update fields are copied only for a book added to
                        // the shelf in this session. Update details are copied only while it is
                        // unfinished (finished == 0).
                        if (addedToShelf) {
                            int finished = tag.getFinishState();
                            mark.setFinished(finished);
                            if (finished == 0) {
                                mark.setLastUpdateTime(tag.getLastUpdateTime());
                                mark.setLastUpdateChapter(tag.getLastUpdateChapter());
                            }
                        }
                        mark.setId(tag.getBookId());
                        mark.setBookId(Long.valueOf(tag.getBookId()));
                        mark.setCoverUrl(tag.getCoverUrl());
                        mark.setLastReadChapterName(tag.getLastReadChapterName());
                        // The limit-free end time is copied only when the chapter info reports a
                        // limit-free book.
                        if (onlineChapterLoader != null && onlineChapterLoader.getBuyInfo().isLimitFree()) {
                            mark.setLimitFreeEndTime(onlineChapterLoader.getBuyInfo().getLimitFreeEndTime());
                        }
                        if (mark != null) {
                            // The monitor record is added before the mark is saved.
                            BookMonitorDbHelper.getInstance().add(
                                    new BookMarkMonitorItem(tag.getBookId(), BookMonitorKeys.getRecord(tag.getBookId())));
                            BookmarkDbHelper.getInstance().saveMark(mark, true);
                            if (addedToShelf) {
                                AppConfig.ReadConfig.addShelfBookId(pageSwitcher.getApplicationContext(),
                                        String.valueOf(mark.getBookId()));
                            }
                        }
                        saveBookDataAsync(tag);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        ChapterCacheManager.getInstance().stop(true);
        ChapterCacheManager.clearAll();
        EngineCache.clear();
        pageSwitcher.getTopPage().release();
        IBook.mSearchList.clear();
        if (onlineChapterLoader != null) {
            onlineChapterLoader.stop();
        }
        if (onlineReadManager != null) {
            onlineReadManager.setReader(null);
            onlineReadManager.release();
        }
        // The download and online-book receivers are unregistered only in online mode. Failures
        // here are ignored so the rest of teardown still runs.
        if (readMode == 1) {
            try {
                if (chapterReceiver != null) {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(chapterReceiver);
                }
                if (errorReceiver != null) {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
                }
            } catch (Throwable th) {
            }
        }
        if (bookParser != null) {
            // The parser is closed before it is released.
            bookParser.close();
            bookParser.release();
        }
        if (pageSwitcher != null) {
            pageSwitcher.getTopPage().getPageCache().clear();
            pageSwitcher.getTopPage().getPageLayer().clearLayer();
            pageSwitcher.getTopPage().getPageLayer().refreshLayer();
            pageSwitcher.getTopPage().recycle();
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        AppConfig.ReadConfig.setOrientation(getApplicationContext(), AppConfig.ReadConfig.orientation);
        // This is a global flag, so it affects any later reader instance as well.
        OnlineReadConfig.inReadPage = false;
        ChapterCacheManager.getInstance().flush();

        // Drops every pending message, including advert refresh and dismiss messages, so none
        // reaches the handler after teardown.
        handler.removeCallbacksAndMessages(null);

        onPauseHook();
        downloadManager.unregisterTaskListener(TaskStateEnum.values(), downloadListener);
        super.onDestroy();
        System.gc();
        MonitorConfig.getInstance().release();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Message 1115 is posted only on gaining focus, and before the superclass call.
        if (hasFocus) {
            handler.sendEmptyMessage(1115);
        }
        super.onWindowFocusChanged(hasFocus);
        windowFocusReceived = true;
        if (hasFocus) {
            applyFullScreen(true);
        } else {
            applyFullScreen(false);
        }
    }

    /**
     * Back-key handling. Nothing happens while a page turn is in progress. Otherwise an open
     * overlay mode is cleared first, and only with none open does the reader leave or, online,
     * offer the whole-book download prompt. Back during auto-read only stops it.
     */
    private void handleBackKey(boolean helpLayerHidden) {
        if (!helpLayerHidden) {
            if (pageSwitcher.isAutoReading()) {
                pageSwitcher.stopAutoRead(true);
                ReaderToast.makeText(this, "自动阅读已关闭", Toast.LENGTH_SHORT).show();
                return;
            }
            if (ReaderTextPageView.pageMode == 1) {
                ReaderTextPageView.clearDisplayMode();
                pageSwitcher.getTopPage().getPageLayer().clearLayer();
                pageSwitcher.getTopPage().getPageLayer().refreshLayer();
            } else if (ReaderTextPageView.pageMode == 2) {
                ReaderTextPageView.clearDisplayMode();
                pageSwitcher.getTopPage().getPageLayer().clearLayer();
            } else if (readMode == 1) {
                if (shouldDownloadWholeBook()) {
                    showReaderDialog(304);
                    MonitorSender.report(5, 2);
                } else {
                    clearPendingBookId();
                    finish();
                }
            } else {
                clearPendingBookId();
                finish();
            }
        }
    }

    private void clearPendingBookId() {
        if (onlineReadManager != null) {
            OnlineTag tag = onlineReadManager.getOnlineTag();
            if (tag != null) {
                String bid = tag.getBookId();
                // Only the current book's id is cleared, so a pending id for a different book
                // survives. An empty id never matches.
                if (!TextUtils.isEmpty(bid) && bid.equals(CommonConfig.pendingBookId)) {
                    CommonConfig.pendingBookId = "";
                }
            }
        }
    }

    private boolean handleFlipKey(int keyCode) {
        // While the flip container is not in state 101, it consumes every key. Menu is swallowed
        // without collapsing, and any other key collapses it and sets autoTurn.
        if (flipContainer != null && flipContainer.getCurrentState() != FlipLayout.STATE_LEFT) {
            if (keyCode != KeyEvent.KEYCODE_MENU) {
                autoTurn = true;
                flipContainer.collapse();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        } else if (handleFlipKey(keyCode)) {
            EventLogger.onEvent("event_B119", null, ReaderApplication.getApplicationImp());
        } else if (!pageSwitcher.getBookCore().getKeyHandler().handleKey(keyCode, event)) {
            boolean helpLayerHidden = hideHelpLayer(keyCode == KeyEvent.KEYCODE_MENU);
            if (ReaderTextPageView.pageMode == 1 && pageSwitcher != null) {
                pageSwitcher.getTopPage().getPageLayer().clearLayer();
                pageSwitcher.getTopPage().getPageLayer().refreshLayer();
                ReaderTextPageView.clearDisplayMode();
                pageSwitcher.invalidate();
            } else {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    EventLogger.onEvent("event_B3", null, this);
                    handleBackKey(helpLayerHidden);
                    return handled;
                case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume up and media-next both turn back a page, and only when volume-key paging
                // is enabled. Otherwise the key falls through to the superclass.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (AppConfig.ReadConfig.isVolumeKeyPage(getApplicationContext())) {
                        turnToPreviousPage();
                        return handled;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (AppConfig.ReadConfig.isVolumeKeyPage(getApplicationContext())) {
                        pageSwitcher.turnNextPage();
                        return handled;
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    if (actionPopup != null && actionPopup.handleBack()) {
                        return handled;
                    }
                    if (ReaderTextPageView.pageMode == 1) {
                        ReaderTextPageView.clearDisplayMode();
                        pageSwitcher.getTopPage().getPageLayer().clearLayer();
                        pageSwitcher.getTopPage().getPageLayer().refreshLayer();
                    } else if (ReaderTextPageView.pageMode == 2) {
                        ReaderTextPageView.clearDisplayMode();
                        pageSwitcher.getTopPage().getPageLayer().clearLayer();
                    }
                    // The superclass sees Menu only when no top panel was open to close.
                    if (!pageSwitcher.closeTopPanel(true)) {
                        handled = super.onKeyDown(keyCode, event);
                    }
                    return handled;
                default:
                    break;
                }
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Volume key releases are always consumed, even when volume-key paging is off.
            return true;
        default:
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Synchronized on the activity, so forward and backward scrolls never run concurrently.
     */
    public synchronized void scrollPageForward() {
        pageSwitcher.scrollDown();
    }

    public synchronized void scrollPageBackward() {
        pageSwitcher.scrollUp();
    }

    public void showEndPager() {
        boolean isEnd = true;
        pageSwitcher.hideMenus();
        // Does nothing while autoTurn is set.
        if (!autoTurn) {
            if (readMode == 1 && onlineReadManager != null) {
                OnlineTag tag = onlineReadManager.getOnlineTag();
                if (tag != null) {
                    // Local books always count as ended. Online books count as ended only when the
                    // tag's finished value is 1, and never when there is no tag.
                    if (tag.getFinishState() != 1) {
                        isEnd = false;
                    }
                } else {
                    isEnd = false;
                }
            }
            endPager.show(isEnd);
            flipContainer.expand();
            MonitorReporter.reportEndPage(book.getBookNetId(), isEnd);
        }
    }

    public void turnToPreviousPage() {
        pageSwitcher.turnPrevPage();
    }

    private boolean handleChapterSwitch(ChapterPoint base, ChapterPoint targetPoint) {
        boolean handled = false;
        int baseIndex = base.getChapterIndex();
        int targetIndex = targetPoint.getChapterIndex();
        chapterJumped = true;
        // Only online mode switches chapters here. Offline this just marks chapterJumped and
        // returns false.
        if (readMode == 1) {
            pageSwitcher.beginPageChange();
            boolean downloaded = book.getMultiFile().checkExist(targetIndex);
            // Returns true only when the target chapter's file exists. Another chapter that is not
            // downloaded gets the pay prompt. The same chapter, not downloaded, does nothing.
            if (targetIndex != baseIndex || downloaded) {
                if (downloaded) {
                    applyPageAction(999, 0, "", 0, "", "", PageIndex.current, "", null);
                    handled = true;
                } else {
                    pageSwitcher.getBookCore().resetPosition();
                    showPayPrompt(null, targetIndex, PageIndex.current, 1001);
                }
            }
        }
        return handled;
    }

    private void jumpToPoint(ChapterPoint point, boolean intoReader, boolean checkDownload,
            boolean needDownloadWholeBook) {
        try {
            boolean localFile = true;
            if (readMode == 1) {
                int pointIndex = point.getChapterIndex();
                int curIndex = book.getCurIndex();
                // Only the chapter that is already current and parsed can be jumped to in place.
                // Any other point goes through a tag reset and a fresh online page load.
                if (pointIndex != curIndex
                        || !((OnlineFileParser) bookParser).isChapterLoaded(point.getChapterIndex())) {
                    localFile = false;
                }
            }
            pageSwitcher.beginPageChange();
            pageSwitcher.prepareLayout();
            if (localFile) {
                pageSwitcher.getBookCore().gotoPoint(point, checkDownload, needDownloadWholeBook, intoReader);
            } else {
                pageSwitcher.getBookCore().resetPosition();
                OnlineTag tag = onlineReadManager.getOnlineTag();
                tag.setReadPosition(point.getOffset());
                tag.setCurChapter(point.getChapterIndex());
                // A load-only point turns off whole-book loading for this tag before the page is
                // shown.
                if (point.isLoadOnly()) {
                    tag.setLoadAll(false);
                }
                showOnlinePage(tag, tag.getStartIndex());
            }
            // Any exception is reported and swallowed before this line, so endPageChange is then
            // not reached.
            pageSwitcher.endPageChange();
        } catch (Exception e) {
            ErrorReporter.report("ReaderPage", "jumpWithPoint", e);
        }
    }

    private BookmarkView getBookmarkView() {
        // Built and sized once from the first call's display and orientation. Later rotations
        // reuse the same view and sizes.
        if (bookmarkView == null) {
            Display display = getWindowManager().getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();
            int orientation = getResources().getConfiguration().orientation;
            int screenWidth = displayWidth;
            int screenHeight = displayHeight;
            // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. Landscape gives 60% of the
            // width and a third of the height, so 1920x1080 yields 1152x360. Portrait gives 80%
            // and a quarter, so 1080x1920 yields 864x480. In landscape the screen height passed on
            // is the display width.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenHeight = displayWidth;
                bookmarkViewWidth = displayWidth * 60 / 100;
                bookmarkViewHeight = displayHeight / 3;
            } else {

                bookmarkViewWidth = displayWidth * 80 / 100;
                bookmarkViewHeight = displayHeight / 4;
            }

            bookmarkView = new BookmarkView(this, bookmarkViewWidth, bookmarkViewHeight, screenWidth, screenHeight);
            // The layout height is capped at screenHeight, so a bookmark image taller than that is
            // cut to the screen height.
            addContentView(bookmarkView, new android.widget.LinearLayout.LayoutParams(bookmarkView.getImgWidth(),
                    bookmarkView.getImgHeight() > screenHeight ? screenHeight : bookmarkView.getImgHeight()));
        }
        return bookmarkView;
    }

    /**
     * Only chapter indexes are compared. Two points in the same chapter at different offsets count
     * as the same position.
     */
    private boolean isSamePosition(ChapterPoint a, ChapterPoint b) {
        return a.getChapterIndex() == b.getChapterIndex();
    }

    public void showMenus() {
        EventLogger
                .onEvent("event_B2", null, ReaderApplication.getApplicationImp());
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
        if (popupMenuView == null) {
            popupMenuView = new PopupMenuView(this);
            popupMenuView.setSettingsChangeListener(new PopupMenuView.SettingsChangeListener() {
                @Override
                public void onSettingsChanged() {
                    applyReadSettings();
                }
            });

        }
        return popupMenuView;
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
            mainMenu.close();
        // Pages are rebuilt and the top page redrawn only when the page context reports that a
        // redraw is needed.
        if (pageSwitcher.getPageContext().needsRedraw()) {
            pageSwitcher.refreshContent();
            pageSwitcher.getTopPage().invalidate();
        }
        if (pageSwitcher != null && pageSwitcher.getPageContext() != null) {
            pageSwitcher.getPageContext().refreshStyle();
        }

        applyThemeToPanels();
    }

    private void applyThemeToPanels() {
        getTopBar().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getMoreMenu().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getReaderSettingsMenu().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getMainMenu().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getProgressSeekBar().setNightMode(AppConfig.AppConfigHolder.nightMode);
        getOverlayView().setNightMode(AppConfig.AppConfigHolder.nightMode);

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
        if (readMode == 1 && pageSwitcher.getBookCore().getPageInfo().getPageType() != 999) {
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
            int[] indexAndOffset = getPageRange(mark.getStartPoint(),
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
            mainMenu.close();

        }

        EventLogger
                .onEvent("event_B6", null, this);
    }

    private void openSearch() {
        mainMenu.close();
        EventLogger
                .onEvent("event_B18", null, this);
        handleBackKey(false);
    }

    private void openCatalog() {
        mainMenu.close();
        handleMenuAction(1);
    }

    private void openDetail() {
        ReaderUtils.openBookDetail(this);
    }

    private TopBarPanel getTopBar() {
        if (topBarPanel == null) {
            topBarPanel = new TopBarPanel(this,
                    7, (int) getResources()
                    .getDimension(R.dimen.read_page_top_bar_width),
                    1);
            topBarPanel.setAutoDismiss(false);
            getTopBar().setNightMode(AppConfig.AppConfigHolder.nightMode);
            Mark mark = pageSwitcher.getBookCore().getTopMark(
                    (readMode == 0) ? 0 : 7);
            // The bookmark item always has id 1000. Its label and icons depend on whether the
            // current top mark is already stored.
            if (null != mark
                    && BookmarkDbHelper.getInstance().hasMark((UserMark) mark)) {
                topBarPanel.addItem(getString(R.string.readpage_topbar_bookmark_cancel),
                        R.drawable.readpage_topbar_cancel_bookmark, R.drawable.readpage_topbar_cancel_bookmark_night,
                        1000, false);
            } else {
                topBarPanel.addItem(getString(R.string.readpage_topbar_bookmark),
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
                        topBarPanel.addItem(getString(R.string.readpage_topbar_read_private), R.drawable.readpage_topbar_read_private, R.drawable.readpage_topbar_read_private_night, 1004,
                                false);
                    } else if (uMark.getPrivateProperty() == 0) {
                        topBarPanel.addItem(getString(R.string.readpage_topbar_read_private), R.drawable.readpage_topbar_read_private, R.drawable.readpage_topbar_read_private_night, 1004,
                                true);
                    }
                }
            }

            topBarPanel.addItem(getString(R.string.readpage_topbar_search),
                    R.drawable.readpage_topbar_search, R.drawable.readpage_topbar_search_night,
                    1001, false);
            // The detail item 1002 appears only in readMode 1 or when the current book id is
            // positive.
            if (readMode == 1 || (currentMark != null && currentMark.getBookId() > 0)) {
                topBarPanel.addItem(getString(R.string.readpage_topbar_detail),
                        R.drawable.readpage_topbar_detail, R.drawable.readpage_topbar_detail_night,
                        1002, false);
            }
            topBarPanel.setOnItemClickListener(new MenuItemListener() {

                @Override
                public boolean onItemClick(int id) {
                    if (mainMenu != null)
                        mainMenu.close();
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
                                    .onEvent("event_B45", null, ReaderPageActivity.this);
                            break;
                        case 1004:
                            HashMap<String, String> statParams = new HashMap<String, String>();
                            // A book with private property 1 is switched to 0, any other value to
                            // 1. The readPrivate statistic records the value before the switch.
                            if (currentMark.getPrivateProperty() == 1) {
                                ConnectionCallback cancelCallback = new ConnectionCallback() {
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
                                        // The error toast is posted through handler rather than
                                        // shown directly from the callback.
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                ReaderToast.makeText(getApplicationContext(), R.string.toast_catgory_error, 1).show();
                                            }
                                        });
                                    }

                                };
                                BookshelfHelper.cancelPrivateRead(
                                        ReaderPageActivity.this,
                                        currentMark.getBookId(), cancelCallback, new Runnable() {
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
                                    .onEvent("event_B184", statParams, ReaderPageActivity.this);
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
                int[] indexAndOffset = getPageRange(mark.getStartPoint(),
                        false);
                ((UserMark) mark).setChapterId(indexAndOffset[0]);
                ((UserMark) mark).setChapterOffset(indexAndOffset[1]);

            }
            if (null != mark
                    && BookmarkDbHelper.getInstance().hasMark((UserMark) mark)) {
                topBarPanel.updateItem(getString(R.string.readpage_topbar_bookmark_cancel),
                        R.drawable.readpage_topbar_cancel_bookmark, R.drawable.readpage_topbar_cancel_bookmark_night,
                        1000, false);
            } else {
                topBarPanel.updateItem(getString(R.string.readpage_topbar_bookmark),
                        R.drawable.readpage_topbar_bookmark, R.drawable.readpage_topbar_bookmark_night,
                        1000, false);
            }

            if (currentMark != null) {
                Mark uMark = BookmarkDbHelper.getInstance().getMark("" + currentMark.getBookId(), true);
                if (uMark != null) {
                    if (uMark.getPrivateProperty() == 1) {
                        topBarPanel.updateItem(getString(R.string.readpage_topbar_read_private), R.drawable.readpage_topbar_read_private, R.drawable.readpage_topbar_read_private_night, 1004,
                                false);
                    } else if (uMark.getPrivateProperty() == 0) {
                        topBarPanel.updateItem(getString(R.string.readpage_topbar_read_private), R.drawable.readpage_topbar_read_private, R.drawable.readpage_topbar_read_private_night, 1004,
                                true);
                    }
                } else {
                    // With no stored mark for the book, the private item is removed from the
                    // existing panel.
                    topBarPanel.removeItem(1004);
                }
            }

            topBarPanel.refresh();
        }
        return topBarPanel;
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
                                        .onEvent("event_B183", null, ReaderPageActivity.this);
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
            EventLogger.onEvent("event_C229", null, getApplicationContext());
        }
        return lightPanel;
    }

    public MainMenu getMainMenu() {
        // Every call clears orientationToggled and makes sure the settings dialog exists, even when the
        // menu is already built.
        orientationToggled = false;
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
            DisplayMetrics displayMetrics = getResources()
                    .getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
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

    /**
     * Built once and reused. The style argument is fixed at creation: 3 when the current mark
     * names a layout-format or ".epub" book, otherwise 0 (also when there is no mark). Later mark
     * changes do not rebuild the menu.
     */
    private ReaderSettingsMenu getReaderSettingsMenu() {
        if (this.settingsMenu == null) {
            int style = 0;
            // The name is lower-cased so ".EPUB" matches as well as ".epub".
            if (this.currentMark != null && (BookTypeUtils.isLayoutFormat(this.currentMark.getBookName()) || this.currentMark.getBookName().toLowerCase().endsWith(".epub"))) {
                style = 3;
            }
            this.settingsMenu = new ReaderSettingsMenu(this, style);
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
                public void onZoom(float scale) {
                    ReaderLog.d("test", "zoom == " + scale);
                    if (ReaderPageActivity.this.book != null) {
                        // The book gets page command 102 before the switcher lays out again at the
                        // new zoom. toggleOrientation sets the same value before an orientation
                        // change.
                        ReaderPageActivity.this.book.mTruePageCmd = 102;
                    }
                    ReaderPageActivity.this.pageSwitcher.setZoom(scale);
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
                public void onBackgroundSelected(int index) {
                    // Index 9 is handled apart from the others. It calls onOrientationChanged(8),
                    // opens the popup menu, closes this menu and returns without logging
                    // event_N16. Every other index is passed through unchanged and logged as its
                    // decimal string.
                    if (index == 9) {
                        ReaderPageActivity.this.onOrientationChanged(8);
                        ReaderPageActivity.this.getOverlayView().show();
                        ReaderPageActivity.this.settingsMenu.dismiss();
                        EventLogger.onEvent("event_B13", null, ReaderPageActivity.this.getHostActivity());
                        return;
                    }
                    ReaderPageActivity.this.onOrientationChanged(index);
                    Map params = new HashMap();
                    params.put("background_color", "" + index);
                    EventLogger.onEvent("event_N16", params, ReaderPageActivity.this);
                }
            });
            this.settingsMenu.setMenuActionListener(new ReaderSettingsMenu.MenuActionListener() {
                @Override
                public void onAction(int action) {
                    switch (action) {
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
                                ReaderPageActivity.this.getFontPanel().prepareLayoutMode();
                            }
                            ReaderPageActivity.this.getFontPanel().show(true);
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
        if (!this.windowFocusReceived) {
            return false;
        }
        // Visibility 0 is View.VISIBLE. An open bookmark view is closed and the page redrawn
        // before the menu shows.
        if (this.bookmarkView != null && this.bookmarkView.getVisibility() == View.VISIBLE) {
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
            showMenus();
        }
        EventLogger.onEvent("event_B1", null, this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return handleMenuAction(menuItem.getItemId());
    }

    /**
     * Returns true for the actions that set handled. Cases 9 and 10 act but leave it false, and unknown
     * ids fall to default and return false.
     */
    protected boolean handleMenuAction(int itemId) {
        boolean handled = false;
        switch (itemId) {
            case 0:
            case 11:
                if (this.mainMenu != null && this.mainMenu.isShowing()) {
                    this.mainMenu.dismiss();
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
                    bundle.putLong("resultMarkP", this.pageSwitcher.getBookCore().getCurrentPoint().getOffset());
                } else {
                    bundle.putLong("resultMarkP", -1);
                }
                intent.putExtras(bundle);
                this.fromWidget = true;
                // Request code 0 is handled in onActivityResult, which jumps to the position the
                // chapter list returns.
                startActivityForResult(intent, 0);
                EventLogger.onEvent("event_B5", null, this);
                handled = true;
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
                handled = true;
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
                fillPageFlags(flags);
                this.bottomView.updateNavigation(flags.enabledFlag, flags.hasNextFile);
                EventLogger.onEvent("event_B9", null, this);
                handled = true;
                break;
            case 4:
                finish();
                handled = true;
                break;
            case 5:
                getBrightnessPanel().show();
                EventLogger.onEvent("event_B12", null, this);
                handled = true;
                break;
            case 8:
                finish();
                handled = true;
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
                        ReaderToast.makeText(getApplicationContext(), com.qq.reader.lite.tgxcj.R.string.online_download_error, 0).show();
                    }
                    break;
                }
                downloadHardCoverBook(this.currentMark);
                break;
            case 12:
                toggleOrientation();
                handled = true;
                break;
            case 14:
                JumpUtils.openBookDetail(this, Long.valueOf(this.book.getBookNetId()), this.book.getBookName(), 0, new JumpActivityParameter());
                EventLogger.onEvent("event_B44", null, this);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    private void toggleOrientation() {
        if (this.book != null) {
            this.book.mTruePageCmd = 102;
        }
        this.orientationToggled = true;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // currentOrientation is 0 in landscape (width > height), so 1920x1080 gives arg1 = 1 and saves orientation
        // 1. Portrait, and a square screen because width is not greater, gives arg1 = 0. The
        // choice is saved before message 1114 is sent.
        int currentOrientation = displayMetrics.widthPixels > displayMetrics.heightPixels ? 0 : 1;
        Message message = this.handler.obtainMessage();
        message.what = 1114;
        if (currentOrientation == 0) {
            message.arg1 = 1;
            AppConfig.ReadSettings.setOrientation(getHostActivity(), 1);
        } else {
            message.arg1 = 0;
            AppConfig.ReadSettings.setOrientation(getHostActivity(), 0);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Pages are refreshed and redrawn on every return, whatever the request code; the
            // branches below only add to that.
            this.pageSwitcher.refreshContent();
            this.pageSwitcher.getTopPage().invalidate();
            if (requestCode == 0) {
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
                if (RESULT_OK == resultCode && intent != null) {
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
                            point.setOffset(bookmarkPosition);
                            if (this.book != null) {
                                // Page command 101 is set before this jump; zoom and orientation
                                // changes use 102.
                                this.book.mTruePageCmd = 101;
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
                                    public void onLoginResult(int result) {
                                        switch (result) {
                                            case 1:
                                                onlineTag.setRefresh(false);
                                                ChapterPoint loginPoint = new ChapterPoint();
                                                loginPoint.setOnline(true);
                                                loginPoint.setPosition(onlineTag.getCurChapter(), onlineTag.getReadPosition());
                                                ReaderPageActivity.this.jumpToPoint(loginPoint, false, true, false);
                                                return;
                                            default:
                                                return;
                                        }
                                    }
                                };
                                onlineTag.setRefresh(false);
                                ChapterPoint point = new ChapterPoint();
                                point.setPosition(onlineTag.getCurChapter(), onlineTag.getReadPosition());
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
            } else if (10 == requestCode) {
                if (resultCode == RESULT_OK) {
                    // Request 10 sends message 1200 only on RESULT_OK.
                    this.handler.sendEmptyMessage(1200);
                }
            } else if (requestCode != 20001) {
                if (requestCode == 20002) {
                    if (resultCode == 5) {
                        new JSLogin(this).toLogin();
                    }
                } else if (requestCode == 1000) {
                    this.autoTurn = true;
                    // Request 1000 re-enables autoTurn whatever the result; result 1001 also goes
                    // back through onBackPressedFlow.
                    if (resultCode == 1001) {
                        onBackPressedFlow();
                    }
                } else if (requestCode == 1002) {
                    this.autoTurn = true;
                    if (this.onlineReadManager != null) {
                        OnlineTag onlineTag;
                        onlineTag = this.onlineReadManager.getOnlineTag();
                        // Chapter info is loaded into the handler and the switcher is told the
                        // current chapter, both from the same online tag.
                        BookDbHandler.getInstance().loadChapterInfo(onlineTag.getBookId(), onlineTag.getCurChapter(), false, this.handler);
                        Message message = Message.obtain();
                        message.arg1 = onlineTag.getCurChapter();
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

    private boolean handleHelpLayerTouch(View view, float x, float y) {
        boolean handled = false;
        if (this.helpLayout != null && this.helpLayout.getVisibility() == View.VISIBLE) {
            // Region 2 sets handled and falls into default, so any touch while the help layer
            // shows hides it; only region 2 also opens the options menu. The result is
            // hideHelpLayer's value, which is true whenever the layer was visible.
            switch (TouchAreaHelper.getArea(view, x, y)) {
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
    private boolean hideHelpLayer(boolean openMenu) {
        boolean hidden = true;
        if (this.helpLayout == null || this.helpLayout.getVisibility() != View.VISIBLE) {
            hidden = false;
        } else {
            if (openMenu) {
                openOptionsMenu();
            }
            // The bitmap is cleared before the image reference is dropped and the layer is removed
            // from the root view.
            this.helpImage.setImageBitmap(null);
            this.helpImage = null;
            this.helpLayout.setVisibility(View.GONE);
            this.helpLayout.release();
            this.helpLayout.removeAllViews();
            ((ViewGroup) getWindow().getDecorView().getRootView()).removeView(this.helpLayout);
            this.helpLayout = null;
        }
        return hidden;
    }

    protected boolean isReadingOnlineBook() {
        boolean online = false;
        try {
            // Input type 1000 marks an online book. Any exception, such as a missing core or
            // input, counts as not online.
            if (this.pageSwitcher.getBookCore().getInput().getInputType() == 1000) {
                online = true;
            }
        } catch (Exception e) {
        }
        return online;
    }

    private boolean shouldDownloadWholeBook() {
        boolean shouldDownload;
        OnlineTag tag = this.onlineReadManager.getOnlineTag();
        // True only when the tag exists, a parser is loaded, no bookmark exists for the book id,
        // and, for source type 0, no download task already exists for that id.
        if (tag == null || !prepareOnlineTag() || this.bookParser == null || BookmarkDbHelper.getInstance().getMark(tag.getBookId(), true) != null
                || (tag.getSourceType() == 0 ? ((BookDownloadManager) DownloadTaskManager.getManager(DownloadTaskManager.MANAGER_BOOK)).getTask(Long.parseLong(tag.getBookId())) : null) != null) {
            shouldDownload = false;
        } else {
            shouldDownload = true;
        }
        return shouldDownload;
    }

    private boolean prepareOnlineTag() {
        if (this.onlineReadManager != null) {
            OnlineTag tag = this.onlineReadManager.getOnlineTag();
            if (tag != null) {
                int chapter = tag.getCurChapter();
                if (chapter > 0 && chapter > tag.getChapterCount()) {
                    tag.getChapterCount();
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
                ImageLoader.getInstance(this).load(tag.getCoverUrl());
            }
            if (tag != null) {
                String origin = BookSourceTracker.getSource(tag.getBookId());
                StatisticsManager.getInstance().bookStat(tag.getBookId()).setOrigin(origin).setAction(8).commit();
            }
        }
    }

    private void startBookDownload(String bookId) {
        DownloadResult downloadResult = new DownloadResult(bookId);
        // The network channel comes from the book id. Read mode 0 also sets file type "qteb".
        downloadResult.setNetChannel(BookMonitorKeys.getChannel(bookId));
        if (this.readMode == 0) {
            downloadResult.setFileType("qteb");
        }
        BookDownloadThread downloadThread = new BookDownloadThread(getApplicationContext(), downloadResult);
        downloadThread.setListener(this);
        // Progress is shown before the thread starts, so listener callbacks always find it already
        // up.
        showLoadingDialog();
        downloadThread.start();
    }

    /**
     * Only source type 0 can download; any other returns false. True means a download, a chapter
     * load or a login was started.
     */
    public boolean downloadWholeBook(final OnlineTag onlineTag) {
        long bookId;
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
                    this.onlineChapterLoader = new ChapterLoader(getApplicationContext(), onlineTag.getNetBookId());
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
                        showLoadingDialog();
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
                public void onLoginResult(int result) {
                    switch (result) {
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
                bookId = Long.parseLong(onlineTag.getBookId());
                DownloadBookTask downloadBookTask = new DownloadBookTask(bookId, onlineTag.getBookName(), onlineTag.getAuthor(), onlineTag.getDownloadUrl(), onlineTag.getCoverUrl(), onlineTag.getChapterCount(), onlineTag.getFileFormat(), onlineTag.getEncryptType(), -1);
                downloadBookTask.setNetChannel(BookMonitorKeys.getChannel(onlineTag.getBookId()));
                JSDownLoad.downLoadBook(downloadBookTask, (BookDownloadManager) DownloadTaskManager.getManager(DownloadTaskManager.MANAGER_BOOK), this, true);
                // After queuing, the local book path is bound to the numeric id in the bookmark
                // database.
                BookmarkDbHelper.getInstance().updateBookPath(bookId, this.book.getBookPath());
                return true;
            } catch (NumberFormatException e) {
                ReaderLog.e("ONLINE", "downLoadWholeBook NumberFormatException : " + e.toString());
                return false;
            }
        }
    }

    /**
     * Returns true whenever the request is handled or still pending: a login was started, buy info
     * is loading, or a download was queued. It returns false only when the buy-info state is
     * neither -2 nor 1.
     */
    public boolean downloadHardCoverBook(final Mark mark) {
        DebugLog.e("ReaderPage", "downLoadHardCoverBook->");
        if (TextUtils.isEmpty(mark.getDownloadUrl())) {
            if (!LoginHelper.isLoggedIn()) {
                // While cloudPending is set, later calls return true without starting a second
                // login. The login's result clears it; a result of 1 retries this method with the
                // same mark.
                if (!cloudPending) {
                    loginCallback = new LoginCallback() {
                        @Override
                        public void onLoginResult(int result) {
                            cloudPending = false;
                            switch (result) {
                                case 1:
                                    downloadHardCoverBook(mark);
                                    break;
                            }

                        }
                    };
                    startLogin();
                    cloudPending = true;
                }
                return true;
            } else {
                OnlineTag tag = new OnlineTag(
                        String.valueOf(mark.getBookId()), "", 0L);
                // The provider is created only once. Later calls reuse it with the tag built on
                // the first call, even if that call was for a different book id.
                if (chapterLoader == null) {
                    chapterLoader = new BuyInfoProvider(getApplicationContext(),
                            tag);
                }
                chapterLoader.setHandler(handler);
                // The state is read before load() is called, so the switch below acts on the
                // earlier state. With -2 no new load is started and only the loading view is
                // shown.
                int result = chapterLoader.getState();
                if (result != -2) {
                    chapterLoader.load();
                }
                switch (result) {
                    case -2:
                        showLoadingDialog();
                        return true;
                    case 1:
                        startBookDownload(tag.getBookId());
                        return true;
                    default:
                        return false;
                }
            }
        } else {
            long bid = mark.getBookId();
            String bookName = mark.getBookShortName();
            DownloadBookTask task = new DownloadBookTask(
                    bid,
                    bookName,
                    mark.getAuthor(),
                    mark.getDownloadUrl(),
                    mark.getImageURI(),
                    0, "qteb", 1, -1L);
            task.setNetChannel(BookMonitorKeys
                    .getChannel(String.valueOf(bid)));
            JSDownLoad
                    .downLoadBook(
                            task,
                            (BookDownloadManager) DownloadTaskManager
                                    .getManager(DownloadTaskManager.MANAGER_BOOK), this, true);
            // The current book's path is stored against bid after the download task is handed
            // off. A typeset download mark whose file is not there yet has no book (no path).
            BookmarkDbHelper.getInstance().updateBookPath(bid,
                    book != null ? book.getBookPath() : null);
        }
        return true;
    }

    public void refreshOnlineTag(final OnlineTag tag) {
        // Posted to the UI thread, so this can be called from any thread, including dialog
        // callbacks and loaders.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (onlineReadManager != null) {
                    tag.setCurChapter(tag.getCurChapter());
                    // Force refresh is set on the loader's own tag, not on the tag passed in. The
                    // reload then uses the passed tag at its current chapter index.
                    onlineReadManager.getOnlineTag().setRefresh(true);
                    reloadOnlineChapter(tag, tag.getCurChapter());
                } else {
                    // With no online loader yet, the reload is started with index -12 instead of
                    // the tag's current index.
                    reloadOnlineChapter(tag, -12);
                }
            }
        });
    }

    @Override
    protected Dialog createDialog(final int id, Bundle args) {
        AlertDialog dialog = (AlertDialog) ReaderDialogFactory.create(this, id, null);
        switch (id) {
            case 300: {
                dialog.setMessage(args.getString("message"));
                dialog.setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                onSaveHook();
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel closes the page only when no book has been parsed. A page
                                // that already shows text stays open.
                                if (!hasBookParser()) {
                                    finish();
                                }
                            }
                        });
                break;
            }
            case 301: {
                dialog.setPositiveButton(
                        R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startLogin();
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (!hasBookParser()) {
                                    finish();
                                }
                            }
                        });
                break;
            }
            case 302: {
                dialog.setMessage(args.getString("message"));
                dialog.setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The contents page is opened only in readMode 1 with a loader.
                                // Long.parseLong throws NumberFormatException if the tag's book id
                                // is not numeric. The page finishes in every case.
                                if (readMode == 1
                                        && onlineReadManager != null) {
                                    Intent myintent = new Intent();
                                    myintent.setClass(ReaderPageActivity.this,
                                            WebBrowserForContents.class);
                                    myintent.putExtra(
                                            "com.qq.reader.WebContent",
                                            com.qq.reader.appconfig.ContentUrlBuilder.buildContentsUrl(
                                                    ReaderPageActivity.this,
                                                    Long.parseLong(onlineReadManager
                                                            .getOnlineTag().getBookId())));
                                    myintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(myintent);
                                }
                                finish();

                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (!hasBookParser()) {
                                    finish();
                                }
                            }
                        });
                break;
            }
            case 306: {
                dialog.setPositiveButton(
                        R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startLogin();
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel finishes only when no parser is loaded and the current
                                // parser is not a LocalBookParser, so an open local book stays
                                // readable.
                                if (!hasBookParser()
                                        && (bookParser == null || !(bookParser instanceof LocalBookParser))) {
                                    finish();
                                }
                            }
                        });
                break;
            }
            case 303: {
                dialog.setMessage(args.getString("message"));
                dialog.setPositiveButton(
                        R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The current account is logged out before the login flow starts
                                // again.
                                LoginHelper.logout();
                                startLogin();
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (!hasBookParser()) {
                                    finish();
                                }
                            }
                        });
                break;
            }
            case 304:
            case 305: {
                dialog.setPositiveButton("加入书架",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The flag is set before the book is added, so later checks see
                                // the shelf state even while the add is still in progress.
                                addedToShelf = true;
                                saveReadingProgress();
                                EventLogger.onEvent("event_C15", null,
                                        getApplicationContext());
                                // The origin event is sent only when addFrom is non-empty.
                                if (!TextUtils.isEmpty(addFrom)) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("origin", addFrom);
                                    EventLogger.onEvent("event_A156", map,
                                            getApplicationContext());
                                }
                                // Id 305 continues through backToMain on both buttons, and
                                // id 304 finishes the page on both.
                                if (id == 305) {
                                    backToMain();
                                } else {
                                    finish();
                                }
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                MonitorSender.report(15, 2);
                                EventLogger.onEvent("event_C16", null,
                                        getApplicationContext());
                                StatisticsManager.getInstance().onEvent("event_C16", null);
                                if (id == 305) {
                                    backToMain();
                                } else {
                                    finish();
                                }
                            }
                        });
                // This event is logged when the dialog is built, before either button is pressed.
                EventLogger.onEvent("event_C6", null, ReaderApplication.getApplicationImp());
                break;
            }

            case 500: {
                int errCode = args.getInt("read_error_type");
                String errDesc = com.qq.reader.common.exception.ReadErrorMessages
                        .getMessage(errCode);
                // Falls back to the generic read-failed text when no message is mapped for the
                // error code.
                if (errDesc == null) {
                    errDesc = getString(R.string.dialog_readfailed_msg);
                }

                com.qq.reader.common.exception.ExceptionRecord errorInfo = new com.qq.reader.common.exception.ExceptionRecord();
                errorInfo
                        .setMessage(errDesc)
                        .setTime(System.currentTimeMillis())
                        .setZone("bookstand_open")
                        .setUser(AppConfig.UserConfig.getUserId(getApplicationContext()))
                        .setDetail("").setRemark("");
                com.qq.reader.common.exception.ExceptionReporter
                        .getInstance(getApplicationContext()).report(errorInfo);
                // The error code is reset to -1 each time this dialog is built, after the failure
                // has been reported.
                errorCode = -1;
                dialog.setMessage(errDesc);
                dialog.setPositiveButton(R.string.dialog_readfailed_but,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                checkFinish();
                            }

                        });
                break;
            }

            case 501: {
                dialog.setMessage(args.getString("message"));
                dialog.setPositiveButton(R.string.dialog_change_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                checkFinish();
                            }

                        });
                break;
            }
            case 600: {
                dialog.setPositiveButton(R.string.dialog_readfailed_but,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }

                        });
                break;
            }
            case 701: {
                // With no args the file id is "0". If args exist but lack "fileid", the id is
                // null.
                final String fileid = (args == null) ? "0" : args
                        .getString("fileid");
                dialog = new com.qq.reader.view.AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.readerpage_download_complete_title)
                        .setMessage(R.string.readerpage_download_complete_msg)
                        .setPositiveButton(R.string.readerpage_download_complete_positive,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // This page finishes before the file is opened. Cancelling
                                        // the dialog does the same as the positive button, so the
                                        // dialog always leads to opening the file.
                                        finish();
                                        ReaderPageActivity.this
                                                .openBookFile(fileid);

                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                                ReaderPageActivity.this
                                        .openBookFile(fileid);

                            }
                        }).create();
                break;
            }
            case 603: {
                dialog.setPositiveButton(R.string.readerpage_changeaccount,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Result 1 reloads the book with loadBook(true), and results 2 and
                                // 3 go to checkFinish. Any other result leaves the page as it is.
                                loginCallback = new LoginCallback() {
                                    @Override
                                    public void onLoginResult(
                                            int result) {
                                        switch (result) {
                                            case 1:
                                                loadBook(true);
                                                break;
                                            case 2:
                                            case 3:
                                                checkFinish();
                                                break;
                                        }
                                    }
                                };
                                startLogin();
                            }
                        });
                break;
            }
            case 604: {
                dialog.setPositiveButton(
                        R.string.login_string,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                loginCallback = new LoginCallback() {
                                    @Override
                                    public void onLoginResult(
                                            int result) {
                                        switch (result) {
                                            case 1:
                                                loadBook(true);
                                                break;
                                            case 2:
                                            case 3:
                                                checkFinish();
                                                break;
                                        }
                                    }
                                };
                                startLogin();
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel keeps the page open only when a local parser is loaded.
                                // With no parser, or any other parser type, the page finishes.
                                if (bookParser == null || !(bookParser instanceof LocalBookParser)) {
                                    finish();
                                }
                            }
                        });
                break;
            }
            case 602: {
                dialog.setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                openBookContents();
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        });
                break;
            }
            case 601: {
                dialog.setPositiveButton(R.string.readerpage_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }

                        });
                break;
            }
            case 607: {
                dialog.setMessage(args.getString("message"));
                dialog.setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                break;
            }
            case 608: {
                dialog.setMessage(args.getString("message"));
                dialog.setPositiveButton(R.string.charge,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The flag is set before onPageTurnIdle runs, so that call sees
                                // the charge request.
                                chargeRequested = true;
                                onPageTurnIdle();
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                break;
            }
            case 606: {
                setupBuyDialog(dialog, this);
                break;
            }
            case 610: {
                setupRentDialog(dialog, this);
                break;
            }
            case 605: {
                // The bundle keys come from the cloudBookIdKey, cloudChapterIdKey and cloudOffsetKey fields, so
                // the caller must fill args with the same keys. Missing entries read as 0.
                long bookId = args.getLong(this.cloudBookIdKey);
                final int chapterId = args.getInt(this.cloudChapterIdKey);
                final int offCount = args.getInt(this.cloudOffsetKey);
                dialog.setMessage(args.getString("message"));
                dialog.setTitle("进度跳转");
                dialog.setPositiveButton(R.string.alert_dialog_cloud_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Online mode takes a tag from the database when no loader exists.
                                // Otherwise it copies the loader's tag, so the loader's live tag
                                // is not changed before the refresh applies the new position.
                                if (readMode == 1) {
                                    OnlineTag onlineTag;
                                    if (onlineReadManager == null) {// 没有加载，则自行解析
                                        onlineTag = BookDbHandler.getInstance()
                                                .getOnlineTag(String
                                                        .valueOf(bookId));
                                    } else {
                                        onlineTag = onlineReadManager.getOnlineTag()
                                                .copy();
                                    }
                                    // If the database has no tag for the book, no jump happens,
                                    // but the log line below is still written.
                                    if (onlineTag != null) {
                                        onlineTag.setCurChapter(chapterId);
                                        onlineTag.setReadPosition(offCount);
                                        onlineTag.setAutoLocate(false);
                                        refreshOnlineTag(onlineTag);
                                    }
                                    DebugLog.d("TPush",
                                            "TYPE_ONLINE  chapter id = "
                                                    + chapterId
                                                    + " /  offset = "
                                                    + offCount);
                                } else if (readMode == 0) {// 本地
                                    // Local mode turns the chapter id and offset into a single
                                    // page offset and jumps there. Neither branch runs for any
                                    // other readMode.
                                    long pageOffset = getPageOffset(
                                            chapterId, offCount);
                                    DebugLog.d("TPush",
                                            "TYPE_LOCAL  chapter id = "
                                                    + chapterId
                                                    + " /  offset = "
                                                    + offCount);
                                    ChapterPoint point = new ChapterPoint();
                                    point.setOffset(pageOffset);
                                    // The page-turn command is set before the jump only when a
                                    // book is loaded. The jump itself runs either way.
                                    if (book != null) {
                                        book.mTruePageCmd = 102;
                                    }
                                    jumpToPoint(point, false, true,
                                            false);
                                }
                            }
                        });
                dialog.setNegativeButton(
                        R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });
                break;
            }
            case 400: {
                dialog.setNegativeButton(R.string.dialog_change_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Requires currentMark to be non-null. The mark records, the
                                // stored path, the book state and the epub cache for this mark's
                                // id are all updated before the parser text is set again.
                                dialogShown = false;
                                BookmarkDbHelper.getInstance()
                                        .deleteMarks(currentMark.getId());
                                BookmarkDbHelper.getInstance()
                                        .updateBookPath(currentMark.getBookId(),
                                                currentMark.getId());
                                BookmarkDbHelper.getInstance().updateBookState(
                                        currentMark.getId(), false);
                                EpubCacheManager
                                        .clearCache(currentMark
                                                .getId());
                                // If setText throws, the error is only logged. chapterReady then
                                // keeps its previous value and no resize is done.
                                try {
                                    pageSwitcher.setText(bookParser);
                                    chapterReady = true;
                                    // The top page is resized only when it reports that it needs a
                                    // layout after the new text is set.
                                    if (pageSwitcher.getTopPage().needsLayout()) {
                                        resizeTopPage();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    MonitorLogger.log("DIALOG_BOOK_CHANGE",
                                            "setText:", e);
                                }
                            }

                        });
                break;
            }
            default:
                break;
        }
        return dialog;
    }

    /**
     * The mark id is used as the file path. The reader opens only when that file exists and the
     * mark type is not 4. Otherwise nothing happens.
     */
    private void openBookFile(String fileId) {
        Mark mark = BookmarkDbHelper.getInstance().getMarkByFileId(
                fileId);
        if (mark != null) {
            String filepath = mark.getId();
            if (new File(filepath).exists()
                    && 4 != mark
                    .getType()) {
                Bundle bundle = new Bundle();
                bundle.putString("filepath", mark.getId());
                bundle.putString("filename", mark.getBookName());
                bundle.putString("fileauthor", mark.getAuthor());
                bundle.putInt("fileencode", mark.getEncoding());
                Intent intent = new Intent();
                intent.putExtras(bundle);
                ActivityJumper.openReader(intent, this);
            }
        }
    }

    @Override
    protected void onDialogDismissed(DialogInterface dialog) {
        checkFinish();
    }

    // Returns true for messages consumed here; all others also go to the base class.
    @Override
    protected boolean handleMessage(Message message) {
        boolean b = true;
        switch (message.what) {
        case 1110:
            if (isReadingOnlineBook()) {
                OnlineTag onlineTag = (OnlineTag) message.obj;
                PageIndex curPageOnTop = this.pageSwitcher.getBookCore().getPageListener().getPageInfo()
                        .getPageIndex();
                // Page type 999 is applied with empty texts before loading, so a failure below can
                // replace it with the retry page (1001).
                applyPageAction(999, 0, "", 0, "", "", curPageOnTop, "",
                        null);
                boolean loaded;
                try {
                    // Only online mode (readMode 1) loads the chapter file. Other modes treat the
                    // load as done.
                    if (this.readMode == 1) {
                        loaded = loadChapterFile(onlineTag);
                        if (loaded) {
                            pageFooter.setFootInfo(getChapterTitle(
                                    onlineTag.getCurChapter()));
                            pageSwitcher.setText(bookParser,
                                    onlineTag.getChapterPath(), false);
                            onlineChapterLoaded = true;
                            bookLoaded = true;
                            // Double-page layouts need both halves updated before the redraw.
                            // Otherwise only one side shows the new content.
                            if (pageSwitcher.getTopPage().isDoublePage()) {
                                pageSwitcher.refreshPage(PageIndex.current_left,
                                        PageIndex.current_right);
                            }
                            this.pageSwitcher.getTopPage().invalidate();
                        }
                    } else {
                        loaded = true;
                    }
                } catch (Exception exception) {
                    MonitorLogger.log("handleMessageImp", "readonline failed!", exception);
                    loaded = false;
                }
                if (!loaded) {
                    this.chapterLoadFailed = true;
                    applyPageAction(1001, onlineTag.getCurChapter(), "", -1,
                            getResources().getString(com.qq.reader.lite.tgxcj.R.string.paypage_reget),
                            "\u83b7\u53d6\u7ae0\u8282\u5931\u8d25\uff01", curPageOnTop, "",
                            null);
                    return b;
                }
                this.onlineReadManager.getOnlineTag().setCurChapter(onlineTag.getCurChapter());
                this.onlineReadManager.getOnlineTag().setChapterName(onlineTag.getChapterName());
                // Chapter marks are loaded only when the page loader has no current chapter yet.
                if (this.pageLoader.getCurrentChapter() == null) {
                    loadChapterMarksThen(onlineReadManager.getOnlineTag());
                    return b;
                }
            }
            return b;
        case 1111:
            if (isReadingOnlineBook()) {
                this.enableAutoRead();
                ReadOnline.ReadOnlineResult readResult = (ReadOnline.ReadOnlineResult) message.obj;
                int targetChapter = this.onlineReadManager.getOnlineTag().getTargetChapter();
                PageIndex pageIndex = this.pageSwitcher.getBookCore().getPageListener().getPageInfo()
                        .getPageIndex();
                PageListener pageListener = this.pageSwitcher.getBookCore().getPageListener();
                int lastPageType = pageListener.getLastPageType();
                ReadOnline.ReadOnlineResult pageResult = pageListener.getPageInfo().getReadOnlineResult();
                // The page's own result is reused, with its tip cleared, only when it has pay info
                // and the last page was 1003. This keeps the pay details on the retry page.
                if ((pageResult != null ? pageResult.hasPayInfo() : false) && lastPageType == 1003) {
                    pageResult.setTipMessage("");
                    this.applyPageAction(1001, targetChapter, "", -1,
                            getString(com.qq.reader.lite.tgxcj.R.string.paypage_reget), readResult.getMessage(),
                            pageIndex, "", pageResult);
                } else {
                    this.applyPageAction(1001, targetChapter, "", -1,
                            getString(com.qq.reader.lite.tgxcj.R.string.paypage_reget), readResult.getMessage(),
                            pageIndex, "", null);
                }
                // Code -1 means the read needs login. A logged-in user is silently re-logged in
                // when possible, and the login page appears only if that fails.
                if (readResult != null && readResult.getResultCode() == -1) {
                    if (LoginHelper.isLoggedIn()) {
                        new Bundle().putString("message", readResult.getMessage());
                        if (!LoginHelper.tryAutoLogin(this, Boolean.valueOf(true))) {
                            LoginHelper.logout();
                            this.applyPageAction(1005, targetChapter, "", -1, getLoginButtonText(),
                                    readResult.getMessage(), PageIndex.next, "", readResult);
                        }
                        return b;
                    }
                    this.applyPageAction(1005, targetChapter, "", -1, getLoginButtonText(),
                            getString(com.qq.reader.lite.tgxcj.R.string.paypage_tip_needlogin),
                            PageIndex.next, "", readResult);
                    return b;
                }
            }
            return b;
        case 1112:
            if (isReadingOnlineBook()) {
                this.enableAutoRead();
                ReadOnline.ReadOnlineResult readResult = (ReadOnline.ReadOnlineResult) message.obj;
                int targetChapter = this.onlineReadManager.getOnlineTag().getTargetChapter();
                String chapterName = readResult.getChapterName();
                this.onlineReadManager.getOnlineTag().setChapterName(chapterName);
                PageIndex pageIndex = this.pageSwitcher.getBookCore().getPageListener().getPageInfo()
                        .getPageIndex();
                if (LoginHelper.isLoggedIn()) {
                    new Bundle().putString("message", readResult.getMessage());
                    // An arg1 of -5 shows the VIP page (1006) instead of any purchase page. The
                    // pay tip and payType are not touched in that case.
                    if (message.arg1 == -5) {
                        this.applyPageAction(1006, targetChapter, "", -1,
                                getString(com.qq.reader.lite.tgxcj.R.string.paypage_openvip),
                                readResult.getMessage(), pageIndex, chapterName, readResult);
                        break;
                    }
                    // This appends with "&", so the pay URL must already carry a query string. For
                    // example, "…?bid=1" becomes "…?bid=1&" followed by the common params.
                    String payUrl = readResult.getPayUrl() + "&"
                            + UrlParams.getCommonParams(getApplicationContext());
                    boolean balanceEnough = readResult.isBalanceEnough();
                    String tip = readResult.getTip();
                    if (!TextUtils.isEmpty(tip)) {
                        showPayTip(tip);
                    }
                    this.payType = readResult.getPayType();
                    if (this.onlineChapterLoader == null
                            || !this.onlineChapterLoader.getBuyInfo().isSubscription()) {
                        b = false;
                    }
                    String buyText = getString(com.qq.reader.lite.tgxcj.R.string.paypage_charge);
                    String tipText = getString(com.qq.reader.lite.tgxcj.R.string.paypage_tip_needpurchase);
                    if (b) {
                        buyText = balanceEnough
                                ? getString(com.qq.reader.lite.tgxcj.R.string.paypage_pay_all_subscription)
                                : getString(com.qq.reader.lite.tgxcj.R.string.paypage_charge_subscription);
                        tipText = getString(
                                com.qq.reader.lite.tgxcj.R.string.paypage_tip_needpurchase_subscription);
                    } else if (balanceEnough) {
                        buyText = isChapterPay()
                                ? getString(com.qq.reader.lite.tgxcj.R.string.paypage_pay_chapter)
                                : getString(com.qq.reader.lite.tgxcj.R.string.paypage_pay_all);
                    }
                    // An insufficient balance gets page type 1009, which offers recharge. An
                    // enough balance gets 1003, which offers direct purchase. Both pass
                    // message.arg2 through unchanged.
                    if (!balanceEnough) {
                        this.applyPageAction(1009, targetChapter, payUrl, message.arg2, buyText, tipText,
                                pageIndex, chapterName, readResult);
                        break;
                    }
                    this.applyPageAction(1003, targetChapter, payUrl, message.arg2, buyText, tipText,
                            pageIndex, chapterName, readResult);
                    break;
                }
                this.applyPageAction(1005, targetChapter, "", -1, getLoginButtonText(),
                        getResources().getString(com.qq.reader.lite.tgxcj.R.string.paypage_tip_needlogin),
                        pageIndex, chapterName, null);
                break;
            }
            return b;
        case 1114:
            // Only 0 and 1 are accepted. Other values fall through to the base class unchanged.
            if (message.arg1 != 0 && message.arg1 != 1) {
                break;
            }
            setOrientation(message.arg1);
            break;
        case 1115:
            resetReadPage();
            checkReadState();
            break;
        case 1116:
            // Errors from dismissing the popup are ignored, so the refresh below still runs.
            try {
                if (this.firstPopup != null && this.firstPopup.isShowing()) {
                    this.firstPopup.dismiss();
                }
            } catch (Exception ex) {
            }
            if (pageSwitcher.getTopPage().isDoublePage()) {
                pageSwitcher.refreshPage(PageIndex.current_left, PageIndex.current_right);
            }
            pageSwitcher.refreshContent();
            pageSwitcher.resetPages();
            pageSwitcher.getTopPage().invalidate();
            break;
        case 1117:
            try {
                if (this.firstPopup != null && this.firstPopup.isShowing()) {
                    this.firstPopup.dismiss();
                }
            } catch (Exception ex) {
            }
            this.bookLoaded = false;
            Bundle errorBundle = new Bundle();
            this.errorCode = 1010;
            errorBundle.putInt("read_error_type", this.errorCode);
            MonitorLogger.log("ReaderPage", "DIALOG_READ_FAILED111111");
            showReaderDialog(500, errorBundle);
            break;
        case 1119:
            pageSwitcher.getTopPage().invalidate();
            break;
        case 1120:
            showReaderDialog(601);
            return b;
        case 1121:
            showReaderDialog(600);
            return b;
        case 1122:
            showReaderDialog(603);
            return b;
        case 1123:
            showReaderDialog(602);
            return b;
        case 1124:
            showReaderDialog(604);
            return b;
        case 1127:
            if (this.firstPopup != null && this.firstPopup.isShowing()) {
                this.firstPopup.dismiss();
            }
            applyPageAction(999, 0, "", 0, "", "", PageIndex.current, "", null);
            if (pageSwitcher.getTopPage().isDoublePage()) {
                pageSwitcher.refreshPage(PageIndex.current_left, PageIndex.current_right);
            }
            if (this.currentMark != null) {
                loadChapterMarksThen(this.currentMark);
            }
            pageSwitcher.refreshContent();
            pageSwitcher.resetPages();
            pageSwitcher.getTopPage().invalidate();
            // The end page exists only for books with a positive net id. Message 1228 follows 800
            // ms later.
            if (this.book.getBookNetId() > 0L) {
                initEndPage();
                this.handler.sendEmptyMessageDelayed(1228, 800L);
                this.endPager.setBook(this.book);
            }
            break;
        case 1200:
            if (this.book != null) {
                // The command is set before jumping, so the book sees it during the chapter
                // change.
                this.book.mTruePageCmd = 102;
            }
            pageSwitcher.getBookCore().jumpPrevChapter();
            pageSwitcher.refreshContent();
            pageSwitcher.resetPages();
            pageSwitcher.getTopPage().invalidate();
            break;
        // These ids are consumed here without any action and are never passed to the base class.
        case 1202:
        case 1211:
        case 65552:
        case 65554:
        case 500110:
            return b;
        case 1203:
            if (isActivityActive()) {
                DownloadResult obj = (DownloadResult) message.obj;
                if (this.onlineReadManager != null) {
                    OnlineTag onlineTag = this.onlineReadManager.getOnlineTag();
                    onlineTag.setDownloadUrl(obj.getDownloadUrl());
                    if (this.onlineChapterLoader == null
                            || !this.onlineChapterLoader.getBuyInfo().isSubscription()) {
                        b = false;
                    }
                    if (!b && TextUtils.equals(onlineTag.getBookId(), obj.getBookId())) {
                        try {
                            // A type 5 result is also stored as a limit-free record, with its end
                            // time, before the download starts.
                            if (obj.getType() == 5) {
                                LimitFreeBook limitFreeInfo = new LimitFreeBook(onlineTag.getBookId());
                                limitFreeInfo.setType(obj.getType());
                                limitFreeInfo.setEndTime(obj.getEndTime());
                                AddLimitFreeBook2DBTask addLimitFreeBook2DBTask = new AddLimitFreeBook2DBTask(
                                        limitFreeInfo);
                                addLimitFreeBook2DBTask.execute();
                            }
                            long bookId = Long.parseLong(onlineTag.getBookId());
                            DownloadBookTask downloadBookTask = new DownloadBookTask(
                                    bookId, onlineTag.getBookName(), onlineTag.getAuthor(),
                                    onlineTag.getDownloadUrl(), onlineTag.getCoverUrl(),
                                    onlineTag.getChapterCount(), onlineTag.getFileFormat(),
                                    onlineTag.getEncryptType(), -1L);
                            downloadBookTask.setNetChannel(BookMonitorKeys.getChannel(
                                    onlineTag.getBookId()));
                            JSDownLoad.downLoadBook(downloadBookTask,
                                    (BookDownloadManager) DownloadTaskManager.getManager(1001), this, true);
                        } catch (NumberFormatException e) {
                            MonitorLogger.log("ONLINE", "downLoadWholeBook NumberFormatException : "
                                    + e.toString());
                        }
                    }
                    break;
                }
                // Without an online manager, only local mode (readMode 0) downloads, and it uses
                // the current mark's URL.
                if (this.readMode == 0) {
                    this.currentMark.setDownloadUrl(obj.getDownloadUrl());
                    downloadHardCoverBook(this.currentMark);
                }
                break;
            }
            return b;
        case 1204:
            if (isActivityActive()) {
                ReaderToast.makeText(getApplicationContext(),
                        getString(com.qq.reader.lite.tgxcj.R.string.download_faile), Toast.LENGTH_SHORT).show();
                break;
            }
            return b;
        case 1205:
            if (isActivityActive()) {
                showReaderDialog(606);
                break;
            }
            return b;
        case 1206:
            EpubUtils.update(message.arg1);
            break;
        case 1207:
            if (this.isReadingOnlineBook()) {
                this.enableAutoRead();
                int what = message.arg1;
                if (what == -3) {
                    this.onlineReadManager.getOnlineTag().setFinished(1);
                    this.pageSwitcher.setBookEnd(true);
                    this.showEndPageRecommend(true);
                } else if (what == -11) {
                    this.showEndPageRecommend(false);
                }
                // Code -3 marks the book as ended. For any other code the first flag passed to
                // showEndPage is true.
                this.showEndPage(what != -3, true);
                break;
            }
            return b;
        case WHAT_REFRESH_ADV:
            try {
                AdvItem advItem = (AdvItem) message.obj;
                this.adView.setAdvItem(advItem);
                this.adView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
            break;
        case WHAT_AUTO_DISMISS_ADV:
            // 0 and 4 are View.VISIBLE and View.INVISIBLE, so the view keeps its layout space
            // while hidden.
            if (this.adView.getVisibility() == View.VISIBLE) {
                this.adView.setVisibility(View.INVISIBLE);
            }
            break;
        case 1210:
            pageSwitcher.refreshContent();
            pageSwitcher.getTopPage().invalidate();
            break;
        case 1212: {
            PageListener.PageState pageState = (PageListener.PageState) message.obj;
            if (pageState != null && this.onlineReadManager != null) {
                ReadOnline.ReadOnlineResult r = pageState.getReadOnlineResult();
                boolean autoBuy = r != null ? r.isAutoBuy() : false;
                PageListener.PageState currentState = pageSwitcher.getBookCore().getPageListener().getPageInfo();
                int pageNo = currentState.getChapterIndex();
                // arg1 100 reloads as a purchase, and 101 reloads with a loading tip. Any other
                // value either auto-buys or starts a ChapterBuyTask.
                if (message.arg1 == 100) {
                    OnlineTag onlineTag3 = this.onlineReadManager.getOnlineTag();
                    onlineTag3.setTargetChapter(pageNo);
                    this.buyingInProgress = true;
                    this.reloadOnlineChapter(onlineTag3, pageNo);
                    break;
                }
                if (message.arg1 == 101) {
                    OnlineTag onlineTag3 = this.onlineReadManager.getOnlineTag();
                    onlineTag3.setTargetChapter(pageNo);
                    this.buyingInProgress = false;
                    currentState.setTipText(this.getString(
                            com.qq.reader.lite.tgxcj.R.string.paypage_loading));
                    this.reloadOnlineChapter(onlineTag3, pageNo);
                    break;
                }
                // Auto-pay is switched on only around the reload call and reset right after it.
                // buyingInProgress follows the same pattern.
                if (autoBuy) {
                    OnlineTag onlineTag3 = this.onlineReadManager.getOnlineTag();
                    onlineTag3.setAutoPay(true);
                    onlineTag3.setTargetChapter(pageNo);
                    this.buyingInProgress = true;
                    this.reloadOnlineChapter(onlineTag3, pageNo);
                    currentState.setTipText(this.getString(
                            com.qq.reader.lite.tgxcj.R.string.paypage_buying));
                    this.onlineReadManager.getOnlineTag().setAutoPay(false);
                    this.buyingInProgress = false;
                    EventLogger.onEvent("event_B125", null, ReaderApplication.getApplicationImp());
                    break;
                }
                // The buy result comes back through this activity as the BuyListener. Meanwhile,
                // page type 1000 shows the buying text.
                ChapterBuyTask ch = new ChapterBuyTask(
                        this.getApplicationContext(), this.onlineReadManager.getOnlineTag().getBookId());
                ch.setBuyType(1);
                ch.setListener(this);
                ch.start();
                String text = this.getString(
                        com.qq.reader.lite.tgxcj.R.string.paypage_buying);
                this.applyPageAction(1000, pageNo, "", 0, text, "",
                        PageIndex.current, "", r);
                currentState.setTipText(text);
                EventLogger.onEvent("event_B126", null, ReaderApplication.getApplicationImp());
            }
            break;
        }
        case 1213:
            // The guide is shown only when no popup is up, the activity is not finishing and
            // guides are enabled. It also requires that no help image exists.
            if ((this.actionPopup == null || !this.actionPopup.isShowing()) && !this.isFinishing()
                    && !CommonConfig.guideDisabled && this.helpImage == null) {
                // The menus are built first, because the guide points at them.
                this.getMainMenu();
                this.getSettingsDialog();
                this.showReadGuide();
            }
            break;
        case 1214:
            this.initChapterLoader((OnlineTag) message.obj);
            this.pageSwitcher.resetPages();
            break;
        case 1215:
            this.showMenus();
            break;
        case 1216:
            if (this.book != null) {
                this.book.mTruePageCmd = 102;
            }
            pageSwitcher.getBookCore().jumpNextChapter();
            pageSwitcher.refreshContent();
            pageSwitcher.resetPages();
            pageSwitcher.getTopPage().invalidate();
            break;
        case 1218: {
            EventLogger.onEvent("event_B144", null, ReaderApplication.getApplicationImp());
            BuyResult buyResult = (BuyResult) message.obj;
            // A result is acted on only when it succeeded or cancelBuyProgress returns true.
            // Otherwise it is consumed silently.
            if (buyResult.getState() == 1 || this.cancelBuyProgress()) {
                // The buying tip goes with the bought chapter's pay page.
                this.pageSwitcher.getBookCore().getPageListener().getPageInfo().setTipText(null);
                this.onBuyResult(buyResult);
                // Only online reading reloads the chapter, and only when the current page type is
                // not 999.
                if (readMode == 1
                        && this.pageSwitcher.getBookCore().getPageListener().getPageType() != 999) {
                    this.reloadOnlineChapter(this.onlineReadManager.getOnlineTag(),
                            this.onlineReadManager.getOnlineTag().getTargetChapter());
                }
                break;
            }
            return b;
        }
        case 1219: {
            BuyResult buyResult2 = (BuyResult) message.obj;
            // State 1 redraws the pay page. Error -6 offers recharge (1009), and any other error
            // offers to pay again (1001), with the stale tips cleared.
            if (buyResult2.getState() == 1) {
                this.pageSwitcher.getBookCore().getPageListener().getPageInfo().setTipText(null);
                int bufferChapCount = onlineReadManager.getOnlineTag().getTargetChapter();
                if (onlineChapterLoader == null || !onlineChapterLoader.getBuyInfo().isSubscription()) {
                    b = false;
                }
                String buyText = b ? this
                        .getString(com.qq.reader.lite.tgxcj.R.string.paypage_charge_subscription)
                        : this
                                .getString(com.qq.reader.lite.tgxcj.R.string.paypage_charge);
                String insufficientText = b ? this
                        .getString(com.qq.reader.lite.tgxcj.R.string.paypage_tip_needpurchase_subscription)
                        : this
                                .getString(com.qq.reader.lite.tgxcj.R.string.paypage_tip_needpurchase);
                PageIndex s2 = this.pageSwitcher.getBookCore()
                        .getPageListener().getPageInfo().getPageIndex();
                ReadOnline.ReadOnlineResult r3 = this.pageSwitcher.getBookCore().getPageListener()
                        .getPageInfo().getReadOnlineResult();
                if (buyResult2.getErrorCode() == -6) {
                    this.applyPageAction(1009, bufferChapCount, "", 0, buyText, insufficientText, s2, "", r3);
                    break;
                }
                if (r3 != null) {
                    r3.setTipMessage("");
                }
                this.applyPageAction(1001, bufferChapCount, "", -1,
                        this.getString(com.qq.reader.lite.tgxcj.R.string.paypage_repay),
                        "\u8d2d\u4e70\u5931\u8d25", s2, "", r3);
                break;
            }
            if (this.cancelBuyProgress()) {
                int buyErrorCode = buyResult2.getErrorCode();
                Bundle opts = new Bundle();
                opts.putString("message", buyResult2.getMessage());
                // Error -2 retries login first. The dialog is shown only when auto-login fails,
                // after logging out.
                if (buyErrorCode == -2) {
                    if (!LoginHelper.tryAutoLogin(this, Boolean.valueOf(true))) {
                        LoginHelper.logout();
                        opts.putString("message", "支付出现问题，请重试");
                        showReaderDialog(607, opts);
                    }
                    break;
                }
                if (buyErrorCode == -6) {
                    showReaderDialog(608, opts);
                    break;
                }
                showReaderDialog(607, opts);
                break;
            }
            return b;
        }
        case 1221:
            // The more-menu guide needs chapter 10 or later and a network connection. The stored
            // flag limits it to one showing.
            if ((this.actionPopup == null || !this.actionPopup.isShowing()) && !this.isFinishing()
                    && this.readMode == 1 && this.onlineReadManager.getOnlineTag().getCurChapter() >= 10
                    && NetworkUtils.isNetworkAvailable(this)
                    && !AppConfig.AppConfigHolder.isMoreGuideShown(this)
                    && !CommonConfig.guideDisabled && this.helpImage == null) {
                this.getMainMenu();
                this.getMoreMenu();
                this.showMoreGuide();
                AppConfig.AppConfigHolder.setMoreGuideShown(this);
            }
            break;
        case 1222:
            // The catalog guide applies only to chapters 5 and earlier, and is shown once.
            if ((this.actionPopup == null || !this.actionPopup.isShowing()) && !this.isFinishing()
                    && this.readMode == 1 && this.onlineReadManager.getOnlineTag().getCurChapter() <= 5
                    && !AppConfig.AppConfigHolder.isCatalogGuideShown(this)
                    && !CommonConfig.guideDisabled && this.helpImage == null) {
                this.getMainMenu();
                this.getMoreMenu();
                this.showCatalogGuide();
                AppConfig.AppConfigHolder.setCatalogGuideShown(this);
            }
            break;
        case 1224:
            this.dismissLoading();
            this.bookLoaded = true;
            this.loadBook(true);
            break;
        case 1225: {
            this.dismissLoading();
            this.errorCode = -1;
            Bundle bundle = new Bundle();
            bundle.putInt("read_error_type", this.errorCode);
            showReaderDialog(500, bundle);
            break;
        }
        case 1229:
            if (message.obj != null) {
                try {
                    String url = (String) message.obj;
                    // A new dialog replaces any previous one on every 1229 message. 65541
                    // dismisses the latest one.
                    webDialog = new WebDialog(this, 0);
                    this.webDialog.show(url, this.handler);
                } catch (Exception ex) {
                }
            }
            break;
        case 1233:
            this.showActiveView(true);
            break;
        case 1234:
            if (this.book != null) {
                StatisticsManager.getInstance().put("readTime", Integer.valueOf(message.arg1))
                        .put("bid", Long.valueOf(this.book.getBookNetId())).setType(101).commit();
                break;
            }
            // Without a book the read time is still recorded, with bid 0.
            StatisticsManager.getInstance().put("readTime", Integer.valueOf(message.arg1))
                    .put("bid", Integer.valueOf(0)).setType(101).commit();
            break;
        case 1235:
            this.dismissLoading();
            this.finish();
            break;
        case 1236: {
            int headerMode = message.arg1;
            if (this.readMode == 1 && this.pageHeader != null) {
                if (headerMode == 2) {
                    // arg1 2 hides the header with View.GONE (8). Any other value shows it, and
                    // only in online mode.
                    this.pageHeader.setVisibility(View.GONE);
                    break;
                }
                this.pageHeader.setVisibility(View.VISIBLE);
            }
            break;
        }
        case 1240:
            this.onReaderActive();
            break;
        case 1243:
            this.verifyMixToken();
            return b;
        case 1244:
            // The dialog is shown once, then the continue-read state is cleared so later 1244
            // messages do nothing.
            if (this.pageSwitcher.isContinueRead()) {
                this.getContinueReadDialog().show();
                this.pageSwitcher.setContinueRead(false);
                this.pageSwitcher.clearContinueReadState();
            }
            return b;
        case 1245:
            PageLayoutHelper.applyLayout(this.getLayoutHost(), this);
            return b;
        case 1246: {
            if (this.firstPopup != null && this.firstPopup.isShowing()) {
                this.firstPopup.dismiss();
            }
            OnlineTag tag = new OnlineTag(String
                    .valueOf(this.currentMark.getBookId()), "", 0L);
            // The loader is created once and reused. Each request only replaces its handler.
            if (this.chapterLoader == null) {
                this.chapterLoader = new BuyInfoProvider(this.getApplicationContext(),
                        tag);
            }
            this.chapterLoader.setHandler(this.handler);
            this.chapterLoader
                    .load(new ConnectionCallback() {
                        @Override
                        public void onConnectionRecieveData(
                                ReaderProtocolTask readerProtocolTask, String data,
                                long time) {
                            // Any received data ends in error dialog 606. Connection errors are
                            // ignored.
                            ReaderPageActivity.this.showReaderDialog(606);
                        }

                        @Override
                        public void onConnectionError(ReaderProtocolTask readerProtocolTask,
                                Exception exc) {
                        }
                    });
            return b;
        }
        case 2000: {
            // Local-only books never show the cloud progress dialog.
            if ((this.readMode == 0)
                    && BookTypeUtils.isLocalOnly(this.currentMark.getId())) {
                return b;
            }
            CloudReadProgress cloudProgress = (CloudReadProgress) message.obj;
            Bundle bundle = new Bundle();
            bundle.putString("message", new StringBuffer().append(
                    getString(com.qq.reader.lite.tgxcj.R.string.colud_info2)).append(
                    cloudProgress.getProgress()).append(
                    getString(com.qq.reader.lite.tgxcj.R.string.colud_info3))
                    .toString());
            // An online book's cloud progress is a chapter.
            if (this.readMode == 1) {
                bundle.putString("message", getString(com.qq.reader.lite.tgxcj.R.string.colud_info2) + "第"
                        + cloudProgress.getProgress() + "章，是否跳转？");
            }
            bundle.putLong(this.cloudBookIdKey, cloudProgress.getBookId());
            // The progress is cast to int when stored.
            bundle.putInt(this.cloudChapterIdKey, (int) cloudProgress.getProgress());
            bundle.putInt(this.cloudOffsetKey, cloudProgress.getOffset());
            showReaderDialog(605, bundle);
            break;
        }
        case 2001:
            // Because of ||, saveLocalRemarks runs only when updateRemarkRecords returns 0. A
            // redraw happens if either returns nonzero.
            if ((updateRemarkRecords(IBook.mRemarksList) != 0)
                    || (saveLocalRemarks() != 0)) {
                this.pageSwitcher.refreshContent();
                this.pageSwitcher.getTopPage().invalidate();
            }
            showNotes();
            if (LoginHelper.isLoggedIn()) {
                // Sync runs only when logged in and sync is enabled. A Mark whose book id is 0 is
                // also skipped, while any other object type passes this check.
                if (!(message.obj instanceof Mark)
                        || (((Mark) message.obj).getBookId() != 0L)) {
                    if (!SyncUtils.isSyncDisabled(this)) {
                        applyBookData(message.obj);
                    }
                }
            }
            break;
        case 8001:
            if ((message != null) && (message.obj != null)
                    && (this.currentMark != null)) {
                // For example, progress 42 gives the formatted download text followed by "42%".
                int progress = ((Integer) message.obj).intValue();
                applyPageAction(
                        1000,
                        -1,
                        "",
                        10000,
                        String.format(
                                getResources()
                                        .getString(
                                                com.qq.reader.lite.tgxcj.R.string.downloading_with_percent),
                                new Object[] { Integer
                                        .valueOf(progress) })
                                + "%", "", PageIndex.current,
                        this.currentMark.getBookShortName(), null);
                this.pageSwitcher.getTopPage().resetDrawState();
            }
            break;
        case 8003: {
            long bookId = ((Long) message.obj).longValue();
            if ((this.currentMark != null)
                    && (this.currentMark.getBookId() == bookId)
                    && BookTypeUtils.isDownloadable(this.currentMark.getId())) {
                // Unless arg1 is 1 or the mark is a DownloadMark, a dialog is shown instead of
                // reloading.
                if ((message.arg1 != 1)
                        && !(this.currentMark instanceof DownloadMark)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("fileid", String.valueOf(bookId));
                    showReaderDialog(701, bundle);
                    break;
                }
                loadBook(true);
                // mainMenu is dropped so it is rebuilt for the reloaded book.
                this.mainMenu = null;
                this.pageSwitcher.getTopPage().resetDrawState();
            }
            break;
        }
        case 8018:
            applyPageAction(1001, -1, "", 10000,
                    getString(com.qq.reader.lite.tgxcj.R.string.paypage_reget),
                            "", PageIndex.current, "", null);
            break;
        case 21000:
            if (this.onlineReadManager != null) {
                // The file-list refresh, limit-free toast and author avatar run only in online
                // mode (readMode 1) and when arg1 is not 3.
                if (!(message.arg1 == 3 || this.readMode != 1)) {
                    ReaderTaskRunner
                            .getInstance()
                            .addTask(new ReaderShortTask() {
                                @Override
                                public void run() {
                                    // initFileList runs on a background task. The footer and page
                                    // redraw are then posted back to the handler's thread.
                                    ReaderPageActivity.this.book
                                            .initFileList(
                                                    ReaderPageActivity.this.onlineReadManager
                                                            .getOnlineTag(),
                                                    true);
                                    ReaderPageActivity.this.handler
                                            .post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ReaderPageActivity.this.updateFootInfo();
                                                    ReaderPageActivity.this.pageSwitcher
                                                            .refreshContent();
                                                    ReaderPageActivity.this.pageSwitcher
                                                            .getTopPage()
                                                            .invalidate();
                                                }
                                            });
                                }
                            });
                    if (!(this.onlineChapterLoader == null || this.onlineChapterLoader
                            .getBuyInfo() == null)) {
                        if (this.onlineChapterLoader.getBuyInfo().isLimitFree()) {
                            ReaderToast
                                    .makeText(
                                            this,
                                            getResources()
                                                    .getString(
                                                            com.qq.reader.lite.tgxcj.R.string.price_info_limitfree)
                                                    + "，"
                                                    + ReaderUtils
                                                            .formatTime(this.onlineChapterLoader
                                                                    .getBuyInfo()
                                                                    .getLimitFreeEndTime()), 0)
                                    .show();
                        }
                        String url = this.onlineChapterLoader.getBuyInfo().getAuthor()
                                .getAvatarUrl();
                        final String authorId = this.onlineChapterLoader
                                .getBuyInfo().getAuthor().getAuthorId();
                        if (this.book != null) {
                            this.book.setAuthorId(authorId);
                            this.book.setAuthorAvatarUrl(url);
                            this.book.setRentInfo(this.onlineChapterLoader.getBuyInfo().getRentPrice(),
                                    this.onlineChapterLoader.getBuyInfo().getRentDays());
                        }
                        if (!TextUtils.isEmpty(url)) {
                            ImageLoader.getInstance(this).loadImage(url,
                                    new SimpleTarget<Object>() {
                                        @Override
                                        public void onResourceReady(Object resource,
                                                GlideAnimation<? super Object> glideAnimation) {
                                            if (resource instanceof GlideBitmapDrawable) {
                                                GlideBitmapDrawable glideBitmapDrawable = (GlideBitmapDrawable) resource;
                                                if (glideBitmapDrawable
                                                        .getBitmap() != null) {
                                                    // Avatar is drawn with a 15 dp corner radius. The
                                                    // book is rechecked for null because the image
                                                    // arrives asynchronously.
                                                    RoundBorderDrawable roundBorderDrawable = new RoundBorderDrawable(
                                                            glideBitmapDrawable
                                                                    .getBitmap(),
                                                            CommonUtility.dip2px(15.0f),
                                                            266724837, 1,
                                                            true);
                                                    if (ReaderPageActivity.this.book != null) {
                                                        ReaderPageActivity.this.book
                                                                .setAuthorIconDrawable(roundBorderDrawable);
                                                        ReaderPageActivity.this.book
                                                                .setAuthorId(authorId);
                                                        ReaderPageActivity.this.pageSwitcher
                                                                .refreshContent();
                                                        ReaderPageActivity.this.pageSwitcher
                                                                .getTopPage()
                                                                .invalidate();
                                                    }
                                                }
                                            }
                                        }

                                    }, ImageOptions
                                            .getInstance()
                                            .getAvatarOptions());
                        }
                    }
                    // The free-book DB check is skipped on the first 21000 message, because
                    // dbTaskQueued is set only afterwards. It runs on every later message.
                    if (this.dbTaskQueued) {
                        final OnlineChapter2 chapter = (OnlineChapter2) message.obj;
                        ReaderDBTask dbtask = new ReaderDBTask() {
                            @Override
                            public void run() {
                                super.run();
                                if (FreeBookDbHandler
                                        .getInstance()
                                        .contains(
                                                String
                                                        .valueOf(ReaderPageActivity.this.book
                                                                .getBookNetId()))) {
                                    long expireTime = chapter.getBookInfo().getExpireTime();
                                    // An expire time of 0 or less counts as expired, the same as a
                                    // time already in the past.
                                    if (expireTime <= 0
                                            || expireTime < System
                                                    .currentTimeMillis()) {
                                        OnlineTag currentTag = ReaderPageActivity.this.onlineReadManager
                                                .getOnlineTag();
                                        if (currentTag != null) {
                                            FreeBookDbHandler
                                                    .getInstance()
                                                    .update(
                                                            currentTag.getBookId(),
                                                            currentTag
                                                                    .getCurChapter());
                                        }
                                    }
                                }
                            }
                        };
                        ReaderTaskRunner
                                .getInstance().addTask(dbtask);
                    }
                    this.dbTaskQueued = true;
                }
                OnlineChapter2 chapter = (OnlineChapter2) message.obj;
                try {
                    int newChapterCount = chapter.getBookInfo().getChapterCount();
                    // The chapter count only ever grows here. A smaller server count leaves the
                    // tag unchanged.
                    if (this.onlineReadManager.getOnlineTag().getChapterCount() < newChapterCount) {
                        this.onlineReadManager.getOnlineTag().setChapterCount(newChapterCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int downloadState = chapter.getState();
                // A state 1 chapter opens only while the bottom dialog is showing. Otherwise the
                // message is consumed without forwarding.
                if (downloadState == 1) {
                    if (this.bottomDialog != null
                            && this.bottomDialog.isShowing()) {
                        this.openChapter(chapter.getChapterId());
                        break;
                    }
                    return b;
                }
                if (isActivityActive()) {
                    // Only state 3 shows an error toast. Other states just break while the
                    // activity is active.
                    if (downloadState != 2 && downloadState == 3) {
                        ReaderToast.makeText(this,
                                com.qq.reader.lite.tgxcj.R.string.online_download_error, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
            return b;
        case 21001:
            if (isActivityActive()) {
                ReaderToast.makeText(getApplicationContext(),
                        getString(com.qq.reader.lite.tgxcj.R.string.download_faile), Toast.LENGTH_SHORT).show();
                break;
            }
            return b;
        case 21007:
            ReaderToast.makeText(this, "章节下载成功", Toast.LENGTH_SHORT).show();
            break;
        case 21008:
            ReaderToast.makeText(this, "章节下载失败", Toast.LENGTH_SHORT).show();
            break;
        case 21012: {
            OnlineChapter2 chapter = (OnlineChapter2) message.obj;
            if (chapter.getState() == 1) {
                if (this.bottomDialog != null && this.bottomDialog.isShowing()) {
                    this.openChapter(chapter.getChapterId());
                    break;
                }
                return b;
            }
            if (!isActivityActive()) {
                return b;
            }
            break;
        }
        case 21013:
            if (isActivityActive()) {
                ReaderToast.makeText(getApplicationContext(),
                        getString(com.qq.reader.lite.tgxcj.R.string.download_faile), Toast.LENGTH_SHORT).show();
                break;
            }
            return b;
        case 21016: {
            OnlineChapter chapter = (OnlineChapter) message.obj;
            if (this.book != null && readMode == 1 && chapter != null) {
                // The chapter id is stored only when the chapter belongs to the open book. The
                // red-packet flag changes only when arg1 is 1.
                if (this.book.getBookNetId() == chapter.getBookId()) {
                    pageSwitcher.getBookCore().getReadInfo().setChapterId(chapter.getChapterId());
                }
                if (message.arg1 == 1) {
                    if (chapter.getRedPacketAmount() != 0) {
                        this.book.setHasRedpacket(true);
                        this.onContinueReadChanged(true);
                    } else {
                        this.book.setHasRedpacket(false);
                        this.onContinueReadChanged(false);
                    }
                }
            }
            // The redraw is posted only while no page animation is running.
            if (!pageSwitcher.getTopPage().getAnimationProvider().isRunning()
                    && this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ReaderPageActivity.this.pageSwitcher.refreshContent();
                        ReaderPageActivity.this.pageSwitcher.getTopPage().invalidate();
                    }
                });
            }
            break;
        }
        case 65541:
            if (this.webDialog != null) {
                this.webDialog.dismiss();
            }
            break;
        case 100002: {
            int onlineCount = message.arg1;
            String onlineBookId = (String) message.obj;
            if (this.onlineReadManager != null) {
                OnlineTag onlineTag = this.onlineReadManager.getOnlineTag();
                int localCount = onlineTag.getChapterCount();
                String localBookId = onlineTag.getBookId();
                if (onlineBookId != null
                        && onlineBookId.equals(localBookId)
                        && localCount < onlineCount) {
                    // The follow record is updated with the old local count before the tag is
                    // raised to the server count. Both happen only when the ids match and the
                    // server count is larger.
                    new BookFollowHelper(getApplicationContext())
                            .updateChapterCount(localBookId, localCount);
                    this.onlineReadManager.getOnlineTag().setChapterCount(onlineCount);
                    book.getMultiFile().findNewFile(onlineCount);
                }
            }
            break;
        }
        case 400008:
            // Each flag is cleared before its action, so one 400008 message serves each request
            // once.
            if (chargeRequested) {
                chargeRequested = false;
                refreshAfterCharge();
            }
            if (buyAfterRecharge) {
                buyAfterRecharge = false;
                retryBuyAfterRecharge();
            }
            break;
        case 8000011:
            refreshBuyDialog((AlertDialog) message.obj);
            return b;
        case 8000012:
            setupBalanceDialog((AlertDialog) message.obj);
            return b;
        default:
            // From here on, b doubles as the "book is a subscription" flag. Every path below ends
            // in break, so the value returned is always replaced by the base class result.
            break;
        }
        // Cases ending in break reach here, and the base class result becomes the return value.
        b = super.handleMessage(message);
        return b;
    }

    /**
     * On first entry the parser is null and this loads the book, then opens it or shows an error
     * dialog. Later calls take the restore branch below instead.
     */
    private void checkReadState() {
        boolean splitscreen = AppConfig.AppConfigHolder.getScreenMode(getHostActivity().getApplicationContext()) == 0;
        boolean fullscreen = AppConfig.AppConfigHolder.isFullScreen(getHostActivity().getApplicationContext());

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
            // Hooks that need the book input run once it is set.
            if (pageSwitcher.getBookCore().getInput() != null) {
                onContextReady(this);
            }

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
                            showChangedBookDialogLater(400);
                        } else if (continueReadShown || chapterReady) {
                            chapterReady = true;
                        } else {
                            pageSwitcher.setText(bookParser);

                            // The position is saved right away only when the mark has no
                            // start-point string.
                            if (currentMark != null && currentMark.getStartPointStr() == null) {
                                pageSwitcher.getBookCore().savePosition();
                            }
                            pageSwitcher.getTopPage().getPageCache().refresh();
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
                    // A success is reported only for a loaded book; the finally block reports a
                    // failure whenever bookLoaded is false.
                    if (bookLoaded)
                        MonitorConfig.getInstance().onReadSuccess();

                } catch (Exception exx) {
                    MonitorLogger.log("onWindowFocusChanged", "error", exx);
                    ErrorReporter.report(exx);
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
        } else if (!bookParser.isClosed() && orientationToggled) {
            // State 999 marks a page that must be rebuilt at the current point. orientationToggled is
            // cleared only after that rebuild, so otherwise the check repeats on the next call.
            if (pageSwitcher.getBookCore().getPageListener().getPageType() == 999) {
                ChapterPoint currentPoint = pageSwitcher.getBookCore().getCurrentPoint();
                boolean ret = true;
                // In online mode the jump happens only if handleChapterSwitch agrees; local books
                // always jump.
                if (readMode == 1) {
                    ret = this.handleChapterSwitch(currentPoint, currentPoint);
                }
                if (ret) {
                    jumpToPoint(currentPoint, false, false, false);
                    pageSwitcher.getBookCore().savePosition();
                }
                orientationToggled = false;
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
            pageSwitcher.refreshPage(PageIndex.current_left, PageIndex.current_right);
        }
    }

    @Override
    public void onOpenMenu() {
        openOptionsMenu();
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
                        final OnlineTag tag = onlineReadManager.getOnlineTag();
                        resultMode = reloadOnlineChapter(tag, -11);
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

            final DownloadBookTask downloadTask = DbHandle.getInstance().getTask(book.getBookPath());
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
        DebugLog.d("showactiveview", "isSingleChapter " + isSingleChapter);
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

            Intent intent = new Intent(this, NativeBookStoreEndPageActivity.class);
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
                intent.putExtras(bundle);
                startActivityForResult(intent, 1002);
            } else {

                endPager.setFinished(finish);

                flipContainer.flip();
                MonitorReporter.reportEndPage(book.getBookNetId(),
                        finish);
            }

        } catch (Exception e) {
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
        AppConfig.AppConfigHolder.sensorMode = false;
        if (menuPanel != null) {
            menuPanel.dismiss();
        }
        AppConfig.AppConfigHolder.saveSensorMode(getApplicationContext(), AppConfig.AppConfigHolder.sensorMode);
        ReaderUtils.updateStatusBar(ReaderPageActivity.this, true);
        ReaderUtils.updateNavigationBar(this);
        applyThemeToPanels();
        if (pageSwitcher != null && pageSwitcher.getPageContext() != null) {
            pageSwitcher.getPageContext().resetLayout();
        }
        this.pageSwitcher.updateOrientation(orientation);
        AppConfig.AppConfigHolder.saveScreenDirection(getHostActivity().getApplicationContext(), orientation);

        if (pageSwitcher.getPageContext().isLayoutReady()) {
            pageSwitcher.refreshContent();
            pageSwitcher.getTopPage().invalidate();
        }

    }

    private void setOrientation(int orientation) {
        AppConfig.AppConfigHolder.orientation = orientation;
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
            bookmarkView.dismiss();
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
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && AppConfig.AppConfigHolder.isOrientationLocked(getApplicationContext()) && !AppConfig.AppConfigHolder.isSplitScreen(getApplicationContext())) {
            screenWidth += ReaderUtils.getNavigationBarHeight(ReaderPageActivity.this);
        }
        flipContainer.setRightSize(screenWidth);
        // The double post runs the end-pager layout only after both the decor view and the reader
        // view have processed their queues under the new configuration.
        getWindow().getDecorView().post(new Runnable() {

            @Override
            public void run() {
                getLayoutHost().post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            endPager.updateLayout(config);
                        } catch (Exception e) {
                            DebugLog.d(ReaderPageActivity.class.getSimpleName(), e.getMessage());
                        }
                    }
                });
            }
        });
        // Any container state other than 101 is flipped back, and the superclass is called last.
        if (flipContainer.getCurrentState() != FlipLayout.STATE_LEFT) {
            flipContainer.flip();
        }
        super.onConfigurationChanged(config);
    }

    /**
     * Built lazily on first use and reused after that; the listeners below are attached once.
     */
    public FontPanel getFontPanel() {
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
                    boolean orientationLocked = AppConfig.AppConfigHolder.isOrientationLocked(ReaderPageActivity.this.getApplicationContext());
                    boolean splitScreen = AppConfig.AppConfigHolder.isSplitScreen(ReaderPageActivity.this.getApplicationContext());
                    if (orientationLocked && splitScreen) {
                        // With a locked orientation in split screen the orientation is reapplied
                        // after 500 ms; without split screen it is applied at once.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                int screenDirection = AppConfig.AppConfigHolder.getScreenDirection(ReaderPageActivity.this.getApplicationContext());
                                pageSwitcher.updateOrientation(screenDirection);
                            }
                        }, 500);
                    } else if (orientationLocked && !splitScreen) {
                        int screenDirection = AppConfig.AppConfigHolder.getScreenDirection(ReaderPageActivity.this.getApplicationContext());
                        pageSwitcher.updateOrientation(screenDirection);
                    }
                    // Only a changed brightness mode sets page command 102 and reapplies the view
                    // mode.
                    int mode = AppConfig.AppConfigHolder.getBrightnessMode(ReaderPageActivity.this.getApplicationContext());
                    if (mode != brightnessMode) {
                        brightnessMode = mode;
                        if (book != null) {
                            book.mTruePageCmd = 102;
                        }
                        pageSwitcher.setViewMode(AppConfig.AppConfigHolder.getViewMode(ReaderPageActivity.this.getApplicationContext()));
                    }
                }
            });
            fontPanel.setFontSizeListener(new FontPanel.FontSizeListener() {
                @Override
                public void onFontSizeChanged(int fontSize) {
                    // The new font size is passed to the handler as message 1116 with the size in
                    // arg1.
                    Message msg = new Message();
                    msg.what = 1116;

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

        // The checking dialog is dismissed on the handler thread; a failing dismiss is ignored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (firstPopup != null && firstPopup.isShowing()) {
                        firstPopup.dismiss();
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

        this.pageSwitcher.getBookCore().loadMark(currentMark);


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

        pageSwitcher.refreshContent();
        pageSwitcher.getTopPage().invalidate();
        ChapterPoint pt;
        // Local books jump to an absolute offset and set page command 101; online books jump to an
        // offset inside the hit's chapter.
        if (readMode == 0) {
            pt = new ChapterPoint();
            pt.setOffset(offset);
            if (book != null) {
                book.mTruePageCmd = 101;
            }

            jumpToPoint(pt, false, true, false);

        } else {

            pt = new ChapterPoint();
            pt.setPosition(result.getChapterId(), offset);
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

    private String getLoginButtonText() {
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
    private void applyPageAction(final int pageType, final int targetChapter, final String message, final int editStatus, final String key, final String chapterName, final PageIndex jumpindex, final String pageText, final ReadOnline.ReadOnlineResult readResult) {
        // Every state code first stores chapter name, key and online result. Only 999 notifies
        // listeners here; the others just set the state.
        PageListener pageListener = pageSwitcher.getBookCore().getPageListener();
        pageListener.getPageInfo().setChapterName(chapterName);
        pageListener.getPageInfo().setKey(key);
        pageListener.getPageInfo().setReadOnlineResult(readResult);
        boolean isfinished = true;
        switch (pageType) {
            case 999:
                pageListener.setState(pageType);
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
                    OnlineChapter chapter = (OnlineChapter) book.getMultiFile().getChapterInfo(targetChapter);
                    pageListener.getPageInfo().setJumpIndex(jumpindex);
                    if (targetChapter != 0)
                        pageListener.getPageInfo().setChapterIndex(targetChapter);
                    if (pageText != null && pageText.length() > 0)
                        pageListener.getPageInfo().setPageText(pageText);
                    else {
                        if (chapter != null)
                            pageListener.getPageInfo().setPageText(chapter.getChapterName());
                        else
                            pageListener.getPageInfo().setPageText("第" + targetChapter + "章");
                    }
                }
                pageListener.setState(pageType);
                break;
            case 1003:
            case 1009:
                pageListener.getPageInfo().setMessage(message);
                pageListener.getPageInfo().setEditStatus(editStatus);
                if (pageText != null && pageText.length() > 0)
                    pageListener.getPageInfo().setPageText(pageText);
                pageListener.setState(pageType);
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
                pageListener.getPageInfo().setChapterIndex(targetChapter);
                pageListener.getPageInfo().setPageText(pageText);
                pageListener.setState(pageType);
                break;
            case 1005:
                pageListener.getPageInfo().setJumpIndex(jumpindex);
                pageListener.setState(pageType);
                break;
            case 1006:
                pageListener.getPageInfo().setJumpIndex(jumpindex);
                pageListener.setState(pageType);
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
        // e.g. 120 of 120; from the text page (3) only for a finished book, as a serial one asks
        // the server for a newer chapter.
        if (readMode == 1) {
            switch (direction) {
                case 3:
                case 4:
                case 5:
                    final OnlineTag tag = onlineReadManager.getOnlineTag();
                    if (tag.getCurChapter() >= tag.getChapterCount() && (direction != 3 || tag.getFinishState() == 1)) {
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

    @Override
    public void onDownloadProgress(DownloadResult result) {
        // Download callbacks are relayed to handler with the result as obj, so the result is
        // handled on the handler's thread.
        handler.obtainMessage(1203, result).sendToTarget();
    }

    @Override
    public void onDownloadError(DownloadResult result) {
        handler.obtainMessage(1204, result).sendToTarget();
    }

    @Override
    public void onDownloadFinish(DownloadResult result) {
        handler.obtainMessage(1205, result).sendToTarget();
    }

    private void showLoadingDialog() {
        // The dialog is created once and reused. Cancelling it also cancels the online chapter
        // loader.
        if (bottomDialog == null) {
            bottomDialog = new DialogView(this);
            bottomDialog.setCancelable(true);
            String message = getResources().getString(com.qq.reader.lite.tgxcj.R.string.get_book_music_feed_loading);
            bottomDialog.setMessage(message);
            bottomDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onlineChapterLoader != null) {
                        onlineChapterLoader.cancel();
                    }
                }

            });
        }
        // Repeated calls never stack a second dialog.
        if (!bottomDialog.isShowing()) {
            bottomDialog.show();
        }
    }

    /**
     * Returns true only when this call actually closed a visible loading dialog. Any exception
     * from the dialog is swallowed and reported as false.
     */
    private boolean dismissLoadingIfShowing() {
        try {
            if (bottomDialog != null) {
                if (bottomDialog.isShowing()) {
                    bottomDialog.dismiss();
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls, including the one in finish, see
        // the newest intent.
        setIntent(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_LIGHT) {
        }

    }

    /**
     * One-shot check. The first light reading received while windowFocusReceived is set unregisters the listener
     * and clears lightSensor, so later readings cannot send the message again.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            if (windowFocusReceived) {
                // 100 / 3.0f is about 33.33 lux. A darker first reading asks the handler to switch
                // modes, but only while night mode is off.
                if (event.values[0] < 100 / 3.0f) {
                    if (!AppConfig.ReaderSetting.nightMode && lightSensor != null) {
                        handler.sendEmptyMessage(1213);
                    }
                }
                SensorManager sensorManager = (SensorManager) this
                        .getSystemService(Context.SENSOR_SERVICE);
                sensorManager.unregisterListener(this, lightSensor);
                lightSensor = null;
            }
        }
    }

    /*
     * 返回位置所在章节的名称
     */
    private String getChapterNameAt(long position) {
        String chapterName = "";
        // When the first mark is titled "首页", no lookup is done and the name stays empty.
        if (chapterMarks != null && chapterMarks.length > 0
                && !chapterMarks[0].getDescriptionStr().equalsIgnoreCase("首页")) {
            // The search relies on marks sorted by ascending start point. For starts [0, 100,
            // 250]: position 50 gives mark 0, 100 gives mark 1, 300 gives mark 2 through the check
            // below.
            for (int i = 1; i < chapterMarks.length; i++) {
                if (position < chapterMarks[i].getStartPoint()) {
                    chapterName = chapterMarks[i - 1].getDescriptionStr();
                    break;
                } else if (position == chapterMarks[i].getStartPoint()) {
                    chapterName = chapterMarks[i].getDescriptionStr();
                    break;
                }
            }
            // Covers positions beyond the last start. With a single mark the loop does not run, so
            // only positions strictly past its start get its name.
            if (chapterName.equalsIgnoreCase("")
                    && position > chapterMarks[chapterMarks.length - 1]
                    .getStartPoint()) {
                chapterName = chapterMarks[chapterMarks.length - 1]
                        .getDescriptionStr();
            }
        }
        return chapterName;
    }

    /**
     * Synchronized so concurrent calls do not interleave writes to chapterMarks. Online mode (1)
     * only posts message 2001 after 500 ms. Local mode (0) needs marks first. Any other mode does
     * nothing.
     */
    private synchronized void loadChapterMarksThen(Object data) {
        if (readMode == 1) {
            handler.sendMessageDelayed(handler.obtainMessage(2001, data), 500);
        } else if (readMode == 0) {
            chapterMarks = ChapterMarkDbHandle.getInstance().queryChapterMarks(book.getBookPath());
            if (chapterMarks != null) {
                ChapterCacheManager.getInstance().setChapterMarks(chapterMarks);
                if (book != null) {
                    book.setChapterMarks(chapterMarks);
                }
                pageLoader.setChapterMarks(chapterMarks);
                handler.obtainMessage(2001, data).sendToTarget();
            } else {// 数据库中没有时，等待章节解析完成
                ChapterCacheManager.getInstance().setListener(new ChapterCacheManager.Listener() {
                    @Override
                    public void onEvent(int eventCode, Mark param) {
                        switch (eventCode) {
                            case 300:
                                chapterMarks = ChapterCacheManager.getInstance().getChapterMarks();
                                pageLoader.setChapterMarks(chapterMarks);
                                if (book != null) {
                                    book.setChapterMarks(chapterMarks);
                                }
                                handler.obtainMessage(2001, data).sendToTarget();
                                break;
                        }
                    }
                });
                boolean isWifiPath = false;
                if (readMode == 0) {
                    String filePath = book.getBookPath();
                    // A path containing "/Download/Books/" is passed to the parser as a wifi path.
                    if (filePath != null && filePath.indexOf("/Download/Books/") != -1) {
                        isWifiPath = true;
                    }
                }
                // A parse already running is not restarted. The listener above then receives its
                // result.
                if (!ChapterCacheManager.getInstance().isParsing()) {
                    ChapterCacheManager.getInstance().parse(book.getEncoding(),
                            book.getBookPath(), book.getBookName(), isWifiPath);
                }
            }
        }
    }

    /**
     * 显示页面数据
     *
     * @param data 参数数据
     */
    private void applyBookData(Object data) {
        // Display errors are logged and dropped so a bad page does not propagate to the caller.
        try {
            pageLoader.showBookPage(pageSwitcher.getBookCore(), book, data);
        } catch (Exception e) {
            DebugLog.e("ReaderPage", e.toString());
        }
    }

    /**
     * The save runs on ReaderTaskRunner, off the calling thread. It uses the book and core as they
     * are when the task runs, and errors are only logged.
     */
    private void saveBookDataAsync(final Object data) {
        ReaderDBTask readerDBTask = new ReaderDBTask() {
            @Override
            public void run() {
                super.run();
                try {
                    pageLoader.saveBookPage(pageSwitcher.getBookCore(), book, data);
                } catch (Exception e) {
                    DebugLog.e("ReaderPage", e.toString());
                }
            }

        };
        ReaderTaskRunner.getInstance().addTask(readerDBTask);
    }

    public int[] getPageRange(long pos, boolean nextFile) {
        int[] currentChapter = new int[]{1, -1};
        currentChapter = pageLoader.getChapterPageRange(pageSwitcher.getBookCore(),
                book, pos, nextFile);
        return currentChapter;
    }

    private long getPageOffset(int chapter, int offset) {
        return pageLoader.getPageOffset(pageSwitcher.getBookCore(), book,
                chapter, offset);
    }

    // 已登录时，把当前书的云端记录提交同步
    private void commitCloudBook() {
        // Commits only when logged in, when a local book already has chapter marks, and when the
        // page manager has a first cloud task.
        if (!LoginHelper.isLoggedIn()) {
            return;
        }
        if (chapterMarks == null && readMode == 0) {
            ReaderLog.i("CLOUD", "doCloudSynCommitBook mChapterMarks == null");
            return;
        }
        if (null == pageLoader.getFirstCloudTask()) {
            ReaderLog.i("CLOUD", "doCloudSynCommitBook theFirstcloudTask == null");
            return;
        }
        String cloudSyncKey = AppConfig.ReaderSetting.getUserKey(getApplicationContext());
        CloudBook postBook = CloudBookDbHandle.getInstance().queryCloudBook(cloudSyncKey, book.getBookNetId());
        // A stored record with update time 0 is not committed. The current book type is set on the
        // record before it is sent.
        if (postBook != null && postBook.getUpdateTime() != 0L) {
            postBook.setBookType(this.bookType);
            List<CloudBook> list = new ArrayList<CloudBook>();
            list.add(postBook);
            CloudSyncManager.getInstance().commitBooks(list);
        }
    }

    @Override
    public void onCloudBookLoaded(CloudBook cloudBook) {
        // Ignores results for any book other than the one open, and ignores results that arrive
        // with no book loaded.
        if (cloudBook == null || book == null || cloudBook.getBookId() != book.getBookNetId()) {
            return;
        }
        // Reads as readMode == 1 || (readMode == 0 && chapterMarks != null). Local books need
        // their marks before notes can be placed.
        if (readMode == 1
                || readMode == 0
                && chapterMarks != null) {
            if (cloudBook.getNotes() != null && cloudBook.getNotes().size() > 0) {
                int size = updateRemarkRecords(cloudBook.getNotes());
                // IBook.mRemarksList is a static list shared through IBook. It is cleared and
                // refilled in place rather than replaced.
                IBook.mRemarksList.clear();
                boolean isOnlineReading = readMode == 1;
                List<ChapterItem> filtedBookReviews = IBook.mRemarksList;
                for (ChapterItem bookReview : cloudBook.getNotes()) {
                    if (bookReview.getBookType() == this.bookType) {
                        // Online reading keeps only notes whose chapter index equals the current
                        // index. Local reading keeps every note of the matching book type.
                        if (isOnlineReading) {
                            long curIndex = book.getCurIndex();
                            if (bookReview.getChapterIndex() == curIndex) {
                                filtedBookReviews.add(bookReview);
                            }
                        } else {
                            filtedBookReviews.add(bookReview);
                        }
                    }
                }
                pageSwitcher.refreshContent();
                pageSwitcher.getTopPage().invalidate();
            } else {
                // With no notes the list is still cleared and the pages reloaded, so notes already
                // on screen disappear.
                IBook.mRemarksList.clear();
                pageSwitcher.refreshContent();
                pageSwitcher.getTopPage().invalidate();
            }
        }
    }

    public void onPageTurnIdle() {
        showPayDialog();
    }

    @Override
    public void onChapterNotChargeable() {
        handler.obtainMessage(1212, pageSwitcher.getBookCore().getPageListener().getPageInfo())
                .sendToTarget();
    }

    @Override
    public void reloadCurrentChapter() {

        // A downloaded book restarts its download task, if the database still holds one. Other
        // books reload the current online chapter.
        if (this.currentMark != null && currentMark instanceof DownloadMark) {
            DownloadBookTask theDownloadTask = dbHandler
                    .queryTask(this.currentMark.getBookId());
            if (null != theDownloadTask) {
                downloadManager.restart(theDownloadTask);
            }

        } else {
            PageListener bookCore = pageSwitcher.getBookCore().getPageListener();
            PageListener.PageState readPage = bookCore
                    .getPageInfo();

            boolean checkTerminalStatus = false;
            boolean isTrial = false;
            ReadOnline.ReadOnlineResult currentChapterData = readPage
                    .getReadOnlineResult();
            if (currentChapterData != null) {
                checkTerminalStatus = currentChapterData.isTerminal();
                isTrial = currentChapterData.isTrial();
            }
            // Terminal or trial chapters are not reloaded and take the not-chargeable path
            // instead.
            if (checkTerminalStatus || isTrial) {
                onChapterNotChargeable();
            } else {
                if (onlineReadManager != null) {

                    int ChapterIndex = readPage.getChapterIndex();

                    OnlineTag tag = onlineReadManager.getOnlineTag();
                    // The tag's current chapter is set before the reload, so later reads of the
                    // tag see the reloaded chapter.
                    tag.setCurChapter(ChapterIndex);
                    reloadOnlineChapter(tag, ChapterIndex);
                }
            }
        }

    }

    @Override
    public void toggleBookFollow() {
        final OnlineTag tag = onlineReadManager.getOnlineTag();
        // The tag's book id must be a numeric string, since Long.parseLong throws
        // NumberFormatException otherwise.
        long bookId = Long.parseLong(onlineReadManager.getOnlineTag().getBookId());
        onlineReadManager.getOnlineTag().refreshState();

        // An end state of 1 shows the end page without following. Otherwise the book is followed
        // once, and only if it is not already followed.
        if (tag.getFinishState() == 1) {
            showEndPageForBook(false, false);
        } else {

            if (!BookFollowHelper.isFollowed(bookId + "")) {
                BookFollowHelper.follow(bookId + "");
            }

            showEndPageForBook(true, false);
        }
    }

    @Override
    public void startLoginFlow() {
        // The callback is assigned before startLogin so the login result reaches it. Result 1
        // resumes the interrupted action, and results 2 and 3 both call checkFinish.
        loginCallback = new LoginCallback() {
            @Override
            public void onLoginResult(int result) {
                switch (result) {
                    case 1:
                        resumeAfterLogin();
                        break;
                    case 2:
                        checkFinish();
                        break;
                    case 3:
                        checkFinish();
                        break;
                }
            }
        };
        startLogin();
    }

    /**
     * 登录后继续执行之前的动作
     */
    private void resumeAfterLogin() {
        // The flag is set before the current chapter is reloaded.
        buyAfterRecharge = true;
        reloadCurrentChapter();
    }

    @Override
    public void onBatchBuyComplete() {
    }

    public void showPayDialog() {

        EventLogger.onEvent("event_B122", null,
                ReaderApplication.getApplicationImp());
        loginCallback = ReaderUtils.startCharge(chargeCount, this, null);
    }

    public void checkRentStatus() {
        // Without a login, the user logs in first. After a successful login, a profile refresh and
        // a rent query are queued. A logged-in user gets dialog 610 without any query.
        if (!LoginHelper.isLoggedIn()) {
            loginCallback = new LoginCallback() {
                @Override
                public void onLoginResult(int result) {
                    switch (result) {
                        case 1:
                            ProfileNetTask task = new ProfileNetTask(new ConnectionCallback() {
                                @Override
                                public void onConnectionRecieveData(
                                        ReaderProtocolTask task, String strJson,
                                        long lReadTaskTime) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(strJson);
                                        if (jsonObject != null) {
                                            UserProfileParser.parse(LoginHelper.getLoginUser(), jsonObject);
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (LoginHelper.getLoginUser() == null) {
                                                    }
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onConnectionError(ReaderProtocolTask task, Exception exception) {
                                }
                            });
                            ReaderTaskRunner.getInstance().addTask(task);
                            RentBookQueryTask rentBookQueryTask = new RentBookQueryTask(new ConnectionCallback() {
                                @Override
                                public void onConnectionRecieveData(ReaderProtocolTask task, String strJson, long lReadTaskTime) {
                                    try {
                                        ReaderLog.d("RentBookQueryTask", strJson);
                                        JSONObject jsonObject = new JSONObject(strJson);
                                        boolean isRentBook = jsonObject.optBoolean("isRentBook", false);
                                        boolean isRend = jsonObject.optBoolean("isRend", false);
                                        // Dialog 610 opens only for a rentable book that is not
                                        // yet rented. It is posted to handler rather than shown
                                        // from the network callback.
                                        if (isRentBook && !isRend) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showReaderDialog(610);
                                                }
                                            });

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onConnectionError(ReaderProtocolTask task, Exception exception) {

                                }
                            }, book.getBookNetId());
                            ReaderTaskRunner.getInstance().addTask(rentBookQueryTask);
                            break;
                        case 2:

                            break;
                        case 3:

                            break;
                    }
                }
            };
            startLogin();
            return;
        } else {
            showReaderDialog(610);
            return;
        }

    }

    @Override
    public boolean isPayPageAllowed() {
        boolean isBuy = false;
        if (readMode == 1) {
            buyAfterRecharge = true;
            isBuy = true;
            this.applyPageAction(1001,
                    onlineReadManager.getOnlineTag().getCurChapter(), "",
                    -1, getResources().getString(
                            com.qq.reader.lite.tgxcj.R.string.paypage_getchapter), "",
                    PageIndex.current, "", null);
        } else if (null == currentMark || !(currentMark instanceof DownloadMark)) {
            isBuy = true;
        }
        return isBuy;
    }

    @Override
    public void onActionClick(int action) {
        // Action codes not listed here are ignored.
        switch (action) {
            case 1000:
                pageSwitcher.refreshPage(PageIndex.current);
                pageSwitcher.getTopPage().invalidate();
                break;
            case 1001:
                ReaderLog.d("QQReader", "doBatBuy");
                onBatchBuyComplete();
                break;
            case 1002:
                showPayDialog();
                break;
            case 1003:
                checkRentStatus();
                break;
            case 1004:
                showVoucher();
                break;
            case 1005:
                loadBookResource();
                break;
        }
    }

    private void loadBookResource() {
        if (null != onlineChapterLoader) {
            // A resource id of -1 means none has been fetched yet, so a request is started and the
            // loading dialog is shown. Otherwise dialog 606 opens at once.
            if (onlineChapterLoader.getOnlineInfo().getResourceId() == -1L) {
                this.onlineChapterLoader
                        .loadResource(new ConnectionCallback() {

                            @Override
                            public void onConnectionRecieveData(
                                    ReaderProtocolTask task, String strJson,
                                    long lReadTaskTime) {
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The handler acts only when the loading dialog was
                                            // still up, so a dialog that was cancelled during the
                                            // request suppresses both the success dialog and the
                                            // failure toast.
                                            if (dismissLoadingIfShowing()) {
                                                showReaderDialog(606);
                                            }
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onConnectionError(
                                    ReaderProtocolTask task, final Exception exception) {
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dismissLoadingIfShowing()) {
                                                showToast("获取书籍资源失败");
                                            }
                                        }
                                    });
                                }
                            }

                        });
                // The dialog is shown after the request is started. Both result handlers go
                // through handler and check the dialog before acting.
                showLoadingDialog();
            } else {
                showReaderDialog(606);
            }


        }
    }

    private void showVoucher() {
        // Any null along the current-chapter chain lands in the catch, and then no dialog is
        // shown. Without a voucher in the result, the dialog shows what voucherManager already
        // held.
        try {
            VoucherManager voucher = pageSwitcher
                    .getBookCore().getPageListener().getPageInfo()
                    .getReadOnlineResult().getVoucher();
            if (voucher != null) {
                voucherManager.copyFrom(voucher);
            }
            VoucherHelper.getInstance().showVoucherDialog(this, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            }, voucherManager.voucherInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPageChanged() {
        PageListener pageListener = pageSwitcher.getBookCore().getPageListener();
        // 处理红包书
        if (pageListener.getPageInfo().getPageType() == 1008) {
            onContinueReadChanged(false);
        } else if (null != book && book.hasRedpacket()) {
            onContinueReadChanged(true);
        }
        switch (pageListener.getPageInfo().getPageType()) {
            case 999:
                pageSwitcher.getTopPage().showLoadingState();
                break;
            case 1000:
                pageSwitcher.getTopPage().showErrorState();
                break;
            case 1001:
                pageSwitcher.getTopPage().showPayState();
                break;
            case 1003:
            // Types 1003 and 1009 share the missing-chapter state. The second set of reports is
            // sent only when the chapter came from the network.
            case 1009:
                pageSwitcher.getTopPage().showChapterMissingState();
                MonitorSender.report(85, 1);
                EventLogger.onEvent("event_B86", null, getApplicationContext());
                StatisticsManager.getInstance().onEvent("event_B86", null);
                if (pageListener.getPageInfo().isFromNetwork()) {
                    MonitorSender.report(84, 1);
                    EventLogger.onEvent("event_B85", null, getApplicationContext());
                    StatisticsManager.getInstance().onEvent("event_B85", null);
                }
                break;
            case 1004:
                pageSwitcher.getTopPage().showTrialState();
                break;
            case 1005:
                pageSwitcher.getTopPage().showDismissedState();
                break;
            case 1006:
                pageSwitcher.getTopPage().showNotChargeableState();
                break;
            case 1008:
                ImageLoader.getInstance(this).
                        loadImage(ReaderUtils.getCoverUrl(book.getBookNetId()), new
                                        SimpleTarget<Object>() {
                                            @Override
                                            public void onResourceReady(Object resource,
                                                          GlideAnimation<? super Object> transition) {
                                                if (resource instanceof GlideBitmapDrawable) {
                                                    GlideBitmapDrawable bitmapDrawable =
                                                            (GlideBitmapDrawable) resource;
                                                    // The cover bitmap is set only once per book. Later
                                                    // loads leave an existing bitmap untouched.
                                                    if (null != book && null == book.getHeadPageBitmap()) {
                                                        book.setHeadPageBitmap(bitmapDrawable.getBitmap());
                                                        if (pageSwitcher.getBookCore()
                                                                .getPageInfo().isReady()) {
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    pageSwitcher.refreshContent();
                                                                    pageSwitcher.getTopPage().invalidate();
                                                                }
                                                            });
                                                        }
                                                        pageSwitcher.refreshContent();
                                                        pageSwitcher.getTopPage().invalidate();
                                                    }
                                                }

                                            }
                                        }, ImageOptions.getInstance().getBookCoverOptions());
                pageSwitcher.getTopPage().showRedPacketState();
                break;
        }

        // The footer update and invalidate run for every page type, including types not listed
        // above.
        updateFootInfo();// 更新页脚信息

        pageSwitcher.getTopPage().invalidate();
    }

    /**
     * 显示书末推荐页
     *
     * @param isBookEnd 书籍是否已完结；未完结时自动追书
     */
    private void showEndPageRecommend(boolean isBookEnd) {
        OnlineTag tag = onlineReadManager.getOnlineTag();
        int chapterIndex = tag.getCurChapter();
        book.getFileCount();
        String title = null;
        // A book that has not ended is followed automatically and gets the waiting title. The
        // recommend page is placed at the next page index.
        if (!isBookEnd) {
            BookFollowHelper.follow(tag.getBookId());
            title = getString(com.qq.reader.lite.tgxcj.R.string.paypage_title_wait);
        } else {
            title = getString(com.qq.reader.lite.tgxcj.R.string.paypage_title_endpage);
        }
        applyPageAction(1004, chapterIndex, "", -1, getString(com.qq.reader.lite.tgxcj.R.string.paypage_recommend), "", PageIndex.next, title, null);
    }

    @Override
    public void finish() {
        getIntent().getBooleanExtra("is_from_splashactivity",
                false);
        // The counter and flag are updated before the activity finishes.
        MonitorSender.finishCount++;
        MonitorSender.finishRequested = true;
        super.finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * 没有该书的监控纪录时，从数据库恢复
     *
     * @param bookPath
     */
    public void ensureMonitorRecord(String bookPath) {
        // The database is consulted only when the in-memory record is empty. getRecord must not
        // return null here. No record is written when the database has none.
        String record = BookMonitorKeys.getRecord(bookPath);
        if (record.length() == 0) {
            BookMarkMonitorItem monitorItem = MonitorRecordDbHandle.getInstance().queryRecord(bookPath);
            if (monitorItem != null) {
                BookMonitorKeys.saveRecord(new BookMarkMonitorItem(bookPath, monitorItem.getValue()));
            }
        }
    }

    /**
     * Picks the footer text for the current page. The load states listed below clear the footer;
     * 999 stands in when the book core has no page listener yet, so it falls through to the text
     * branches.
     */
    private void updateFootInfo() {
        PageListener pageListener = pageSwitcher.getBookCore().getPageListener();

        int status = 999;
        if (pageListener != null) {
            status = pageListener.getPageInfo().getPageType();
        }
        if (status == 1000 || status == 1008 || status == 1001 || status == 1005 || status == 1003 || status == 1004) {
            pageFooter.setFootInfo("");
            return;
        }

        // 在线阅读
        if (book != null && book.getReadType() == 1) {

            //当前章节
            int curChapterId = onlineReadManager.getOnlineTag().getCurChapter();
            pageFooter.setFootInfo(getChapterTitle(curChapterId));

        // 本地阅读
        } else if (book != null && this.book.getReadType() == 0) {

            // Local books fall back to the file name when the short name is missing or blank. A
            // null result still shows as an empty footer.
            String bookName = this.book.getBookShortName();
            if (bookName == null || bookName.trim().length() == 0) {
                String path = this.book.getBookPath();
                bookName = ReaderUtils.getFileName(path);
            }
            String footInfo = bookName == null ? "" : bookName;
            pageFooter.setFootInfo(footInfo);
        }
    }

    /**
     * The loader is created once and reused on later calls, but the handler is attached every
     * time. It loads from the server when the network is up and from cache otherwise.
     */
    private void initChapterLoader(OnlineTag tag) {
        if (onlineChapterLoader == null) {
            onlineChapterLoader = new ChapterLoader(getApplicationContext(), tag.getNetBookId());
        }

        onlineChapterLoader.setHandler(handler);//关联handler, 数据更新后，主线程收到通知
        if (NetworkUtils.isNetworkAvailable(this)) {
            onlineChapterLoader.loadFromServer(true);
        } else {
            onlineChapterLoader.loadFromCache(true);
        }
    }

    // 购买完成的回调
    @Override
    public void onBuySuccess(BuyResult obj) {
        if (obj != null) {
            Message m = Message.obtain();
            m.what = 1218;
            m.obj = obj;
            handler.sendMessage(m);
        }
    }

    @Override
    public void onBuyFail(BuyResult obj) {
        Message m = Message.obtain();

        m.what = 1219;
        m.obj = obj;

        handler.sendMessage(m);
    }

    /**
     * Shows at most one dialog at a time. It is indeterminate and cannot be dismissed by touching
     * outside it.
     */
    private void showBuyProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", "正在购买，请稍候...", true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Returns true only when a showing dialog was cancelled. Any exception counts as nothing
     * cancelled.
     */
    private boolean cancelBuyProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                return true;
            }
        } catch (Exception e) {
        }
        return false;

    }

    /**
     * In online mode, back may first show dialog 305 offering to download the whole book.
     * Otherwise it goes straight to the main screen.
     */
    public void onBackPressedFlow() {
        // 在线阅读
        if (readMode == 1) {
            if (shouldDownloadWholeBook()) {
                showReaderDialog(305);
            } else {
                backToMain();
            }
        } else {
            backToMain();
        }
    }

    private void backToMain() {

        Intent intent = new Intent(this, NewMainAcitivity.class);
        // CLEAR_TOP reuses a main activity already in the task and drops the activities above it,
        // so backing out does not stack another main screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        finish();
    }

    /**
     * Same contract as cancelBuyProgress: true only if a loading view was showing and got closed.
     */
    private boolean dismissLoading() {
        try {
            if (promptView != null && promptView.isLoadingShowing()) {
                promptView.closeLoading();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Expects the launching intent to carry extras. Here "filepath" holds the numeric net book id,
     * which is parsed as a long below. A non-numeric value throws inside the callback and ends up
     * as message 1225.
     */
    private void loadBookIntro() {
        Bundle extras = getIntent().getExtras();

        final String filePath = extras.getString("filepath");
        final int chapterId = extras.getInt("book_chapterid");
        final int chapterOffset = extras.getInt("book_chapter_offset");
        if (filePath != null && filePath.trim().length() > 0) {
            QueryBookIntroTask queryintroTask = new QueryBookIntroTask(new ConnectionCallback() {
                @Override
                public void onConnectionRecieveData(ReaderProtocolTask task, String data, long time) {
                    try {
                        JSONObject object = new JSONObject(data);
                        String downloadInfo = object.optString("downloadinfo");

                        // 最后更新的章节 id.
                        int lastUpdateChapterId = object.optInt("lastupdatechapterid");
                        // DRM 编码.
                        int drmCode = object.optInt("drm");
                        // 书是否已经完结.
                        int isFinished = object.optInt("isfinished");
                        String title = object.optString("title");
                        String author = object.optString("author");
                        String format = object.optString("fileformat");
                        String downUrl = object.optString("downloadUrl");

                        // 只有txt格式才在阅读器中在线阅读.
                        if (downloadInfo == null || downloadInfo.indexOf("txt") == -1) {
                            MarkHelper.addDownloadMark(Long.valueOf(filePath), title, author, downloadInfo);
                            handler.sendEmptyMessage(1235);
                        } else {
                            OnlineTag bookTag = new OnlineTag(filePath, "", 0L);

                            bookTag.setBookName(title).setAuthor(author).setDownloadUrl(downUrl).setCurChapter(chapterId)
                                    .setReadPosition((long) chapterOffset).setChapterName("")
                                    .setLastUpdateChapterId(lastUpdateChapterId)
                                    .setBookType(ReaderUtils.getBookType(Long.parseLong(filePath)))
                                    .setFileFormat(format).setDrm(drmCode).setFinished(isFinished)
                                    .setChapterCount(object.optInt("chaptercount"));

                            // The tag is saved to the database and written back into the intent,
                            // so later reads of this intent find the tag and the web-chapter flag.
                            bookTag.setUpdated(false);

                            BookDbHandler.getInstance().saveOnlineTag(bookTag);

                            getIntent().putExtra("com.qq.reader.OnlineTag", bookTag);
                            getIntent().putExtra("com.qq.reader.OnlineTag.web.chapter", true);
                            Message m = Message.obtain();
                            m.what = 1224;
                            m.obj = bookTag;
                            handler.sendMessage(m);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1225);
                    }

                }

                @Override
                public void onConnectionError(ReaderProtocolTask task, Exception e) {
                    handler.sendEmptyMessage(1225);
                }

            }, filePath);

            // The loading view is created once and reused. It is shown before the task is queued,
            // so it is up before any result message can arrive.
            if (promptView == null)
            {
                promptView = new DialogView(this);
                promptView.setCancelOnTouch(true);
            }
            promptView.setLoadingText("正在拉取书籍信息...");
            promptView.showLoading();

            ReaderTaskRunner.getInstance().addTask(queryintroTask);
        }
    }

    /**
     * Only local books are removed, and only when the file still exists. Deletion runs on the task
     * runner. The bookmark rows, EPUB cache entry, book file, DRM file and DRM key are all cleared
     * by path. currentMark is read when the task runs, not when it is queued.
     */
    private void deleteBookFiles() {

        if (currentMark != null && BookTypeUtils.isLocalBook(currentMark.getId())) {
            ReaderShortTask deleteTask = new ReaderShortTask() {
                @Override
                public void run() {
                    final String filePath = BookTypeUtils.getLocalPath(currentMark.getId());
                    // 文件存在时，删除书籍及其附属文件.
                    if (new File(filePath).exists()) {

                        BookmarkDbHelper.getInstance().deleteByPath(filePath, false);
                        EpubCacheManager.clearCache(filePath);
                        ReaderUtils.deleteFile(new File(filePath));
                        ReaderUtils.deleteFile(new File(DrmChecker.getDrmFilePath(filePath)));
                        ReaderUtils.deleteFile(new File(DrmChecker.getDrmKeyPath(filePath)));

                    }
                }
            };
            ReaderTaskRunner.getInstance().addTask(deleteTask);
        }

    }

    /**
     * Fills the buy or subscribe dialog from the online or local buy info. In local mode it
     * returns without touching the dialog when there is no current mark.
     */
    private void setupBuyDialog(final AlertDialog dialog, Activity context) {
        //自定义内容区域
        View customeView = LayoutInflater.from(context).inflate(R.layout.book_buy_view_new, null);

        TextView bookNameText = (TextView) customeView.findViewById(R.id.book_name);

        TextView discountMsgTextView = (TextView) customeView.findViewById(R.id.book_discount_msg);

        TextView originPriceText = (TextView) customeView.findViewById(R.id.tv_origin_price);

        TextView priceText = (TextView) customeView.findViewById(R.id.tv_price);


        ProgressBar pb = (ProgressBar) customeView.findViewById(R.id.pb_user_balance);

        int titleResId = R.string.alert_dialog_buy;
        boolean isSubscribe = false;
        int chapterPrice = 0;

        int discount = 0;
        String discountTxt = null;
        int realPrice = 0;
        String disTxt = null;
        int payPrice = 0;

        String bookName = "";

        String buyPriceTxt = "";

        // 在线阅读
        if (this.readMode == 1)
        {
            OnlineTag bookTag = onlineReadManager.getOnlineTag();

            bookName = bookTag.getBookName();

            bookTag.getBookId();

            chapterPrice = onlineChapterLoader.getBuyInfo().getPrice();

            discount = onlineChapterLoader.getBuyInfo().getDiscount();
            discountTxt = onlineChapterLoader.getBuyInfo().getDiscountMsg();
            realPrice = onlineChapterLoader.getBuyInfo().getPromotionPrice();
            disTxt = onlineChapterLoader.getBuyInfo().getPromotionMsg();

            if (onlineChapterLoader.getBuyInfo().isSubscription())
            {
                isSubscribe = true;
                titleResId = R.string.alert_dialog_subscription;
            }
            payPrice = onlineChapterLoader.getBuyInfo().getDeductionPrice();
        } else
        {
            if (this.currentMark == null) return;

            this.currentMark.getId();
            bookName = this.currentMark.getBookShortName();

            chapterPrice = this.chapterLoader.getBuyInfo().getPrice();

            discount = this.chapterLoader.getBuyInfo().getDiscount();
            discountTxt = this.chapterLoader.getBuyInfo().getDiscountMsg();
            realPrice = this.chapterLoader.getBuyInfo().getPromotionPrice();
            disTxt = this.chapterLoader.getBuyInfo().getPromotionMsg();

            if (this.chapterLoader.getBuyInfo().isSubscription())
            {
                isSubscribe = true;
                titleResId = R.string.alert_dialog_subscription;
            }
            payPrice = this.chapterLoader.getBuyInfo().getDeductionPrice();
        }
        StringBuilder buyDescBuider = new StringBuilder();

        //如果有抵扣活动
        if (payPrice > 0)
        {
            if (!TextUtils.isEmpty(disTxt))
            {
                discountMsgTextView.setText("(" + disTxt + ")");
                discountMsgTextView.setVisibility(View.VISIBLE);
            } else {
                discountMsgTextView.setVisibility(View.GONE);
            }
            originPriceText.setVisibility(View.GONE);
            //显示现价
            priceText.setText(String.valueOf(payPrice));
        } else {

            //没有折扣信息的情况下，显示原价
            if (discount >= 100 && realPrice <= 0) {
                discountMsgTextView.setVisibility(View.GONE);
                originPriceText.setVisibility(View.GONE);

                //显示现价
                priceText.setText(String.valueOf(chapterPrice));

                payPrice = chapterPrice;
            } else {

                //计算折扣价格
                int priceDis = 0;
                // Integer math truncates. For example, price 57 at discount 85 gives 4845 / 100 =
                // 48.
                priceDis = chapterPrice * discount / 100;

                //如果存在折扣价格，并且小于折扣价格
                if ((realPrice > 0) && (realPrice < priceDis)) {
                    priceDis = realPrice;
                    discountTxt = disTxt;
                }
                if (!TextUtils.isEmpty(discountTxt)) {
                    discountMsgTextView.setText("(" + discountTxt + ")");
                    discountMsgTextView.setVisibility(View.VISIBLE);
                } else {
                    discountMsgTextView.setVisibility(View.GONE);
                }

                //显示现价
                priceText.setText(String.valueOf(priceDis));

                //原价： xxx 书币 显示样式
                buyPriceTxt = String.valueOf(chapterPrice) + "书币";
                SpannableString ss = new SpannableString(buyPriceTxt);
                // The original price is struck through across the whole "<price>书币" text.
                ss.setSpan(new StrikethroughSpan(), 0, buyPriceTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                originPriceText.setText(ss);

                payPrice = priceDis;
            }
        }
        String bookNameHint = getString(R.string.buy_book_name);
        bookNameText.setText(String.format(bookNameHint, bookName));
        //用户书币余额
        int balance = getUserBalance();
        String balanceStr = getUserBalanceText();

        TextView userBalanceText = (TextView) customeView.findViewById(R.id.tv_user_balance);

        // A negative balance is treated as not yet known. A spinner replaces the text, and the buy
        // button is offered until queryUserBalance refreshes the dialog.
        if (balance < 0) {
            pb.setVisibility(View.VISIBLE);
            balanceStr = "";
        } else {
            pb.setVisibility(View.GONE);
        }

        userBalanceText.setText(balanceStr);
        if (voucherManager.voucherCount > 0) {
            VoucherHelper.attachVoucherTip(this, userBalanceText, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            }, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            }, voucherManager.voucherInfo);
        }
        dialog.setCustomView(customeView);
        //标题
        dialog.setTitle(getString(titleResId));

        //点击按钮
        //如果可以购买
        if ((balance < 0) || (balance >= payPrice)) {
            dialog.setPositiveButton(isSubscribe ? R.string.alert_dialog_subscription_confirm : R.string.alert_dialog_buy_confirm,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    dialog.safeDismiss();
                    tryAutoBuy();
                }

            });
            dialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    dialog.safeDismiss();
                    // In read mode 2, cancelling the purchase also closes the reader.
                    if (readMode == 2) {
                        finish();
                    }
                }
            });
        } else {//余额不足，进行充值
            chapterIndex = payPrice;
            dialog.setPositiveButton(isSubscribe ? R.string.alert_dialog_subscription_balance_insufficient
                    : R.string.alert_dialog_buy_balance_insufficient, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    dialog.safeDismiss();
                    chargeRequested = true;
                    onPageTurnIdle();
                }
            });
        }
        dialog.setButtonBackground(DialogInterface.BUTTON_POSITIVE, R.drawable.selector_orange_button);
        dialog.setButtonBackground(DialogInterface.BUTTON_NEGATIVE, R.drawable.selector_white_button);

        // Queried after the dialog is built, so the reply can update the views inflated above.
        queryUserBalance(dialog);
    }

    /**
     * 获取用户书币字样
     */
    private String getUserBalanceText() {
        return voucherManager.getBalanceText();
    }

    /**
     * 获取用户书币余额
     */
    private int getUserBalance() {
        return voucherManager.getBalance();
    }

    /**
     * Needs a non-null book for its net id. On success the balance info is copied in and message
     * 8000011 carries the dialog back to the handler. On failure nothing happens, and the spinner
     * stays up.
     */
    public void queryUserBalance(final AlertDialog dialog) {
        QueryUserBalanceTask task = new QueryUserBalanceTask(new QueryUserBalanceTask.BalanceCallback() {
            @Override
            public void onBalanceLoaded(VoucherManager info) {
                voucherManager.copyFrom(info);
                Message msg = handler.obtainMessage(8000011);
                msg.obj = dialog;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailed() {

            }
        }, String.valueOf(book.getBookNetId()));
        ReaderTaskRunner.getInstance().addTask(task);
    }

    /**
     * 可以刷新书币余额等信息
     */
    public void refreshBuyDialog(final AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        //余额
        TextView balanceText = (TextView) dialog.findViewById(R.id.tv_user_balance);
        if (balanceText != null) {
            balanceText.setText(getUserBalanceText());
        }
        if (voucherManager.voucherCount > 0) {
            VoucherHelper.attachVoucherTip(this, balanceText, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            }, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            }, voucherManager.voucherInfo);
        }
        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.pb_user_balance);
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
        //确定，取消按钮
        Button comfirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (comfirm == null || cancel == null) {
            return;
        }
        int chapterPrice = 0;

        int discount = 0;
        int realPrice = 0;
        int price = 0;
        boolean isSubcribe = false;
        // 在线阅读
        if (readMode == 1)
        {
            OnlineTag bookTag = onlineReadManager.getOnlineTag();
            chapterPrice = onlineChapterLoader.getBuyInfo().getPrice();

            discount = onlineChapterLoader.getBuyInfo().getDiscount();
            realPrice = onlineChapterLoader.getBuyInfo().getPromotionPrice();

            if (onlineChapterLoader.getBuyInfo().isSubscription())
            {
                isSubcribe = true;
            }
        } else {
            chapterPrice = this.chapterLoader.getBuyInfo().getPrice();

            discount = this.chapterLoader.getBuyInfo().getDiscount();
            realPrice = this.chapterLoader.getBuyInfo().getPromotionPrice();
            if (this.chapterLoader.getBuyInfo().isSubscription())
            {
                isSubcribe = true;
            }
        }
        // Recomputed from discount and promotion price only, with the same truncating percentage
        // math as setupBuyDialog.
        price = chapterPrice * discount / 100;
        if ((realPrice > 0) && (realPrice < price)) {
            price = realPrice;
        }
        int balance = getUserBalance();

        //是否可以购买,购买,确定按钮
        if ((balance < 0) || (balance >= price)) {
            comfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.safeDismiss();
                    tryAutoBuy();
                }
            });
            comfirm.setText(getString(isSubcribe ? R.string.alert_dialog_subscription_confirm
                    : R.string.alert_dialog_buy_confirm));
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(getString(R.string.alert_dialog_cancel));
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.safeDismiss();
                    if (readMode == 2) {
                        finish();
                    }
                }
            });
        } else {//余额不足，进行充值
            chapterIndex = price;

            // The activity banner uses separate views for landscape and portrait. Showing it also
            // logs event_A202 with origin "4".
            if (!ReaderUtils.isEmpty(voucherManager.activityText)) {
                View activityInfo;
                TextView activityText;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activityInfo = dialog.findViewById(R.id.activity_info_land);
                    activityText = (TextView) dialog.findViewById(R.id.activity_text_land);
                } else {
                    activityInfo = dialog.findViewById(R.id.activity_info);
                    activityText = (TextView) dialog.findViewById(R.id.activity_text);
                }
                activityInfo.setVisibility(View.VISIBLE);
                activityText.setText(voucherManager.activityText);
                activityText.setVisibility(View.VISIBLE);


                Map<String, String> map = new HashMap<String, String>();
                map.put("origin", "4");
                EventLogger.onEvent("event_A202", map, getApplicationContext());
            }
            comfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.safeDismiss();
                    chargeRequested = true;
                    onPageTurnIdle();

                }
            });
            comfirm.setText(getString(isSubcribe ? R.string.alert_dialog_subscription_balance_insufficient
                    : R.string.alert_dialog_buy_balance_insufficient));
            // With too little balance, only the recharge button remains.
            cancel.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes an already showing rent dialog after the balance is known. A dialog that is null
     * or hidden is left untouched.
     */
    public void setupBalanceDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            TextView tv = (TextView) dialog
                    .findViewById(com.qq.reader.lite.tgxcj.R.id.tv_user_balance);
            if (tv != null) {
                tv.setText(this.getUserBalanceText());
            }
            if (voucherManager.voucherCount > 0) {
                VoucherHelper.attachVoucherTip(ReaderPageActivity.this, tv, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                }, voucherManager.voucherInfo);
            }

            ProgressBar pb = (ProgressBar) dialog
                    .findViewById(com.qq.reader.lite.tgxcj.R.id.pb_user_balance);
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }

            final Map<String, String> params = new HashMap<String, String>();
            params.put("origin", "1");
            final Button ok = dialog
                    .getButton(DialogInterface.BUTTON_POSITIVE);
            final Button cancel = dialog
                    .getButton(DialogInterface.BUTTON_NEGATIVE);
            // Buttons are rebound only when both exist, because each branch changes both.
            if (ok != null && cancel != null) {
                final int price = pageSwitcher.getBookCore().getInput().getBook().getRentPrice();
                final int userBalance = getUserBalance();
                // 余额不足时只提供充值入口
                if (userBalance >= 0 && userBalance < price) {
                    // Stores the rent price in chapterIndex so that tryAutoBuy later knows how
                    // much balance is needed.
                    chapterIndex = price;
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.safeDismiss();
                            // The flag is set before onPageTurnIdle runs, so anything reached from
                            // that call already sees it.
                            buyAfterRecharge = true;
                            onPageTurnIdle();
                            EventLogger.onEvent("event_C227", params, ReaderApplication.getApplicationImp());
                        }
                    });
                    ok.setText(getString(com.qq.reader.lite.tgxcj.R.string.alert_dialog_buy_balance_insufficient));
                    // The recharge path offers no cancel button, only the recharge entry.
                    cancel.setVisibility(View.GONE);
                    EventLogger.onEvent("event_C226", params, ReaderApplication.getApplicationImp());
                } else {
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.safeDismiss();
                            rentBook();
                            EventLogger.onEvent("event_C224", params, ReaderApplication.getApplicationImp());
                        }
                    });
                    ok.setText(getString(com.qq.reader.lite.tgxcj.R.string.alert_dialog_rent_confirm));
                    cancel.setVisibility(View.VISIBLE);
                    cancel.setText(getString(com.qq.reader.lite.tgxcj.R.string.alert_dialog_cancel));
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.safeDismiss();
                            EventLogger.onEvent("event_C225", params, ReaderApplication.getApplicationImp());
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the rent dialog. The balance is read from voucherManager, and a fresh query is sent
     * at the end to fill it in.
     */
    private void setupRentDialog(final AlertDialog dialog, final Activity activity) {


        final Map<String, String> params = new HashMap<String, String>();
        params.put("origin", "1");
        // Rent events all carry origin=1: C223 when the dialog is built, C226 when recharge is
        // offered, C227 on recharge, C224 on rent, C225 on cancel.
        EventLogger.onEvent("event_C223", params, ReaderApplication
                .getApplicationImp());

        View customView = LayoutInflater.from(activity).inflate(
                com.qq.reader.lite.tgxcj.R.layout.book_rent_view, null);

        ProgressBar pb = (ProgressBar) customView
                .findViewById(com.qq.reader.lite.tgxcj.R.id.pb_user_balance);

        TextView tvPrice = (TextView) customView
                .findViewById(com.qq.reader.lite.tgxcj.R.id.tv_rent_price);
        TextView tvDay = (TextView) customView
                .findViewById(com.qq.reader.lite.tgxcj.R.id.tv_rent_day);

        // 书名和价格
        String bookName = book.getBookName();
        final int price = pageSwitcher.getBookCore().getInput().getBook().getRentPrice();
        final int day = pageSwitcher.getBookCore().getInput().getBook().getRentDays();
        tvPrice.setText(String.valueOf(price));
        tvDay.setText(String.valueOf(day));

        String buyBookName = this.getString(com.qq.reader.lite.tgxcj.R.string.buy_book_name);
        TextView bookNameView = (TextView) customView
                .findViewById(com.qq.reader.lite.tgxcj.R.id.book_name);
        bookNameView.setText(String.format(buyBookName, bookName));

        final int userBalance = voucherManager.getBalance();
        String balanceText = this.getUserBalanceText();

        // 余额未查询到时先显示加载中
        if (userBalance < 0) {
            balanceText = "";
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }

        // 用户余额
        TextView tv = (TextView) customView
                .findViewById(com.qq.reader.lite.tgxcj.R.id.tv_user_balance);
        tv.setText(balanceText);
        if (voucherManager.voucherCount > 0) {
            VoucherHelper.attachVoucherTip(ReaderPageActivity.this, tv, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            }, voucherManager.voucherInfo);
        }

        dialog.setCustomView(customView);
        dialog.setTitle(
                getString(com.qq.reader.lite.tgxcj.R.string.alert_dialog_rent));

        // Same rule as in setupBalanceDialog: the recharge button appears only for a known balance
        // below the price, and that path sets no negative button.
        if (userBalance >= 0 && userBalance < price) {
            chapterIndex = price;
            dialog.setPositiveButton(com.qq.reader.lite.tgxcj.R.string.alert_dialog_buy_balance_insufficient,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dia, int which) {
                            dialog.safeDismiss();
                            buyAfterRecharge = true;
                            onPageTurnIdle();
                            EventLogger.onEvent("event_C227", params, ReaderApplication.getApplicationImp());
                        }

                    });
            EventLogger.onEvent("event_C226", params, ReaderApplication.getApplicationImp());
        } else {
            dialog.setPositiveButton(com.qq.reader.lite.tgxcj.R.string.alert_dialog_rent_confirm,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dia, int which) {
                            dialog.safeDismiss();
                            rentBook();
                            EventLogger.onEvent("event_C224", params, ReaderApplication.getApplicationImp());
                        }

                    });

            dialog.setNegativeButton(com.qq.reader.lite.tgxcj.R.string.alert_dialog_cancel,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dia, int which) {
                            dialog.safeDismiss();
                            EventLogger.onEvent("event_C225", params, ReaderApplication.getApplicationImp());
                        }

                    });
        }

        dialog.setButtonBackground(
                DialogInterface.BUTTON_POSITIVE,
                com.qq.reader.lite.tgxcj.R.drawable.buy_book_dialog_confirm_bg);
        // Queried after the dialog content is set, so the reply has a complete dialog to update.
        queryUserBalance2(dialog);
    }

    /**
     * Queries the balance for this book and updates voucherManager on success.
     */
    public void queryUserBalance2(final AlertDialog dialog) {
        QueryUserBalanceTask queryUserBalanceTask = new QueryUserBalanceTask(new QueryUserBalanceTask.BalanceCallback() {
            @Override
            public void onFailed() {

            }

            @Override
            public void onBalanceLoaded(VoucherManager info) {
                voucherManager.copyFrom(info);
                // The dialog travels in msg.obj so the handler knows which dialog to refresh. On
                // failure nothing is posted, so nothing here clears a dialog's spinner.
                Message msg = Message.obtain(handler, 8000012);
                msg.obj = dialog;
                handler.sendMessage(msg);
            }
        }, String.valueOf(book.getBookNetId()));
        ReaderTaskRunner.getInstance().addTask(queryUserBalanceTask);
    }

    /**
     * Starts a buy only when the balance is positive and covers chapterIndex, which the rent
     * dialogs set to the rent price when the balance is short. A chapterIndex of 0 or less means
     * no target, so any positive balance is enough. Example: chapterIndex 50 with balance 60 buys;
     * with balance 40 nothing happens.
     */
    public void tryAutoBuy() {
        int monthTickets = this.getUserBalance();
        if (monthTickets > 0 && (chapterIndex <= 0 || monthTickets >= chapterIndex)) {
            // Book id comes from the online tag first, then from the current mark. If neither
            // gives a non-empty id, no buy task starts and no progress is shown.
            String bookId = null;
            if (onlineReadManager != null) {
                bookId = onlineReadManager.getOnlineTag().getBookId();
            } else if (currentMark != null) {
                bookId = String.valueOf(currentMark.getBookId());
            }
            if (!TextUtils.isEmpty(bookId)) {
                BookBuyTask buyManager = new BookBuyTask(getApplicationContext(), bookId);
                buyManager.setListener(this);
                buyManager.start();
                showBuyProgress();
            }
        }
    }

    /**
     * Sends the rent request. Toasts and state changes go through handler so they run on the
     * handler's thread.
     */
    private void rentBook() {
        RentBookTask rentBookTask = new RentBookTask(new ConnectionCallback() {

            @Override
            public void onConnectionError(ReaderProtocolTask task, Exception e) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ReaderToast.makeText(ReaderPageActivity.this, "网络链接失败！",
                                Toast.LENGTH_SHORT).show();
                    }

                });
            }

            @Override
            public void onConnectionRecieveData(ReaderProtocolTask task,
                                                String str, long count) {

                try {
                    JSONObject json = new JSONObject(str);
                    MonitorLogger.log("RentBookTask", str);
                    // A reply without a "code" field counts as success. This local hides the
                    // errorCode field, which stays unchanged.
                    final int errorCode = json.optInt("code", 0);
                    final String errorMsg = json.optString("msg", "");

                    if (errorCode == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ReaderToast.makeText(ReaderPageActivity.this,
                                        "租书成功",
                                        Toast.LENGTH_SHORT).show();
                                addedToShelf = true;
                                reportOnlineBookStats();
                                saveReadingProgress();
                            }
                        });
                        // The delayed message is queued 150 ms after the success runnable, so the
                        // toast and shelf state are already applied when it arrives.
                        Message message = Message.obtain();
                        message.what = 1212;
                        message.obj = pageSwitcher.getBookCore().getPageListener().getPageInfo();
                        message.arg1 = 101;
                        handler.sendMessageDelayed(message, 150);
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                ReaderToast.makeText(ReaderPageActivity.this,
                                        errorMsg,
                                        Toast.LENGTH_SHORT).show();
                            }

                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, book.getBookNetId());
        ReaderTaskRunner.getInstance().addTask(rentBookTask);
    }

    private void loadVoteInfo() {
        voteInfo = book.getBookVoteInfo();
        // Only the first call queries. The book gets all-true vote info at once, so later calls
        // skip the query, and voting stays allowed until a reply says otherwise.
        if (voteInfo == null) {
            book.setBookVoteInfo(true, true, true);
            voteInfo = book.getBookVoteInfo();
            VoteTypeQueryTask voteTypeQueryTask = new VoteTypeQueryTask(
                    book.getBookNetId(), new ConnectionCallback() {

                @Override
                public void onConnectionRecieveData(ReaderProtocolTask task,
                                                    String data, long time) {
                    MonitorLogger.log("str", data);
                    try {
                        JSONObject json = new JSONObject(data);
                        int code = json.optInt("code");
                        // Only code 0 and code 8000 change the vote info. Any other code, a
                        // missing "results" or "TMR" object, or a network error keeps the all-true
                        // defaults.
                        if (code == 0) {
                            JSONObject result = json.getJSONObject("results");
                            JSONObject sub = result.getJSONObject("TMR");
                            boolean firstMonth = sub.optBoolean("first",
                                    false);
                            boolean secondMonth = sub.optBoolean(
                                    "second", false);
                            boolean thirdMonth = sub.optBoolean("third",
                                    false);
                            book.setBookVoteInfo(firstMonth, secondMonth,
                                    thirdMonth);
                            voteInfo = book.getBookVoteInfo();
                        } else if (code == 8000) {
                            book.setBookVoteInfo(false, false, false);
                            voteInfo = book.getBookVoteInfo();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnectionError(ReaderProtocolTask task,
                                              Exception e) {

                }

            });
            ReaderTaskRunner.getInstance().addTask(voteTypeQueryTask);
        }
    }

    /**
     * True only when there is an online tag and the chapter category is 2.
     */
    private boolean isRecommendedTag() {
        boolean recommended = false;
        if (onlineReadManager != null && onlineReadManager.getOnlineTag() != null) {
            OnlineTag tag = onlineReadManager.getOnlineTag();
            int category = -1;
            if (onlineChapterLoader != null) {
                category = onlineChapterLoader.getCategory();
            } else if (tag != null) {
                ChapterLoader loader = new ChapterLoader(
                        ReaderApplication.getApplicationImp(), tag.getNetBookId());
                if (loader != null) {
                    category = loader.getCategory();
                }
            }

            if (tag != null && category == 2) {
                recommended = true;
            }
        }
        return recommended;
    }

    @Override
    public void onContextReady(Context context) {
        super.onContextReady(context);
        // Type-specific settings are applied only after the base context setup has run.
        if (pageSwitcher.getBookCore().getInput().getBookType() == 1005) {
            applyBookTypeSettings();
        }
    }

    private AlertDialog getContinueReadDialog() {
        // Built once and reused for every later prompt.
        if (continueReadDialog == null) {
            continueReadDialog = (new AlertDialog.Builder(this))
                    .setIcon(com.qq.reader.lite.tgxcj.R.drawable.alert_dialog_icon)
                    .setTitle(com.qq.reader.lite.tgxcj.R.string.continue_read_dialog_title)
                    .setMessage(
                            com.qq.reader.lite.tgxcj.R.string.continue_read_dialog_tips)
                    .setPositiveButton(com.qq.reader.lite.tgxcj.R.string.continue_read_dialog_agree,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (!ReaderPageActivity.this.isFinishing()
                                            && continueReadDialog.isShowing()) {
                                        continueReadDialog.dismiss();
                                    }
                                    // Agreeing and cancelling both turn continue-read on.
                                    // Disagreeing only resumes the page and reschedules the
                                    // reminder.
                                    pageSwitcher.setContinueReadEnabled(true);
                                    pageSwitcher.applyContinueRead();
                                    pageSwitcher.resumePage();
                                }
                            })
                    .setNegativeButton(com.qq.reader.lite.tgxcj.R.string.continue_read_dialog_disagree,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (!ReaderPageActivity.this.isFinishing()
                                            && continueReadDialog.isShowing()) {
                                        continueReadDialog.dismiss();
                                    }
                                    pageSwitcher.resumePage();
                                    // 三十分钟后再次提示
                                    handler.removeMessages(1244);
                                    handler.sendEmptyMessageDelayed(1244, 30 * 60 * 1000);
                                    DebugLog.e("AUTO", "send msg");
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (!ReaderPageActivity.this.isFinishing()
                                    && continueReadDialog.isShowing()) {
                                continueReadDialog.dismiss();
                            }
                            pageSwitcher.setContinueReadEnabled(true);
                            pageSwitcher.applyContinueRead();
                            pageSwitcher.resumePage();
                        }
                    }).create();
        }

        return continueReadDialog;
    }

    private void onContinueReadChanged(boolean shown) {
    }

    /** Root of the reader UI: the flip container holding the page and the end page. */
    private View getLayoutHost() {
        return flipContainer;
    }

    /** Between onResume and onPause. */
    private boolean isActivityActive() {
        return active;
    }

    /** The pay page sells single chapters (pay type 1), not the whole book. */
    private boolean isChapterPay() {
        return payType == 1;
    }

    private void showPayTip(String tip) {
        showToast(tip);
    }

    /** After a recharge started from the buy dialog, the buy dialog comes back with the new balance. */
    private void refreshAfterCharge() {
        showReaderDialog(606);
    }

    /** After a recharge started from a buy or rent, the purchase is tried again. */
    private void retryBuyAfterRecharge() {
        tryAutoBuy();
    }

    /** Creates the end page at once when the posted setup has not run yet. */
    private void initEndPage() {
        if (endPager == null) {
            endPager = new ReaderEndPager(this);
            flipContainer.setRightView(endPager.getView());
            endPager.loadData();
        }
    }

    /** Opens a chapter picked while the chapter list was loading. */
    private void openChapter(int chapterId) {
        if (bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
        }
        if (onlineReadManager != null) {
            OnlineTag tag = onlineReadManager.getOnlineTag();
            tag.setCurChapter(chapterId);
            reloadOnlineChapter(tag, chapterId);
        }
    }

    /** Dark surroundings (light sensor): points at night mode in the settings menu. */
    private void showReadGuide() {
        ReaderToast.makeText(this, "光线较暗，可在菜单“设置”中开启夜间模式", Toast.LENGTH_LONG).show();
    }

    private void showMoreGuide() {
        ReaderToast.makeText(this, "点击菜单“更多”可查看书籍详情和更多功能", Toast.LENGTH_LONG).show();
    }

    private void showCatalogGuide() {
        ReaderToast.makeText(this, "点击菜单“目录”可查看全部章节", Toast.LENGTH_LONG).show();
    }

    /** On resume: a signed-in user whose login has lapsed gets it refreshed. */
    private void verifyMixToken() {
        if (!LoginHelper.isLoggedIn()) {
            return;
        }
        LoginUser user = LoginHelper.getLoginUser();
        if (user != null && !user.isLoginValid(getApplicationContext())) {
            user.refreshLogin(getApplicationContext(), false);
        }
    }

    /**
     * The saved point lay past the end of the file (dialogShown): dialog 400 asks about the
     * changed book after ms, and its OK sets the text again.
     */
    private void showChangedBookDialogLater(int ms) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialogShown && !isFinishing()) {
                    showReaderDialog(400);
                }
            }
        }, ms);
    }

    /** Refits the top page after a focus or full-screen change. */
    private void resetReadPage() {
        if (pageSwitcher != null && bookParser != null) {
            resizeTopPage();
        }
    }

    /** Book type 1005 reads with the typography settings applied again. */
    private void applyBookTypeSettings() {
        applyReadConfig();
    }
}
