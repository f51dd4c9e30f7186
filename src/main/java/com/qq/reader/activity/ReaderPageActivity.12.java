package com.qq.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.qq.reader.common.charge.voucher.VoucherHelper;
import com.qq.reader.common.charge.voucher.entity.BalanceInfo;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.drm.DrmHelper;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.common.readertask.protocol.QueryBookIntroTask;
import com.qq.reader.common.readertask.protocol.QueryUserBalanceTask;
import com.qq.reader.common.utils.NetworkUtils;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.callback.BuyListener;
import com.qq.reader.cservice.buy.callback.BuyResult;
import com.qq.reader.cservice.download.book.BookDownloader;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.framework.mark.MarkHelper;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.bookchapter.local.BuyInfoProvider;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.readpage.PageFooter;
import com.qq.reader.module.readpage.PageListener;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.AlertDialog;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.DialogView;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.popup.ActionPopup;
import com.qq.reader.view.web.WebViewListener;
import format.epub.common.cache.EpubCache;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import org.json.JSONObject;

public class ReaderPageActivity extends ReaderBaseActivity implements ServiceConnection, SensorEventListener, DrmHelper.DrmListener, BuyListener, DownloadListener, ReaderPageSwither.PageSwitchListener, PageListener.PageCallback, ActionPopup.ActionPopupListener, PopupWindowHost.MenuListener, WebViewListener, BrightnessPanel.SettingsListener
{
    public final int actionBuyChapter;
    public final int flagShiftOne;
    public final int flagShiftTwo;
    public final int flagShiftFour;

    private final int dialogBookBuyTaskRunning;
    private final int dialogChapterBuyTaskRunning;

    private boolean autoTurn;

    // facade of UI/book model
    public ReaderPageSwither pageSwitcher;
    public boolean keepScreenOn;
    private IBook book;
    private ReadPageManager pageLoader;
    private ReaderEndPager endPager;

    private OnlineLoader onlineReadManager;
    private ChapterLoader onlineChapterLoader;

    private PageFooter pageFooter;
    private BookDownloader downloadManager;
    private BuyInfoProvider chapterLoader;
    private ProgressDialog progressDialog;
    private DialogView promptView;
    private BroadcastReceiver receiver;

    private final BalanceInfo voucherManager;
    private Mark currentMark;

    private ImageView coverImage;

    private FlipContainerLayout flipContainer;
    private boolean activeTextShown;

    private int errorCode;

    private int readMode;

    /**
     * Picks the footer text for the current page. The load states listed below clear the footer;
     * 999 stands in when the book core has no page listener yet, so it falls through to the text
     * branches.
     */
    private void updateFootInfo() {
        PageListener tempCore = pageSwitcher.getBookCore().getPageListener();
               
        int status = 999;
        if (tempCore != null) {
            status = tempCore.getPageBuilder().getLoadState();
        }
        if (status == 1000 || status == 1008 || status == 1001 || status == 1005 || status == 1003 || status == 1004) {
            pageFooter.setmFootInfo("");
            return;
        }   

        // 在线阅读
        if (book != null && book.getReadType() == 1) {

            //当前章节
            int curChapterId = onlineReadManager.getOnlineTag().getCurChapterId();
            pageFooter.setmFootInfo(getChapterTitle(curChapterId));

        // 本地阅读
        } else if (book != null && this.book.getReadType() == 0) {

            // Local books fall back to the file name when the short name is missing or blank. A
            // null result still shows as an empty footer.
            String bookName = this.book.getBookShortName();
            if (bookName == null || bookName.trim().length() == 0) {
                String path = this.book.getBookPath();
                bookName = ReaderUtils.getFileName(path);
            }
            String chapter = bookName == null ? "" : bookName;
            pageFooter.setmFootInfo(chapter);
        }
    }
    
    private class PageFlags {
        boolean enabledFlag;
        boolean hasNextFile;
    }
    
    /**
     * Runs on the timer thread, so the ad is handed to the main-thread handler as message 1208
     * instead of being shown here. Only the first ad in the list is used.
     */
    private class AdvFetchTask extends TimerTask {
        @Override
        public void run() {
            List<AdvItem> mReaderAdList = AdvManager.getInstance(getApplicationContext()).getAdvList("100101");
            if (mReaderAdList != null && mReaderAdList.size() > 0) {
                AdvItem successBitmapAdv = mReaderAdList.get(0);
                if (successBitmapAdv != null) {
                    // The ad is marked with status 0 and saved before it is shown.
                    successBitmapAdv.setStatus(0);
                    AdvManager.getInstance(getApplicationContext()).updateAdv(successBitmapAdv);
                    
                    Message m = handler.obtainMessage();
                    m.obj = successBitmapAdv;
                    m.what = 1208;
                    handler.sendMessage(m);//调用主线程的handler显示
                    // Schedules AdDismissTask 15 seconds after the ad is posted, which sends
                    // message 1209.
                    advTimer2.schedule(new AdDismissTask(), 15000L);

                }
            }
        }
    }

    private class AdDismissTask extends TimerTask {
        @Override
        public void run() {
            Message m = handler.obtainMessage();
            m.what = 1209;
            handler.sendMessage(m);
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
                public void onConnectionRecieveData(ReaderProtocolTask task, String data, long tag) {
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
                    
                            bookTag.setBookName(title).setAuthor(author).setDownloadUrl(downUrl).setCurChapterId(chapterId)
                                    .setCurChapterOffset((long) chapterOffset).setChapterName("")
                                    .setLastUpdateChapterId(lastUpdateChapterId)
                                    .setBookType(ReaderUtils.getBookType(Long.parseLong(filePath)))
                                    .setFileFormat(format).setDrm(drmCode).setFinished(isFinished);

                            // The tag is saved to the database and written back into the intent,
                            // so later reads of this intent find the tag and the web-chapter flag.
                            bookTag.setUpdated(false);

                            BookDbHandler.getInstance().saveTag(bookTag);
                        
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
            ReaderShortTask tasks = new ReaderShortTask() {
                @Override
                public void run() {
                    final String filePath = BookTypeUtils.getLocalPath(currentMark.getId());
                    // 文件存在时，删除书籍及其附属文件.
                    if (new File(filePath).exists()) {

                        BookmarkDbHelper.getInstance().deleteByPath(filePath, false);
                        EpubCache.remove(filePath);
                        ReaderUtils.deleteFile(new File(filePath));
                        ReaderUtils.deleteFile(new File(DrmHelper.getDrmFilePath(filePath)));
                        ReaderUtils.deleteFile(new File(DrmHelper.getDrmKeyPath(filePath)));

                    }
                }
            };
            ReaderTaskRunner.getInstance().addTask(tasks);
        }

    }

    /**
     * chapterIndex holds the amount to pay when the balance is short. chargeRequested is set when
     * the user picks recharge, just before onPageTurnIdle.
     */
    int chapterIndex;
    boolean chargeRequested;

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
                    dialog.close();
                    tryAutoBuy();
                }

            });
            dialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    dialog.close();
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
                    dialog.close();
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
            public void onBalanceLoaded(BalanceInfo info) {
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
        Button comfirm = dialog.findButton(DialogInterface.BUTTON_POSITIVE);
        Button cancel = dialog.findButton(DialogInterface.BUTTON_NEGATIVE);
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
                    dialog.close();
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
                    dialog.close();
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
                    dialog.close();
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

}
