package com.qq.reader.activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.charge.voucher.VoucherHelper;
import com.qq.reader.common.charge.voucher.model.VoucherData;
import com.qq.reader.common.db.handle.ChapterMarkDbHandle;
import com.qq.reader.common.db.handle.CloudBookDbHandle;
import com.qq.reader.common.db.handle.DownloadTaskDbHandle;
import com.qq.reader.common.db.handle.MonitorRecordDbHandle;
import com.qq.reader.common.drm.callback.DrmListener;
import com.qq.reader.common.imageloader.ImageLoader;
import com.qq.reader.common.imageloader.ImageOptionsFactory;
import com.qq.reader.common.login.LoginCallback;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.login.model.UserProfileParser;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.MonitorSender;
import com.qq.reader.common.monitor.ReaderLog;
import com.qq.reader.common.monitor.debug.DebugLog;
import com.qq.reader.common.monitor.record.BookMarkMonitorItem;
import com.qq.reader.common.monitor.record.BookMonitorKeys;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.protocol.ProfileNetTask;
import com.qq.reader.common.readertask.protocol.RentBookQueryTask;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.bookfollow.BookFollowHelper;
import com.qq.reader.cservice.buy.callback.BuyListener;
import com.qq.reader.cservice.cloud.CloudSyncManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.download.book.DownloadResult;
import com.qq.reader.cservice.download.book.DownloadTaskManager;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.framework.cloud.CloudBook;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.ChapterCacheManager;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.bookchapter.provider.BuyInfoProvider;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.module.readpage.PageListener;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.ChapterItem;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.DialogView;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.popup.menu.MenuListener;
import com.qq.reader.view.web.WebViewListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 看书界面
 */
