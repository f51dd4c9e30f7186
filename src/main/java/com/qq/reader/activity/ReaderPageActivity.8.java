package com.qq.reader.activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.qq.reader.ActivityJumper;
import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.download.task.DownloadTaskManager;
import com.qq.reader.common.drm.callback.DrmListener;
import com.qq.reader.common.login.LoginCallback;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.Logger;
import com.qq.reader.common.monitor.MonitorSender;
import com.qq.reader.common.monitor.channel.NetChannelHelper;
import com.qq.reader.common.monitor.debug.DebugLog;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.common.web.js.JSDownLoad;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.callback.BuyListener;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.bookchapter.buyinfo.BuyInfoProvider;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.readpage.PageController;
import com.qq.reader.module.readpage.ReaderDialogFactory;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.fileparse.LocalBookParser;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.AlertDialog;
import com.qq.reader.view.ReaderMenu;
import com.qq.reader.view.SettingsPanel;
import com.qq.reader.view.TopBarPanel;
import com.qq.reader.view.popup.action.ActionPopupListener;
import com.qq.reader.view.web.WebViewListener;

import format.epub.common.cache.EpubCacheManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity
        implements ServiceConnection, SensorEventListener,
        DrmListener, BuyListener,
        DownloadListener, ReaderPageSwither.OnPageSwitchListener, PageController.PageListener,
        ActionPopupListener,
        ReaderMenu.MenuListener,
        WebViewListener, SettingsPanel.SettingsListener {
    private OnlineLoader onlineLoader;
    private Timer advTimer2;
    private int brightnessMode;
    private TopBarPanel menuView;
    private ChapterLoader onlineChapterLoader;
    private BuyInfoProvider chapterLoader;
    private volatile BookParser bookParser;
    private IBook book;
    private ImageView coverImage;
    private String addFrom;
    public final int readTypeLocal;
    public final int readTypeOnline;
    public boolean pendingRefresh;
    private int errorCode;
    public ReaderPageSwither pageSwitcher;
    /**
     * Set to true once the parser text has been set again in dialog 400.
     */
    private boolean chapterReady;
    private boolean dialogShown;
    private Mark currentMark;
    private boolean addedToShelf;
    private boolean keepScreenOn;
    private int readMode;
    /**
     * Set once a login has been started from downloadHardCoverBook, and blocks further login
     * starts from there.
     */
    private boolean cloudPending;
    /**
     * 进度跳转对话框中书籍id的key
     */
    public String bookIdFilter;
    /**
     * 进度跳转对话框中章节id的key
     */
    public String chargeKey;
    /**
     * 存储偏移码的key
     */
    public String countKey;
    /**
     * Set by the charge button of dialog 608 just before onPageTurnIdle is called.
     */
    boolean chargeRequested;

    /**
     * Runs on a timer thread, so it only posts message 1209 to the handler and leaves the views to
     * the UI thread.
     */
    private class AdDismissTask extends TimerTask {

        @Override
        public void run() {// 发广告隐藏消息
            Message msg = handler.obtainMessage();
            msg.what = 1209;
            handler.sendMessage(msg);
        }

    }

    /**
     * Runs on the timer thread. It takes only the first ad of list "100101", marks it with state
     * 0, saves it, and posts message 1208 to the handler. When the list is null or empty, nothing
     * is posted and no dismiss is scheduled.
     */
    private class AdvFetchTask extends TimerTask {

        @Override
        public void run() {// 发送广告显示消息
            AdvItem item;
            List<AdvItem> list = AdvManager
                    .getInstance(ReaderPageActivity.this
                            .getApplicationContext()).getAdvList(
                            "100101");
            if (list != null && list.size() > 0) {
                item = list.get(0);
            } else {
                item = null;
            }
            if (item != null) {
                item.setState(0);
                AdvManager.getInstance(ReaderPageActivity.this
                        .getApplicationContext()).update(item);
                Message msg = handler.obtainMessage();
                msg.obj = item;
                msg.what = 1208;
                handler.sendMessage(msg);

                // 15秒后自动隐藏广告
                advTimer2
                        .schedule(new AdDismissTask(), 15000L);
            }
        }
    }

    private class BooleanPair {
        boolean first;
        boolean second;
    }

    /**
     * Returns true whenever the request is handled or still pending: a login was started, buy info
     * is loading, or a download was queued. It returns false only when the buy-info state is
     * neither -2 nor 1.
     */
    public boolean downloadHardCoverBook(final Mark mark) {
        DebugLog.error("ReaderPage", "downLoadHardCoverBook->");
        if (TextUtils.isEmpty(mark.getDownloadUrl())) {
            if (!LoginHelper.isLoggedIn()) {
                // While cloudPending is set, later calls return true without starting a second
                // login. A login result of 1 retries this method with the same mark.
                if (!cloudPending) {
                    loginCallback = new LoginCallback() {
                        @Override
                        public void onLoginResult(int result) {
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
                        showBuyInfoLoading();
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
            task.setNetChannel(NetChannelHelper
                    .getChannel(String.valueOf(bid)));
            JSDownLoad
                    .downLoadBook(
                            task,
                            (BookDownloadManager) DownloadTaskManager
                                    .getManager(1001), this, true);
            // Requires book to be non-null. The current book's path is stored against bid after
            // the download task is handed off.
            BookmarkDbHelper.getInstance().updateBookPath(bid,
                    book.getBookPath());
        }
        return true;
    }

    public void refreshOnlineTag(final OnlineTag tag) {
        // Posted to the UI thread, so this can be called from any thread, including dialog
        // callbacks and loaders.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (onlineLoader != null) {
                    tag.setCurChapterIndex(tag.getCurChapterIndex());
                    // Force refresh is set on the loader's own tag, not on the tag passed in. The
                    // reload then uses the passed tag at its current chapter index.
                    onlineLoader.getOnlineTag().setForceRefresh(true);
                    reloadOnlineChapter(tag, tag.getCurChapterIndex());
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
                                        && onlineLoader != null) {
                                    Intent myintent = new Intent();
                                    myintent.setClass(ReaderPageActivity.this,
                                            WebBrowserForContents.class);
                                    myintent.putExtra(
                                            "com.qq.reader.WebContent",
                                            com.qq.reader.appconfig.ServerUrl.getBookContentsUrl(
                                                    ReaderPageActivity.this,
                                                    Long.parseLong(onlineLoader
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
                                addToBookShelf();
                                EventLogger.onEvent("event_C15", null,
                                        getApplicationContext());
                                // The origin event is sent only when addFrom is non-empty.
                                if (!TextUtils.isEmpty(addFrom)) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("origin", addFrom);
                                    EventLogger.onEvent("event_A156", map,
                                            getApplicationContext());
                                }
                                // Id 305 continues through onShelfDialogDone on both buttons, and
                                // id 304 finishes the page on both.
                                if (id == 305) {
                                    onShelfDialogDone();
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
                                StatisticsManager.getInstance().reportEvent("event_C16", null);
                                if (id == 305) {
                                    onShelfDialogDone();
                                } else {
                                    finish();
                                }
                            }
                        });
                // This event is logged when the dialog is built, before either button is pressed.
                EventLogger.onEvent("event_C6", null, ReaderApplication.getInstance());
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
                // The bundle keys come from the bookIdFilter, chargeKey and countKey fields, so
                // the caller must fill args with the same keys. Missing entries read as 0.
                long bookId = args.getLong(this.bookIdFilter);
                final int chapterId = args.getInt(this.chargeKey);
                final int offCount = args.getInt(this.countKey);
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
                                    if (onlineLoader == null) {// 没有加载，则自行解析
                                        onlineTag = BookDbHandler.getInstance()
                                                .getOnlineTag(String
                                                        .valueOf(bookId));
                                    } else {
                                        onlineTag = onlineLoader.getOnlineTag()
                                                .copy();
                                    }
                                    // If the database has no tag for the book, no jump happens,
                                    // but the log line below is still written.
                                    if (onlineTag != null) {
                                        onlineTag.setChapterId(chapterId);
                                        onlineTag.setOffset((long) offCount);
                                        onlineTag.setAutoLocate(false);
                                        refreshOnlineTag(onlineTag);
                                    }
                                    DebugLog.debug("TPush",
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
                                    DebugLog.debug("TPush",
                                            "TYPE_LOCAL  chapter id = "
                                                    + chapterId
                                                    + " /  offset = "
                                                    + offCount);
                                    ChapterPoint point = new ChapterPoint();
                                    point.setPosition(pageOffset);
                                    // The page-turn command is set before the jump only when a
                                    // book is loaded. The jump itself runs either way.
                                    if (book != null) {
                                        book.mTurePageCmd = 102;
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
                                    Logger.error("DIALOG_BOOK_CHANGE",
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
}
