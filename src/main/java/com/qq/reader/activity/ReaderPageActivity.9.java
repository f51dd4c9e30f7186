package com.qq.reader.activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.appconfig.UrlParams;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.db.handle.FreeBookDbHandler;
import com.qq.reader.common.download.task.DownloadTaskManager;
import com.qq.reader.common.drm.callback.DrmListener;
import com.qq.reader.common.imageloader.ImageOptionsFactory;
import com.qq.reader.common.imageloader.ReaderImageLoader;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.MonitorSender;
import com.qq.reader.common.monitor.channel.BookMonitorKeys;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.common.utils.SyncUtils;
import com.qq.reader.common.web.js.JSDownLoad;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.bookfollow.BookFollowHandler;
import com.qq.reader.cservice.buy.chapter.BuyListener;
import com.qq.reader.cservice.buy.chapter.BuyResult;
import com.qq.reader.cservice.buy.chapter.ChapterBuyTask;
import com.qq.reader.cservice.cloud.CloudReadProgress;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.download.book.DownloadResult;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineReader;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.loader.ChapterInfoLoader;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.bookchapter.online.LimitFreeBook;
import com.qq.reader.module.bookchapter.online.OnlineChapter;
import com.qq.reader.module.bookchapter.online.OnlineChapter2;
import com.qq.reader.module.readpage.AddLimitFreeBook2DBTask;
import com.qq.reader.module.readpage.PageFooter;
import com.qq.reader.module.readpage.PageLayoutHelper;
import com.qq.reader.module.readpage.PageListener;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.module.readpage.voteview.RoundBorderDrawable;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.AlertDialog;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.DialogView;
import com.qq.reader.view.MainMenu;
import com.qq.reader.view.PageAdvertismentView;
import com.qq.reader.view.PageHeader;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.ReaderMenuView;
import com.qq.reader.view.ReaderToast;
import com.qq.reader.view.popup.ActionPopup;
import com.qq.reader.view.web.WebDialog;
import com.qq.reader.view.web.WebViewListener;