public class ReaderPageActivity extends ReaderBaseActivity implements
        ServiceConnection, SensorEventListener, DrmListener,
        BuyListener, DownloadListener,
        ReaderPageSwither.PageSwitchListener,
        PageListener.PageStateListener,
        MenuListener, PopupWindowHost.ActionListener, WebViewListener,
        BrightnessPanel.SettingsListener {

    private DialogView bottomDialog;


    public ReaderPageSwither pageSwitcher;


    private final String bookLocalIdKey;

    public final int FLAG_A;
    public final int FLAG_B;
    public final int actionBuyChapter;
    public final int FLAG_C;
    public final int FLAG_D;
    @Deprecated
    public final int FLAG_LEGACY;
    private boolean flagB;
    private int bookType;
    private final int defaultOrder;

    private IBook book;

    private OnlineLoader onlineReadManager;

    private BuyInfoProvider chapterLoader;
    private ChapterLoader onlineChapterLoader;
    public boolean keepScreenOn;

    private ReadPageManager pageLoader;

    private DownloadTaskDbHandle dbHandler;

    private boolean buyAfterRecharge;
    private boolean buyingInProgress;

    private Mark currentMark;
    private int bookType2;
    // 阅读模式
    private int readMode;
    private Mark[] chapterMarks;

    private int activeEvent;
    private DownloadTaskManager downloadManager;
    private final int chapterLimit;
    private int chargeCount;
    private final VoucherData voucherManager;
    Sensor lightSensor;
    boolean chapterLoadFailed;


    /**
     * Runs on the timer thread. It marks only the first item with state 0, hands it to the UI
     * through mHandler, and schedules its dismissal 15 000 ms later. When the list is null or
     * empty, nothing is scheduled.
     */
    private class AdvFetchTask extends TimerTask {

        @Override
        public void run() {
            List<AdvItem> items = AdvManager.getInstance(getApplicationContext()).getAdvList("100101");
            AdvItem advItem = null;
            if (items != null && items.size() > 0) {
                advItem = items.get(0);
                if (advItem != null) {
                    advItem.setState(0);
                    AdvManager.getInstance(getApplicationContext()).updateAdv(advItem);

                    Message msg = mHandler.obtainMessage();
                    msg.obj = advItem;
                    msg.what = 1208;
                    mHandler.sendMessage(msg);
                    advTimer.schedule(new AdDismissTask(), 15 * 1000);
                }
            }
        }

    }

    /**
     * Sends an empty message, with no payload, to the handler.
     */
    private class AdDismissTask extends TimerTask {

        @Override
        public void run() {
            Message msg = mHandler.obtainMessage();
            msg.what = 1209;
            mHandler.sendMessage(msg);

        }

    }

    private class BooleanPair {
        boolean first;
        boolean second;
    }


    @Override
    public void onDownloadProgress(DownloadResult result) {
        // Download callbacks are relayed to mHandler with the result as obj, so the result is
        // handled on the handler's thread.
        mHandler.obtainMessage(1203, result).sendToTarget();
    }

    @Override
    public void onDownloadError(DownloadResult result) {
        mHandler.obtainMessage(1204, result).sendToTarget();
    }

    @Override
    public void onDownloadFinish(DownloadResult result) {
        mHandler.obtainMessage(1205, result).sendToTarget();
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
     * One-shot check. The first light reading received while flagB is set unregisters the listener
     * and clears lightSensor, so later readings cannot send the message again.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            if (flagB) {
                // 100 / 3.0f is about 33.33 lux. A darker first reading asks the handler to switch
                // modes, but only while night mode is off.
                if (event.values[0] < 100 / 3.0f) {
                    if (!AppConfig.ReaderSetting.nightModeOn && lightSensor != null) {
                        mHandler.sendEmptyMessage(1213);
                    }
                }
                SensorManager mSensorMgr = (SensorManager) this
                        .getSystemService(Context.SENSOR_SERVICE);
                mSensorMgr.unregisterListener(this, lightSensor);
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
    private synchronized void loadChapterMarksThen(Object obj) {
        if (readMode == 1) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(2001, obj), 500);
        } else if (readMode == 0) {
            chapterMarks = ChapterMarkDbHandle.getInstance().queryChapterMarks(book.getBookPath());
            if (chapterMarks != null) {
                ChapterCacheManager.getInstance().setChapterMarks(chapterMarks);
                if (book != null) {
                    book.setChapterMarks(chapterMarks);
                }
                pageLoader.setChapterMarks(chapterMarks);
                mHandler.obtainMessage(2001, obj).sendToTarget();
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
                                mHandler.obtainMessage(2001, obj).sendToTarget();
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
     * @param obj 参数数据
     */
    private void applyBookData(Object obj) {
        // Display errors are logged and dropped so a bad page does not propagate to the caller.
        try {
            pageLoader.showBookPage(pageSwitcher.getBookCore(), book, obj);
        } catch (Exception e) {
            DebugLog.e("ReaderPage", e.toString());
        }
    }

    /**
     * The save runs on ReaderTaskRunner, off the calling thread. It uses the book and core as they
     * are when the task runs, and errors are only logged.
     */
    private void saveBookDataAsync(final Object obj) {
        ReaderDBTask readerDBTask = new ReaderDBTask() {
            @Override
            public void run() {
                super.run();
                try {
                    pageLoader.saveBookPage(pageSwitcher.getBookCore(), book, obj);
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

    private long getPageOffset(int nextChapter, int offset) {
        return pageLoader.getPageOffset(pageSwitcher.getBookCore(), book,
                nextChapter, offset);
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
    public void onCloudBookLoaded(CloudBook books) {
        // Ignores results for any book other than the one open, and ignores results that arrive
        // with no book loaded.
        if (books == null || book == null || books.getBookId() != book.getBookNetId()) {
            return;
        }
        // Reads as readMode == 1 || (readMode == 0 && chapterMarks != null). Local books need
        // their marks before notes can be placed.
        if (readMode == 1
                || readMode == 0
                && chapterMarks != null) {
            if (books.getNotes() != null && books.getNotes().size() > 0) {
                int size = updateRemarkRecords(books.getNotes());
                // IBook.mRemarksList is a static list shared through IBook. It is cleared and
                // refilled in place rather than replaced.
                IBook.mRemarksList.clear();
                boolean isOnlineReading = readMode == 1;
                List<ChapterItem> filtedBookReviews = IBook.mRemarksList;
                for (ChapterItem bookReview : books.getNotes()) {
                    if (bookReview.getBookType() == this.bookType) {
                        // Online reading keeps only notes whose chapter index equals the current
                        // index. Local reading keeps every note of the matching book type.
                        if (isOnlineReading) {
                            long hashCode = book.getCurIndex();
                            if (bookReview.getChapterIndex() == hashCode) {
                                filtedBookReviews.add(bookReview);
                            }
                        } else {
                            filtedBookReviews.add(bookReview);
                        }
                    }
                }
                pageSwitcher.reloadPages();
                pageSwitcher.getTopPage().invalidate();
            } else {
                // With no notes the list is still cleared and the pages reloaded, so notes already
                // on screen disappear.
                IBook.mRemarksList.clear();
                pageSwitcher.reloadPages();
                pageSwitcher.getTopPage().invalidate();
            }
        }
    }

    public void onPageTurnIdle() {
    }

    @Override
    public void onChapterNotChargeable() {
        mHandler.obtainMessage(1212, pageSwitcher.getBookCore().getChapterController().getCurrentChapter())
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
                downloadManager.restartTask(theDownloadTask);
            }

        } else {
            PageListener bookCore = pageSwitcher.getBookCore().getChapterController();
            PageListener.ChapterState readPage = bookCore
                    .getCurrentChapter();

            boolean checkTerminalStatus = false;
            boolean isTrial = false;
            ReadOnline.ReadOnlineResult currentChapterData = readPage
                    .getOnlineResult();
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
        long BookId = Long.parseLong(onlineReadManager.getOnlineTag().getBookId());
        onlineReadManager.getOnlineTag().refreshState();

        // An end state of 1 shows the end page without following. Otherwise the book is followed
        // once, and only if it is not already followed.
        if (tag.getEndState() == 1) {
            showEndPageForBook(false, false);
        } else {

            if (!BookFollowHelper.isFollowed(BookId + "")) {
                BookFollowHelper.follow(BookId + "");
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
                ReaderApplication.getInstance());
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
                                            UserProfileParser.parse(LoginHelper.getUser(), jsonObject);
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (LoginHelper.getUser() == null) {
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
                                        // yet rented. It is posted to mHandler rather than shown
                                        // from the network callback.
                                        if (isRentBook && !isRend) {
                                            mHandler.post(new Runnable() {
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
            this.showPayPage(1001,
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
                                if (null != mHandler) {
                                    mHandler.post(new Runnable() {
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
                                if (null != mHandler) {
                                    mHandler.post(new Runnable() {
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
                // through mHandler and check the dialog before acting.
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
            VoucherData voucher = pageSwitcher
                    .getBookCore().getChapterController().getCurrentChapter()
                    .getOnlineResult().getVoucher();
            if (voucher != null) {
                voucherManager.copyFrom(voucher);
            }
            VoucherHelper.getInstance().showVoucherDialog(this, new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }

            }, voucherManager.vouchers);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onPageChanged() {
        PageListener bookCore = pageSwitcher.getBookCore().getChapterController();
        // 处理红包书
        if (bookCore.getCurrentChapter().getPageType() == 1008) {
            onContinueReadChanged(false);
        } else if (null != book && book.hasRedpacket()) {
            onContinueReadChanged(true);
        }
        switch (bookCore.getCurrentChapter().getPageType()) {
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
                StatisticsManager.getInstance().recordEvent("event_B86", null);
                if (bookCore.getCurrentChapter().isFromNetwork()) {
                    MonitorSender.report(84, 1);
                    EventLogger.onEvent("event_B85", null, getApplicationContext());
                    StatisticsManager.getInstance().recordEvent("event_B85", null);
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
                                        com.bumptech.glide.request.b.g() {
                                            @Override
                                            public void a(Object resource,
                                                          com.bumptech.glide.request.a.c transition) {
                                                if (resource instanceof com.bumptech.glide.load.resource.bitmap.j) {
                                                    com.bumptech.glide.load.resource.bitmap.j bitmapDrawable =
                                                            (com.bumptech.glide.load.resource.bitmap.j) resource;
                                                    // The cover bitmap is set only once per book. Later
                                                    // loads leave an existing bitmap untouched.
                                                    if (null != book && null == book.getHeadPageBitmap()) {
                                                        book.setHeadPageBitmap(bitmapDrawable.b());
                                                        if (pageSwitcher.getBookCore()
                                                                .getPageInfo().isReady()) {
                                                            mHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    pageSwitcher.reloadPages();
                                                                    pageSwitcher.getTopPage().invalidate();
                                                                }
                                                            });
                                                        }
                                                        pageSwitcher.reloadPages();
                                                        pageSwitcher.getTopPage().invalidate();
                                                    }
                                                }

                                            }
                                        }, ImageOptionsFactory.getInstance().getCoverOptions());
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
        showPayPage(1004, chapterIndex, "", -1, getString(com.qq.reader.lite.tgxcj.R.string.paypage_recommend), "", PageIndex.next, title, null);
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
        String nameString = BookMonitorKeys.getRecord(bookPath);
        if (nameString.length() == 0) {
            BookMarkMonitorItem monitorItem = MonitorRecordDbHandle.getInstance().queryRecord(bookPath);
            if (monitorItem != null) {
                BookMonitorKeys.saveRecord(new BookMarkMonitorItem(bookPath, monitorItem.getValue()));
            }
        }
    }

}
