package com.qq.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.BookMonitorDbHelper;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.download.task.DownloadTaskListener;
import com.qq.reader.common.download.task.DownloadTaskManager;
import com.qq.reader.common.download.task.state.TaskStateEnum;
import com.qq.reader.common.drm.listener.DrmListener;
import com.qq.reader.common.monitor.AppTaskStarter;
import com.qq.reader.common.monitor.ErrorReporter;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.MonitorConfig;
import com.qq.reader.common.monitor.MonitorSender;
import com.qq.reader.common.monitor.ReadStatReporter;
import com.qq.reader.common.monitor.debug.DebugLog;
import com.qq.reader.common.monitor.record.BookMarkMonitorItem;
import com.qq.reader.common.monitor.record.BookMonitorKeys;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.common.utils.ReadIntentHandler;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.buy.listener.BuyListener;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineReadCallback;
import com.qq.reader.cservice.onlineread.OnlineReadConfig;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.ChapterCacheManager;
import com.qq.reader.module.bookchapter.buy.BuyInfoProvider;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.bookchapter.online.OnlineChapter;
import com.qq.reader.module.readpage.PageFooter;
import com.qq.reader.module.readpage.PageLayoutHelper;
import com.qq.reader.module.readpage.ReadPageHelper;
import com.qq.reader.module.readpage.ReadPageManager;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.module.readpage.ReaderTextPageView;
import com.qq.reader.readengine.cache.EngineCache;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.fileparse.OnlineBookParser;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.FlipContainerLayout;
import com.qq.reader.view.PageAdvertismentView;
import com.qq.reader.view.PopupMenuView;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.ReaderDialog;
import com.qq.reader.view.ReaderEndPager;
import com.qq.reader.view.ReaderMenuView;
import com.qq.reader.view.ReaderToast;
import com.qq.reader.view.actionpopup.ActionPopup;
import com.qq.reader.view.web.WebViewListener;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity implements ServiceConnection, SensorEventListener,
		DrmListener, BuyListener, DownloadListener, ReaderPageSwither.PageSwitchListener, ReadPageHelper.PageListener,
		ActionPopup.ActionPopupListener, PopupWindowHost.PopupMenuListener, WebViewListener,
		BrightnessPanel.SettingsListener {
	private static final int WHAT_REFRESH_ADV = 1208;
	private static final int WHAT_AUTO_DISMISS_ADV = 1209;
	/**
	 * 600000 ms is 10 minutes. DELAY_AUTO_DISMISS is 15000 ms, i.e. 15 seconds.
	 */
	private static final int DELAY_REFRESH_ADV = 600000;
	private static final int DELAY_AUTO_DISMISS = 15000;

	private OnlineLoader onlineReadManager;
	private BroadcastReceiver batteryReceiver;
	private BroadcastReceiver downloadReceiver;
	private IntentFilter batteryFilter;
	private PageAdvertismentView advertisementView;
	private Timer advTimer;
	private Timer dismissAdvTimer;
	private int readerState;
	private ActionPopup actionPopup;
	private ChapterLoader onlineChapterLoader;
	private BuyInfoProvider chapterLoader;
	private PageFooter pageFooter;
	private volatile BookParser bookParser;
	private IBook book;
	private ReaderMenuView menuView;
	private PopupMenuView popupMenuView;
	private ReaderDialog readerDialog;
	private FlipContainerLayout flipContainer;
	private ReaderEndPager endPager;
	private BroadcastReceiver onlineBookReceiver;
	private ReadPageManager pageLoader;
	private PopupWindowHost menuController;
	private boolean fromWidget;
	public final int actionOpenChapter;
	public final int actionOpenBook;
	public final int actionBuyChapter;
	public final int actionDownloadBook;
	@Deprecated
	public final int actionLegacyBuy;
	public boolean keepScreenOn;
	private int errorCode;
	public ReaderPageSwither pageSwitcher;
	private Mark currentMark;
	/**
	 * Written in onResume and onPause. Being volatile, every thread reads the latest value.
	 */
	volatile boolean active;
	private final int autoTurnInterval;
	private boolean addedToShelf;
	private boolean focusChanged;
	Sensor lightSensor;
	private int readMode;
	private boolean autoTurn;
	private BookDownloadManager downloadManager;
	private DownloadTaskListener downloadListener;
	private boolean chapterJumped;
	private ReaderToast toast;
	private boolean chapterLoadFailed;
	public String filePath;
	private BroadcastReceiver chapterDownloadReceiver;

	private class AdvFetchTask extends TimerTask {
		@Override
		public void run() {
			List<AdvItem> list = AdvManager.getInstance(ReaderPageActivity.this.getApplicationContext())
					.getAdvList("100101");
			if (list != null && list.size() > 0) {
				AdvItem adv = list.get(0);
				if (adv != null) {
					// Only the first advert in the list is used. Its display count is zeroed and
					// stored before it is posted for display.
					adv.setDisplayCount(0);
					AdvManager.getInstance(ReaderPageActivity.this.getApplicationContext()).updateAdv(adv);
					Message msg = ReaderPageActivity.this.handler.obtainMessage();
					msg.obj = adv;
					msg.what = WHAT_REFRESH_ADV;
					ReaderPageActivity.this.handler.sendMessage(msg);
					// This runs on the Timer thread, so the view update goes through the handler.
					// The auto-dismiss is queued here so it fires 15 s after each shown advert.
					ReaderPageActivity.this.dismissAdvTimer.schedule(new AdvDismissTask(), DELAY_AUTO_DISMISS);
				}
			}
		}
	}

	private class AdvDismissTask extends TimerTask {
		@Override
		public void run() {
			Message msg = ReaderPageActivity.this.handler.obtainMessage();
			msg.what = WHAT_AUTO_DISMISS_ADV;
			ReaderPageActivity.this.handler.sendMessage(msg);
		}
	}

	private class PageFlags {
		boolean enabledFlag;
		boolean hasNextFile;
	}

	private String getChapterTitle(int curIndex) {
		OnlineChapter chapter = (OnlineChapter) book.getMulitFile().getChapterInfo(curIndex);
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
			setRequestedOrientation(AppConfig.ReadConfig.screenOrientation);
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

		dismissAdvTimer = new Timer();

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
			ReaderTaskRunner.getInstance().execute(new ReaderDBTask() {

				@Override
				public void run() {
					OnlineTag tag = ReaderPageActivity.this.onlineReadManager.getCurrentTag();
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
		if (ReaderUtils.readLightState((Context) this, false) < 0) {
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
				DebugLog.log("unregister", e.toString());
			}
		}
		if (handler != null) {
			handler.sendEmptyMessage(10009);
		}
		if (advTimer != null) {
			advTimer.cancel();
		}
		if (dismissAdvTimer != null) {
			dismissAdvTimer.cancel();
		}

		// Hidden rather than removed, so the view keeps its layout slot for the next advert.
		if (advertisementView.getVisibility() == View.VISIBLE) {
			advertisementView.setVisibility(View.INVISIBLE);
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
			ReaderTaskRunner.getInstance().execute(new ReaderShortTask() {

				@Override
				public void run() {
					ReadIntentHandler.handle(ReaderPageActivity.this.getIntent(),
							ReaderPageActivity.this.getApplicationContext());
				}
			});
		} else {
			ReaderTaskRunner.getInstance().execute(new ReaderShortTask() {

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
				if (BookmarkDbHelper.getInstance().queryMark(localId, false) != null) {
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
				&& bookParser instanceof OnlineBookParser) {
			OnlineTag tag = onlineReadManager.getCurrentTag();
			ChapterPoint curPoint = pageSwitcher.getBookCore().getCurrentChapterPoint();
			if (curPoint != null) {
				tag.setChapterIndex(curPoint.getChapterIndex());
				tag.setOffset(curPoint.getOffset());
				OnlineChapter chapter = (OnlineChapter) book.getMulitFile().getChapterInfo(curPoint.getChapterIndex());
				if (chapter != null) {
					tag.setChapterName(chapter.getChapterName());
				}
				tag.setLastReadTime(System.currentTimeMillis());
				BookDbHandler.getInstance().updateTag(tag);
				ReaderUtils.saveOnlineTag(ReaderApplication.getAppContext(), tag);

				// Writes the updated tag back into this activity's intent, so later getIntent()
				// reads in this activity see the saved position instead of the one it was opened
				// with.
				getIntent().putExtra("com.qq.reader.OnlineTag", tag);
				// Only books on the shelf that are not being downloaded get their mark saved
				if ((addedToShelf || BookmarkDbHelper.getInstance().queryMark(tag.getBookId(), true) != null)
						&& (tag.getBookType() == 0
								? ((BookDownloadManager) DownloadTaskManager.getManager(1001))
										.getTask(Long.parseLong(tag.getBookId()))
								: null) == null) {
					Mark mark = pageSwitcher.getBookCore().getMark(4);
					if (mark != null) {
						mark.setHasNewContent(false);
						// Completion and last-update fields are copied only for a book added to
						// the shelf in this session. Update details are copied only while it is
						// unfinished (finished == 0).
						if (addedToShelf) {
							int finished = tag.getFinished();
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
						if (onlineChapterLoader != null && onlineChapterLoader.getInfo().isLimitFree()) {
							mark.setLimitFreeEndTime(onlineChapterLoader.getInfo().getLimitFreeEndTime());
						}
						if (mark != null) {
							// The monitor record is added before the mark is saved.
							BookMonitorDbHelper.getInstance().add(
									new BookMarkMonitorItem(tag.getBookId(), BookMonitorKeys.getKey(tag.getBookId())));
							BookmarkDbHelper.getInstance().saveMark(mark, true);
							if (addedToShelf) {
								AppConfig.ReadConfig.addShelfBookId(pageSwitcher.getApplicationContext(),
										String.valueOf(mark.getBookId()));
							}
						}
						saveBookDataAsync((Object) tag);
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
			onlineReadManager.setReader((OnlineReadCallback) null);
			onlineReadManager.release();
		}
		// The download and online-book receivers are unregistered only in online mode. Failures
		// here are ignored so the rest of teardown still runs.
		if (readMode == 1) {
			try {
				if (downloadReceiver != null) {
					LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
				}
				if (onlineBookReceiver != null) {
					LocalBroadcastManager.getInstance(this).unregisterReceiver(onlineBookReceiver);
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
			pageSwitcher.getTopPage().getmPageCache().clear();
			pageSwitcher.getTopPage().getPageLayer().clearLayer();
			pageSwitcher.getTopPage().getPageLayer().refreshLayer();
			pageSwitcher.getTopPage().recycle();
		}
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		AppConfig.ReadConfig.saveScreenOrientation(getApplicationContext(), AppConfig.ReadConfig.screenOrientation);
		// This is a global flag, so it affects any later reader instance as well.
		OnlineReadConfig.enabled = false;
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
		focusChanged = true;
		if (hasFocus) {
			applyFullScreen(true);
		} else {
			applyFullScreen(false);
		}
	}

	/**
	 * Back-key handling. Nothing happens while a page turn is in progress. Otherwise an open
	 * overlay mode is cleared first, and only with none open does the reader leave or, online,
	 * offer the whole-book download prompt.
	 */
	private void handleFocusChange(boolean isTurningPage) {
		if (!isTurningPage) {
			if (pageSwitcher.isAutoReading()) {
				pageSwitcher.stopAutoRead(true);
				ReaderToast.makeText(this, "自动阅读已关闭", 0).show();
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
					MonitorSender.send(5, 2);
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
			OnlineTag tag = onlineReadManager.getCurrentTag();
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
		if (flipContainer != null && flipContainer.getCurrentState() != 101) {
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
			EventLogger.log("event_B119", null, ReaderApplication.getAppContext());
		} else if (!pageSwitcher.getBookCore().getKeyHandler().handleKey(keyCode, event)) {
			boolean isTurningPage = hideHelpLayer(keyCode == KeyEvent.KEYCODE_MENU);
			if (ReaderTextPageView.pageMode == 1 && pageSwitcher != null) {
				pageSwitcher.getTopPage().getPageLayer().clearLayer();
				pageSwitcher.getTopPage().getPageLayer().refreshLayer();
				ReaderTextPageView.clearDisplayMode();
				pageSwitcher.invalidate();
			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					EventLogger.log("event_B3", null, this);
					handleFocusChange(isTurningPage);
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
						showEndPager();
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
				OnlineTag tag = onlineReadManager.getCurrentTag();
				if (tag != null) {
					// Local books always count as ended. Online books count as ended only when the
					// tag's finished value is 1, and never when there is no tag.
					if (tag.getFinished() != 1) {
						isEnd = false;
					}
				} else {
					isEnd = false;
				}
			}
			endPager.show(isEnd);
			flipContainer.expand();
			ReadStatReporter.reportEndPage(book.getBookNetId(), isEnd);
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
			boolean downloaded = book.getMulitFile().checkExist(targetIndex);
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
						|| !((OnlineBookParser) bookParser).isChapterLoaded(point.getChapterIndex())) {
					localFile = false;
				}
			}
			pageSwitcher.beginPageChange();
			pageSwitcher.prepareLayout();
			if (localFile) {
				pageSwitcher.getBookCore().gotoPoint(point, checkDownload, needDownloadWholeBook, intoReader);
			} else {
				pageSwitcher.getBookCore().resetPosition();
				OnlineTag tag = onlineReadManager.getCurrentTag();
				tag.setOffset(point.getOffset());
				tag.setChapter(point.getChapterIndex());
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
}
