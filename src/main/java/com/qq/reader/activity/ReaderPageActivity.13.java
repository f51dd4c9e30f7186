package com.qq.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.reader.ReaderApplication;
import com.qq.reader.common.charge.voucher.VoucherHelper;
import com.qq.reader.common.charge.voucher.model.VoucherInfo;
import com.qq.reader.common.drm.core.DrmListener;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.Logger;
import com.qq.reader.common.monitor.debug.DebugLog;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.protocol.QueryUserBalanceTask;
import com.qq.reader.common.readertask.protocol.RentBookTask;
import com.qq.reader.common.readertask.protocol.VoteTypeQueryTask;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.book.BookBuyTask;
import com.qq.reader.cservice.buy.book.BuyListener;
import com.qq.reader.cservice.download.book.BookDownloader;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReadPageNotifier;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.AlertDialog;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.ReaderToast;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.popup.action.ActionPopupListener;
import com.qq.reader.view.web.JsBridge;
import com.qq.reader.view.web.WebViewListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读页
 */
public class ReaderPageActivity extends ReaderBaseActivity implements
        ServiceConnection,
        SensorEventListener,

        DrmListener, BuyListener, DownloadListener,

        ReaderPageSwither.PageSwitchListener, ReadPageNotifier.PageListener, ActionPopupListener,

        PopupWindowHost.MenuListener,

        WebViewListener,

        BrightnessPanel.SettingsListener {

    private OnlineLoader onlineReadManager;

    private ChapterLoader onlineChapterLoader;

    private int cachedsize;
    private ReadPageManager pageLoader;
    public ReaderPageSwither pageSwitcher;

    private Timer advTimer2; // 广告倒数计时器

    private boolean flagB = false;

    private boolean continueReadShown = false;

    public final int FLAG_A;
    public final int FLAG_B;
    public final int actionBuyChapter;
    public final int FLAG_D;
    private int errorCode;
    private boolean addedToShelf;

    int chapterIndex;
    boolean buyAfterRecharge;

    private FlipContainerLayout flipContainer;
    private BookDownloader downloadManager;
    public boolean keepScreenOn;
    private IBook book;
    private IBook.VoteInfo bookInfo;
    private Mark currentMark;
    private AlertDialog alertDialog;

    private JsBridge jsBridge;

    private final VoucherInfo voucherManager;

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
                VoucherHelper.bindVoucherView(ReaderPageActivity.this, tv, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                }, voucherManager.balanceInfo);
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
            VoucherHelper.bindVoucherView(ReaderPageActivity.this, tv, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            }, voucherManager.balanceInfo);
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
        QueryUserBalanceTask queryUserBalanceTask = new QueryUserBalanceTask(new QueryUserBalanceTask.Callback() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess(VoucherInfo info) {
                voucherManager.update(info);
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
                    Logger.log("RentBookTask", str);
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
                        message.obj = pageSwitcher.getBookCore().getInput().getBook();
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


    private class AdvFetchTask extends TimerTask {

        @Override
        public void run() {
            List<AdvItem> items = AdvManager.getInstance(getApplicationContext()).getAdvList("100101");
            // Only the first ad of the list is used. An empty or null list shows nothing and
            // schedules no dismissal.
            if (items != null && items.size() > 0) {
                AdvItem ad = items.get(0);
                if (ad != null) {
                    // The state is saved through AdvManager before the show message is sent.
                    ad.setState(0);
                    AdvManager.getInstance(getApplicationContext()).updateAdv(ad);
                    Message msg = handler.obtainMessage();
                    msg.obj = ad;
                    msg.what = 1208;
                    handler.sendMessage(msg);
                    // 15秒后关闭广告
                    advTimer2.schedule(new AdDismissTask(),
                            15000L);
                }

            }
        }

    }

    private void loadVoteInfo() {
        bookInfo = book.getBookVoteInfo();
        // Only the first call queries. The book gets all-true vote info at once, so later calls
        // skip the query, and voting stays allowed until a reply says otherwise.
        if (bookInfo == null) {
            book.setBookVoteInfo(true, true, true);
            bookInfo = book.getBookVoteInfo();
            VoteTypeQueryTask voteTypeQueryTask = new VoteTypeQueryTask(
                    book.getBookNetId(), new ConnectionCallback() {

                @Override
                public void onConnectionRecieveData(ReaderProtocolTask task,
                                                    String str, long count) {
                    Logger.log("str", str);
                    try {
                        JSONObject json = new JSONObject(str);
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
                            bookInfo = book.getBookVoteInfo();
                        } else if (code == 8000) {
                            book.setBookVoteInfo(false, false, false);
                            bookInfo = book.getBookVoteInfo();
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
        boolean flag = false;
        if (onlineReadManager != null && onlineReadManager.getOnlineTag() != null) {
            OnlineTag tag = onlineReadManager.getOnlineTag();
            int category = -1;
            if (onlineChapterLoader != null) {
                category = onlineChapterLoader.getCategory();
            } else if (tag != null) {
                ChapterLoader loader = new ChapterLoader(
                        ReaderApplication.getApplicationImp(), tag.getBookKey());
                if (loader != null) {
                    category = loader.getCategory();
                }
            }

            if (tag != null && category == 2) {
                flag = true;
            }
        }
        return flag;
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
        if (alertDialog == null) {
            alertDialog = (new AlertDialog.Builder(this))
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
                                            && !alertDialog.isShowing()) {
                                        alertDialog.dismiss();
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
                                            && !alertDialog.isShowing()) {
                                        alertDialog.dismiss();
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
                                    && !alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            pageSwitcher.setContinueReadEnabled(true);
                            pageSwitcher.applyContinueRead();
                            pageSwitcher.resumePage();
                        }
                    }).create();
        }

        return alertDialog;
    }

    /**
     * Also runs on a timer thread, and only posts 1209 to the handler.
     */
    private class AdDismissTask extends TimerTask {

        // 关闭展示的banner广告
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

    private void onContinueReadChanged(boolean shown) {
    }
}