import format.epub.common.utils.EpubUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity implements ServiceConnection,
		SensorEventListener, DrmListener,
		BuyListener, DownloadListener, ReaderPageSwither.OnPageSwitchListener, PageListener.Callback,
		ActionPopup.ActionPopupListener, PopupWindowHost.MenuListener, WebViewListener,
		BrightnessPanel.SettingsListener {

	private OnlineLoader onlineReadManager;
	private PageAdvertismentView adView;
	private Timer advTimer;
	private ActionPopup actionPopup;
	private ChapterLoader onlineChapterLoader;
	private ChapterInfoLoader chapterLoader;
	private boolean buyingInProgress;
	private MainMenu mainMenu;
	private PageFooter pageFooter;
	/**
	 * volatile, so a parser set on one thread is seen by others.
	 */
	private volatile BookParser bookParser;
	private ImageView helpImage;
	private IBook book;
	private PageHeader pageHeader;
	private ReaderMenuView bottomView;
	private DialogView firstPopup;
	private DialogView bottomDialog;
	private ProgressDialog progressDialog;
	private OnlineReader onlineCallback;
	private ReaderEndPager endPager;
	private boolean loadingShown;
	private BroadcastReceiver receiver;
	private ReadPageManager pageLoader;
	private int payType;
	private boolean continueReadShown;
	private boolean dbTaskQueued;
	public final int FLAG_A;
	public final int FLAG_B;
	public final int FLAG_C;
	public final int FLAG_D;
	public final int actionBuyChapter;
	@Deprecated
	public final int actionLegacyBuy;
	public boolean keepScreenOn;
	private int errorCode;
	public ReaderPageSwither pageSwitcher;
	private boolean bookLoaded;
	private boolean bookLoaded2;
	private Mark currentMark;
	volatile boolean active;
	private final int chapterLimit;
	private boolean guideShown;
	private boolean menuShown;
	Sensor lightSensor;
	private int displayType;
	/**
	 * 0:本地书 1:网络书
	 */
	private int readMode;
	private final int autoTurnInterval;
	private WebDialog jsBridge;
	private boolean chapterLoadFailed;
	public String bookIdFilter;
	public String chargeKey;
	public String countKey;
	int chargeCount;
	boolean chargeRequested;
	boolean buyAfterRecharge;

	private final class PageFlags {
		boolean hasNextFile;
		boolean enabledFlag;
	}

	/**
	 * Posts 1209, which hides the ad view if it is still visible.
	 */
	private final class AdDismissTask extends TimerTask {

		@Override
		public void run() {
			Message msg = ReaderPageActivity.this.mHandler.obtainMessage();
			msg.what = 1209;
			ReaderPageActivity.this.mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the timer thread, so the ad is handed to the UI handler as message 1208 instead of
	 * touching views directly.
	 */
	private final class AdvFetchTask extends TimerTask {

		@Override
		public void run() {
			AdvManager localAdvManager = AdvManager
					.getInstance(ReaderPageActivity.this.getApplicationContext());
			String str = "100101";
			List<AdvItem> listAdItem = localAdvManager.getAdvList(str);
			// Only the first ad item for this key is used. A null or empty list shows nothing and
			// schedules no dismissal.
			if (listAdItem == null || listAdItem.size() <= 0) {
				return;
			}
			AdvItem itemAd = listAdItem.get(0);
			if (itemAd == null) {
				return;
			}
			// The new status is saved through AdvManager before the ad is displayed.
			itemAd.setStatus(0);

			AdvManager
					.getInstance(ReaderPageActivity.this.getApplicationContext())
					.update(itemAd);

			Message msg = ReaderPageActivity.this.mHandler.obtainMessage();
			msg.obj = itemAd;
			msg.what = 1208;
			ReaderPageActivity.this.mHandler.sendMessage(msg);
			// The ad is hidden 15000 ms (15 s) after it is shown.
			ReaderPageActivity.this.advTimer2.schedule(
					new AdDismissTask(), 15000L);
		}
	}

	// Returns true for messages consumed here; all others also go to the base class.
	@Override
	protected boolean handleMessage(Message message) {
		boolean b = true;
		switch (message.what) {
		case 1110:
			if (isReadingOnlineBook()) {
				OnlineTag onlineTag = (OnlineTag) message.obj;
				PageIndex curPageOnTop = this.pageSwitcher.getBookCore().getPageListener().getPageState()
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
							pageFooter.setmFootInfo(getChapterTitle(
									onlineTag.getCurChapter()));
							pageSwitcher.setText(bookParser,
									onlineTag.getChapterPath(), false);
							bookLoaded2 = true;
							bookLoaded = true;
							// Double-page layouts need both halves updated before the redraw.
							// Otherwise only one side shows the new content.
							if (pageSwitcher.getTopPage().isDoublePage()) {
								pageSwitcher.updatePages(PageIndex.current_left,
										PageIndex.current_right);
							}
							this.pageSwitcher.getTopPage().invalidate();
						}
					} else {
						loaded = true;
					}
				} catch (Exception exception) {
					MonitorSender.log("handleMessageImp", "readonline failed!", exception);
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
				PageIndex pageIndex = this.pageSwitcher.getBookCore().getPageListener().getPageState()
						.getPageIndex();
				PageListener pageListener = this.pageSwitcher.getBookCore().getPageListener();
				int lastPageType = pageListener.getLastPageType();
				ReadOnline.ReadOnlineResult pageResult = pageListener.getPageState().getReadOnlineResult();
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
				if (readResult != null && readResult.getCode() == -1) {
					if (LoginHelper.isLogin()) {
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
				PageIndex pageIndex = this.pageSwitcher.getBookCore().getPageListener().getPageState()
						.getPageIndex();
				if (LoginHelper.isLogin()) {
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
							|| !this.onlineChapterLoader.getBookInfo().isSubscription()) {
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
			applyScreenOrientation(message.arg1);
			break;
		case 1115:
			resetReadPage();
			initReadPage();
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
				pageSwitcher.updatePages(PageIndex.current_left, PageIndex.current_right);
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
			MonitorSender.log("ReaderPage", "DIALOG_READ_FAILED111111");
			showReaderDialog(500, errorBundle);
			break;
		case 1119:
			pageSwitcher.getTopPage().invalidate();
			break;
		case 1120:
			showReadErrorDialog(601);
			return b;
		case 1121:
			showReadErrorDialog(600);
			return b;
		case 1122:
			showReadErrorDialog(603);
			return b;
		case 1123:
			showReadErrorDialog(602);
			return b;
		case 1124:
			showReadErrorDialog(604);
			return b;
		case 1127:
			if (this.firstPopup != null && this.firstPopup.isShowing()) {
				this.firstPopup.dismiss();
			}
			applyPageAction(999, 0, "", 0, "", "", PageIndex.current, "", null);
			if (pageSwitcher.getTopPage().isDoublePage()) {
				pageSwitcher.updatePages(PageIndex.current_left, PageIndex.current_right);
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
				this.mHandler.sendEmptyMessageDelayed(1228, 800L);
				this.endPager.setBook(this.book);
			}
			break;
		case 1200:
			if (this.book != null) {
				// The command is set before jumping, so the book sees it during the chapter
				// change.
				this.book.mTurePageCmd = 102;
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
							|| !this.onlineChapterLoader.getBookInfo().isSubscription()) {
						b = false;
					}
					if (!b && onlineTag.getBookId() == obj.getBookId()) {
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
									onlineTag.getCoverUrl(), onlineTag.getDownloadUrl(),
									onlineTag.getChapterCount(), onlineTag.getFileFormat(),
									onlineTag.getEncryptType(), -1L);
							downloadBookTask.setNetChannel(BookMonitorKeys.getNetChannel(
									onlineTag.getBookId()));
							JSDownLoad.downLoadBook(downloadBookTask,
									(BookDownloadManager) DownloadTaskManager.getManager(1001), this, true);
						} catch (NumberFormatException e) {
							MonitorSender.log("ONLINE", "downLoadWholeBook NumberFormatException : "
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
						getString(com.qq.reader.lite.tgxcj.R.string.download_faile), 0).show();
				break;
			}
			return b;
		case 1205:
			if (isActivityActive()) {
				showReadErrorDialog(606);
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
					this.onlineReadManager.getOnlineTag().setEndState(1);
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
		case 1208:
			try {
				AdvItem advItem = (AdvItem) message.obj;
				this.adView.setAdvItem(advItem);
				this.adView.setVisibility(0);
			} catch (Exception ex) {
			}
			break;
		case 1209:
			// 0 and 4 are View.VISIBLE and View.INVISIBLE, so the view keeps its layout space
			// while hidden.
			if (this.adView.getVisibility() == 0) {
				this.adView.setVisibility(4);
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
				PageListener.PageState currentState = pageSwitcher.getBookCore().getPageListener().getPageState();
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
			this.dismissPanels();
			break;
		case 1216:
			if (this.book != null) {
				this.book.mTurePageCmd = 102;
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
			// offers to pay again (1001), with the stale tip cleared.
			if (buyResult2.getState() == 1) {
				int bufferChapCount = onlineReadManager.getOnlineTag().getTargetChapter();
				if (onlineChapterLoader == null || !onlineChapterLoader.getBookInfo().isSubscription()) {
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
						.getPageListener().getPageState().getPageIndex();
				ReadOnline.ReadOnlineResult r3 = this.pageSwitcher.getBookCore().getPageListener()
						.getPageState().getReadOnlineResult();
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
					&& ReaderUtils.isNetworkAvailable((Context) this)
					&& !((AppConfig.AppConfigHolder) null).isMoreGuideShown(this)
					&& !CommonConfig.guideDisabled && this.helpImage == null) {
				this.getMainMenu();
				this.getMoreMenu();
				this.showMoreGuide();
				((AppConfig.AppConfigHolder) null).setMoreGuideShown(this);
			}
			break;
		case 1222:
			// The catalog guide applies only to chapters 5 and earlier, and is shown once.
			if ((this.actionPopup == null || !this.actionPopup.isShowing()) && !this.isFinishing()
					&& this.readMode == 1 && this.onlineReadManager.getOnlineTag().getCurChapter() <= 5
					&& !((AppConfig.AppConfigHolder) null).isCatalogGuideShown(this)
					&& !CommonConfig.guideDisabled && this.helpImage == null) {
				this.getMainMenu();
				this.getMoreMenu();
				this.showCatalogGuide();
				((AppConfig.AppConfigHolder) null).setCatalogGuideShown(this);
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
			Bundle bundle3 = new Bundle();
			bundle3.putInt("read_error_type", this.errorCode);
			showReaderDialog(500, bundle3);
			break;
		}
		case 1229:
			if (message.obj != null) {
				try {
					String url = (String) message.obj;
					// A new dialog replaces any previous one on every 1229 message. 65541
					// dismisses the latest one.
					jsBridge = new WebDialog(this, 0);
					this.jsBridge.show(url, this.mHandler);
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
			int arg2 = message.arg1;
			if (this.readMode == 1 && this.pageHeader != null) {
				if (arg2 == 2) {
					// arg1 2 hides the header with View.GONE (8). Any other value shows it, and
					// only in online mode.
					this.pageHeader.setVisibility(8);
					break;
				}
				this.pageHeader.setVisibility(0);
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
			PageLayoutHelper.applyLayout(this.getReaderLayout(), this);
			return b;
		case 1246: {
			if (this.firstPopup != null && this.firstPopup.isShowing()) {
				this.firstPopup.dismiss();
			}
			OnlineTag tag = new OnlineTag(String
					.valueOf(this.currentMark.getBookId()), "", 0L);
			// The loader is created once and reused. Each request only replaces its handler.
			if (this.chapterLoader == null) {
				this.chapterLoader = new ChapterInfoLoader(this.getApplicationContext(),
						tag);
			}
			this.chapterLoader.setHandler(this.mHandler);
			this.chapterLoader
					.load(new ConnectionCallback() {
						@Override
						public void onConnectionRecieveData(
								ReaderProtocolTask readerProtocolTask, String str,
								long j) {
							// Any received data ends in error dialog 606. Connection errors are
							// ignored.
							ReaderPageActivity.this.showReadErrorDialog(606);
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
			CloudReadProgress rsi = (CloudReadProgress) message.obj;
			Bundle bundle6 = new Bundle();
			bundle6.putString("message", new StringBuffer().append(
					getString(com.qq.reader.lite.tgxcj.R.string.colud_info2)).append(
					rsi.getProgress()).append(
					getString(com.qq.reader.lite.tgxcj.R.string.colud_info3))
					.toString());
			bundle6.putLong(this.bookIdFilter, rsi.getBookId());
			// The progress is cast to int when stored.
			bundle6.putInt(this.chargeKey, (int) rsi.getProgress());
			bundle6.putInt(this.countKey, rsi.getOffset());
			showReaderDialog(605, bundle6);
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
			if (LoginHelper.isLogin()) {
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
			long bookId2 = ((Long) message.obj).longValue();
			if ((this.currentMark != null)
					&& (this.currentMark.getBookId() == bookId2)
					&& BookTypeUtils.isDownloadable(this.currentMark.getId())) {
				// Unless arg1 is 1 or the mark is a DownloadMark, a dialog is shown instead of
				// reloading.
				if ((message.arg1 != 1)
						&& !(this.currentMark instanceof DownloadMark)) {
					Bundle bundle4 = new Bundle();
					bundle4.putString("fileid", String.valueOf(bookId2));
					showReaderDialog(701, bundle4);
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
									ReaderPageActivity.this.mHandler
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
							.getBookInfo() == null)) {
						if (this.onlineChapterLoader.getBookInfo().isLimitFree()) {
							ReaderToast
									.makeText(
											this,
											getResources()
													.getString(
															com.qq.reader.lite.tgxcj.R.string.price_info_limitfree)
													+ "，"
													+ ReaderUtils
															.formatTime(this.onlineChapterLoader
																	.getBookInfo()
																	.getLimitFreeTime()), 0)
									.show();
						}
						String url = this.onlineChapterLoader.getBookInfo().getAuthor()
								.getAvatarUrl();
						final String authorId = this.onlineChapterLoader
								.getBookInfo().getAuthor().getAuthorId();
						if (this.book != null) {
							this.book.setAuthorId(authorId);
						}
						if (!TextUtils.isEmpty(url)) {
							ReaderImageLoader.getInstance(this).loadImage(url,
									new SimpleTarget<Object>() {
										@Override
										public void onResourceReady(Object obj,
												GlideAnimation<? super Object> glideAnimation) {
											if (obj instanceof GlideBitmapDrawable) {
												GlideBitmapDrawable glideBitmapDrawable = (GlideBitmapDrawable) obj;
												if (glideBitmapDrawable
														.getBitmap() != null) {
													// Avatar is drawn with a 15 dp corner radius. The
													// book is rechecked for null because the image
													// arrives asynchronously.
													RoundBorderDrawable roundBorderDrawable = new RoundBorderDrawable(
															glideBitmapDrawable
																	.getBitmap(),
															ReaderUtils.dip2px(15.0f),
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

									}, ImageOptionsFactory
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
					int newFlCount = chapter.getBookInfo().getChapterCount();
					// The chapter count only ever grows here. A smaller server count leaves the
					// tag unchanged.
					if (this.onlineReadManager.getOnlineTag().getChapterCount() < newFlCount) {
						this.onlineReadManager.getOnlineTag().setChapterCount(newFlCount);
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
								com.qq.reader.lite.tgxcj.R.string.online_download_error, 0).show();
					}
					break;
				}
			}
			return b;
		case 21001:
			if (isActivityActive()) {
				ReaderToast.makeText(getApplicationContext(),
						getString(com.qq.reader.lite.tgxcj.R.string.download_faile), 0).show();
				break;
			}
			return b;
		case 21007:
			ReaderToast.makeText(this, "章节下载成功", 0).show();
			break;
		case 21008:
			ReaderToast.makeText(this, "章节下载失败", 0).show();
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
						getString(com.qq.reader.lite.tgxcj.R.string.download_faile), 0).show();
				break;
			}
			return b;
		case 21016: {
			OnlineChapter ch2 = (OnlineChapter) message.obj;
			if (this.book != null && readMode == 1 && ch2 != null) {
				// The chapter id is stored only when the chapter belongs to the open book. The
				// red-packet flag changes only when arg1 is 1.
				if (this.book.getBookNetId() == ch2.getBookId()) {
					pageSwitcher.getBookCore().getReadInfo().setChapterId(ch2.getChapterId());
				}
				if (message.arg1 == 1) {
					if (ch2.getRedPacketAmount() != 0) {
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
					&& this.mHandler != null) {
				this.mHandler.post(new Runnable() {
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
			if (this.jsBridge != null) {
				this.jsBridge.dismiss();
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
					new BookFollowHandler(getApplicationContext())
							.updateChapterCount(localBookId, localCount);
					this.onlineReadManager.getOnlineTag().setChapterCount(onlineCount);
					book.getMulitFile().findNewFile(onlineCount);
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

}
