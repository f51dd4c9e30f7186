package com.qq.reader.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.drm.listener.DrmListener;
import com.qq.reader.common.login.LoginCallback;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.MonitorManager;
import com.qq.reader.common.monitor.MonitorSender;
import com.qq.reader.common.monitor.debug.DebugLog;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.listener.BuyListener;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.readpage.PageEventListener;
import com.qq.reader.module.readpage.PageFooter;
import com.qq.reader.module.readpage.PageViewFactory;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.fileparse.LocalBookParser;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.BookmarkView;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.FlipLayout;
import com.qq.reader.view.MainMenu;
import com.qq.reader.view.PageAdvertismentView;
import com.qq.reader.view.PageHeader;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.popup.listener.ActionPopupListener;
import com.qq.reader.view.web.WebViewListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity implements
        ServiceConnection, SensorEventListener, DrmListener, BuyListener,
        DownloadListener, ReaderPageSwither.TurnPageListener, ReadPageManager.PageListener,
        ActionPopupListener, MainMenu.MenuListener, WebViewListener, BrightnessPanel.SettingsListener {

    private OnlineLoader onlineReadManager;
    private PageFooter pageFooter;
    private volatile BookParser bookParser;
    private IBook book;
    private PageHeader pageHeader;
    private ReaderEndPager endPager;
    private FlipContainerLayout flipContainer;
    private BrightnessPanel menuPanel;
    private BookmarkView bookmarkView;
    private int bookmarkViewWidth;
    private boolean activeTextShown;
    private ImageView coverImage;
    private Mark currentMark;

    /**
     * Set by the load paths. It is false after any error code is recorded.
     */
    private boolean bookLoaded;

    /**
     * Once true, loadBook ignores calls that are not chapter reloads.
     */
    private boolean chapterReady;

    private int readMode;
    private int bookType;
    private int errorCode;
    private int lastOffset;
    private boolean autoTurn;
    private long lastPageTime;

    private final String bookLocalIdKey;
    private String addFrom;
    public final int actionBuyChapter;

    public final int actionFlag;
    @Deprecated
	public final int actionLegacyBuy;
    private int actionToAuth;

    public ReaderPageSwither pageSwitcher;

    public boolean keepScreenOn;

    private int activeEvent;

    /**
     * This runs on the timer thread, so the view work is passed to mHandler as message 1208.
     */
    private class AdvShowTask extends TimerTask {
        @Override
        public void run() {
            List<AdvItem> list = AdvManager.getInstance(getApplicationContext()).getAdvList("100101");
            if (list != null && list.size() > 0) {
                AdvItem adv = list.get(0);
                if (adv != null) {
                    // The item's state is set to 0 and saved before the show message goes out.
                    adv.setState(0);
                    AdvManager.getInstance(getApplicationContext()).updateAdv(adv);
                    Message msg = mHandler.obtainMessage();
                    msg.obj = adv;
                    msg.what = 1208;
                    mHandler.sendMessage(msg);
                    // The hide task is scheduled 15000 ms after the show message, and only when an
                    // ad item was found.
                    advTimer.schedule(new AdvHideTask(), 15000L);
                }
            }
        }
    }

    private class AdvHideTask extends TimerTask {
        @Override
        public void run() {
            Message msg = mHandler.obtainMessage();
            msg.what = 1209;
            mHandler.sendMessage(msg);
        }
    }

    private class PageFlags {

        boolean enabledFlag;
        boolean hasNextFile;
    }


    public void initReaderView() {
        ReaderUtils.readConfig = ((AppConfig.AppConfigHolder)null).getReadConfig(this.getApplicationContext());
        flipContainer = new FlipContainerLayout(this);
        final View readerView = getLayoutInflater().inflate(
                R.layout.readerpage, null);
        // Example: in landscape with a 1920-pixel width and a 126-pixel bar, the right page gets
        // 2046.
        int wi = getResources().getDisplayMetrics().widthPixels;
        // 横屏全屏且未显示导航栏时，右侧页面宽度加上导航栏高度
        if (getResources().getConfiguration().orientation==2&&((AppConfig.AppConfigHolder)null).isFullScreen(getApplicationContext())&&!((AppConfig.AppConfigHolder)null).isNavigationBarShown(getApplicationContext())) {
            wi += ReaderUtils.getNavigationBarHeight(this);
        }
        flipContainer.setIsSideFlip(false);
        flipContainer.setRightViewFilpEnable(true);
        flipContainer.setRightSize(wi);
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
        pageSwitcher.setViewMode(((AppConfig.AppConfigHolder)null).getViewMode(this.getApplicationContext()));

        pageSwitcher.setTurnPageListener(this);
        pageHeader = (PageHeader) findViewById(R.id.page_header);

        pageFooter = (PageFooter) findViewById(R.id.pagefooter);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The footer is sized from the default display's full metrics.
        pageFooter.init(getApplicationContext(), dm.widthPixels, dm.heightPixels,
                pageSwitcher.getBookCore(), pageHeader, mHandler);

        pageSwitcher.setPageChangeListener(this.pageFooter);
        pageSwitcher.getmPageContext().addEventListener(new PageEventListener() {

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
                        // The guide image is shown at most once per activity. The flag is set only
                        // after the view is added, so a failure here leaves it unset, and the
                        // failure is swallowed below.
                        if (activeTextShown) {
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
                        addContentView(coverImage, lp);
                        // The alpha pulses from 0.1 to 1.0 every 500 ms, reversing indefinitely
                        // until the animation is cleared.
                        AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
                        aa.setDuration(500);
                        aa.setRepeatCount(Animation.INFINITE);
                        aa.setRepeatMode(Animation.REVERSE);
                        coverImage.setAnimation(aa);
                        aa.start();
                        activeTextShown = true;
                        ((AppConfig.AppConfigHolder)null).setFingerGuideShown(ReaderPageActivity.this.getApplicationContext());
                    } catch (Throwable e) {
                    }
                }else if(eventId==1002){
                    DebugLog.d("reader", " EVENT_PAGE_PAINT_CONTEXT_ONCLICK ");
                    handleAuthorClick(bundle);
                }
                return false;
            }

        });
        adView = (PageAdvertismentView)findViewById(R.id.push_msg);
        adView.bindActivity(this);

        if (CommonConfig.showFingerGuide) {
            coverImage = new ImageView(this);
            coverImage.setImageResource(R.drawable.finger);
        }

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
                                bundle.getString("AUTHORPAGE_KEY_AUTHORID"),
                                bundle.getString("AUTHORPAGE_KEY_AUTHOR_NAME"),
                                bundle.getString("AUTHORPAGE_KEY_AVATAR_URL"));
                // A dispatch failure is printed, and the click event is still logged.
                try {
                    com.qq.reader.qurl.QurlDispatcher.dispatch(this, url, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("origin", "5");
                EventLogger.onEvent("event_D139",
                        map,ReaderApplication.getInstance());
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
        StatisticsManager.getInstance().commit("event_readbook", null);
        Bundle b = intent.getExtras();
        if (b != null) {
            try {
                if (b.containsKey(Intent.EXTRA_STREAM)) {
                    uri = (Uri) b.get(Intent.EXTRA_STREAM);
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
            String path = uri.getPath();
            // Media-store content URIs carry no usable path, so the path is resolved through
            // ReaderUtils.
            if (uri.toString().startsWith("content://media")) {
                path = ReaderUtils.getPathFromUri(uri);
            }
            // Strips the five-character prefix. For example, "/root/sdcard/a.txt" becomes
            // "/sdcard/a.txt".
            if (path.startsWith("/root")) {
                path = path.substring(5, path.length());
            }
            int i2 = intent.getIntExtra("fileencrypt", 2);
            String str3 = intent.getStringExtra("fileid");
            if (path != null && !path.equals("")) {
                // The title is the text after the last slash. For example, "/sdcard/books/a.txt"
                // gives "a.txt".
                String title = path.substring(path.lastIndexOf("/") + 1, path
                        .length());
                openBookFile(path, title, "", -1, i2, str3);
            }
            // lastOffset records where the book came from: 2 for an external file, 0 for a local
            // bundle and 1 for online.
            lastOffset = 2;
        } else {
            // An intent with no extras cannot name a book, so loading stops with error 1009.
            if (b == null) {
                errorCode = 1009;
                bookLoaded = false;
                return;
            }
            if (!b.getBoolean("com.qq.reader.fromonline")) {
                openFileFromBundle(b);
                lastOffset = 0;
            } else {
                lastOffset = 1;
                addFrom = b.getString("com.qq.reader.fromonline_addfrom");
                String path = b.getString("filepath");
                Parcelable p = b.getParcelable("com.qq.reader.OnlineTag");
                boolean flag = b.getBoolean("com.qq.reader.OnlineTag.web.chapter");
                // With no tag in the extras, the stored tag is looked up by the file path. A
                // missing or wrong-typed result gives error 1008.
                if (p == null) {
                    p = BookDbHandler.getInstance().getOnlineTag(path);
                }
                if (p == null || !(p instanceof OnlineTag)) {
                    errorCode = 1008;
                    bookLoaded = false;
                } else {
                    bookType = 1;
                    OnlineTag onlineTag = (OnlineTag) p;
                    setCurrentBookId(onlineTag.getBookId());
                    openOnlineBook(onlineTag, flag);
                    if (bookLoaded) {
                        // A page state of 1008 moves to the head page, unless the caller put an
                        // "inheadpage" extra.
                        if (pageSwitcher.getBookCore().getPageState()
                                .getState() == 1008
                                && b.getString("com.qq.reader.inheadpage") == null) {
                        	pageSwitcher.getBookCore().gotoHeadPage();
                        }
                        pageSwitcher.getTopPage().bindBook(this.book,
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
        StatisticsManager.getInstance().commit("event_readBookonline",
                args);
        final OnlineTag tag = onlineTag;
        int offlineBookType = pageSwitcher.getBookCore().getReadType();
        // Read type 2 hides the page header.
        if (offlineBookType == 2) {
            this.pageHeader.setVisibility(View.GONE);
        }

        // The same lazily created receiver instance is registered for both chapter actions. The
        // error receiver is registered separately.
        BroadcastReceiver downloadReceiver = getChapterReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadReceiver,
                new IntentFilter("com.qq.reader.chapter.updatecount"));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                downloadReceiver,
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
        if (onlineTag.getCurChapterId() == 0) {
            EventLogger.onMonitorEvent("event_online_chapterid_check", false, 0, 0, null, ReaderApplication.getInstance()
                    .getApplicationContext());
            onlineTag.setCurChapterId(1);
        }

        onlineReadManager = getOnlineLoader(dbTag);
        onlineReadManager.setOnlineTag(dbTag);
        openBook(dbTag);
        MonitorSender.send(dbTag.getBookId(), dbTag.getCurChapterId());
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
                pageFooter.setmFootInfo(getChapterTitle(dbTag.getCurChapterId()));
                updateBookInfo((Object) onlineReadManager.getOnlineTag());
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
            if (dbTag.getJumpChapterId() > book.getFileCount()
                    && dbTag.getBookStatus() == 1) {
                showPayPrompt(null, dbTag.getJumpChapterId(), PageIndex.current,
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
                        null, ReaderApplication.getInstance());
                Message msg = Message.obtain();
                msg.what = 1229;
                msg.obj = bookActivateId;
                mHandler.sendMessageDelayed(msg, 500);

                return;
            }
        }
        mHandler.sendEmptyMessageDelayed(1221, 500);
        mHandler.sendEmptyMessageDelayed(1222, 500);

    }

    private BroadcastReceiver downloadReceiver;

    /**
     * 获取章节广播
     */
    public BroadcastReceiver getChapterReceiver() {
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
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
                                Bundle b = intent.getExtras();
                                List<ReadOnline.ReadOnlineFile> readOnlineFiles = (List) b
                                        .getSerializable("chapter_file_list");
                                for (ReadOnline.ReadOnlineFile onlineFile : readOnlineFiles) {
                                    book.getMulitFile()
                                            .findNewFile(
                                                    onlineFile.getChapterId());
                                }
                            }
                        }
                    }
                }
            };
        }
        return downloadReceiver;
    }

    private BroadcastReceiver receiver;

    private BroadcastReceiver getErrorReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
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
                            // jump are then posted back to mHandler, landing at offset 0 of the
                            // new chapter.
                            ReaderShortTask task = new ReaderShortTask() {
                                public void run() {
                                    book
                                            .initFileList(
                                                    onlineReadManager
                                                            .getOnlineTag(),
                                                    true);
                                    mHandler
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
        return receiver;
    }

    private PageAdvertismentView adView;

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
        onlineReadManager.getOnlineTag().setForceReload(true);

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
                tempTag.setCurChapterId(onlineTag.getJumpChapterId());
                // 阅读位置只在首次加载时使用，之后从0开始

                if (!onlineTag.isPositionUsed()) {
                    tempTag.setReadPosition(onlineTag.getReadPosition());
                } else {
                    tempTag.setReadPosition(0);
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
                        onlineTag.setCurChapterId(tempTag.getCurChapterId());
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
                            onlineReadManager.getOnlineTag().setCurChapterId(
                                    tempTag.getCurChapterId());
                            onlineReadManager.getOnlineTag().setParagraphOffset(
                                    tempTag.getParagraphOffset());
                            pageSwitcher.clearPages();
                        }

                        pageFooter.setmFootInfo(getChapterTitle(onlineTag
                                .getCurChapterId()));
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
                        MonitorManager.report("readOnlineBook",
                                "UnsupportedEncodingException", e);
                    }

                }
            }
            else {
                // With no usable file, the page that waits for the fetch follows the reference:
                // -11 uses previous, -10 uses next, and anything else uses current.
                PageIndex acvivePagerIndex = PageIndex.current;

                if (reference == -11) {
                    acvivePagerIndex = PageIndex.previous;
                } else if (reference == -10) {
                    acvivePagerIndex = PageIndex.next;
                }
                // A jump past the known file count, while the book status is 1, shows the end page
                // instead of fetching.
                if (onlineTag.getJumpChapterId() > book.getFileCount()
                        && onlineTag.getBookStatus() == 1) {
                    showEndPageForBook(false, true);
                } else {
                    showOnlinePage(onlineTag, acvivePagerIndex);
                }
                ret = 2;
            }
        }

        return ret;
    }

    private void showOnlinePage(OnlineTag onlineTag, PageIndex acvivePagerIndex) {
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

        // The pay prompt for the jump chapter is issued with code 1000 before the load begins.
        showPayPrompt(null, onlineTag.getJumpChapterId(), acvivePagerIndex, 1000);

        chapterReady = true;
        onlineReadManager.startLoad();
    }

}
