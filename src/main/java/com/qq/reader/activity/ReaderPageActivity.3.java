package com.qq.reader.activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.os.Message;
import com.qq.reader.common.charge.voucher.manager.VoucherManager;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.db.handle.OnlineBookDbHandler;
import com.qq.reader.common.db.handle.ReadHistoryHandler;
import com.qq.reader.common.drm.DrmChecker;
import com.qq.reader.common.login.LoginCallback;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.login.model.LoginUser;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.monitor.ExceptionReporter;
import com.qq.reader.common.monitor.ReaderLog;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderIOTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.cservice.adv.AdvItem;
import com.qq.reader.cservice.adv.AdvManager;
import com.qq.reader.cservice.bookfollow.BookFollowManager;
import com.qq.reader.cservice.buy.payment.BuyListener;
import com.qq.reader.cservice.download.book.DownloadListener;
import com.qq.reader.cservice.download.book.DownloadResult;
import com.qq.reader.cservice.download.book.PermissionCheckTask;
import com.qq.reader.cservice.onlineread.OnlineChapterDownloadTask;
import com.qq.reader.cservice.onlineread.OnlineFileHelper;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.cservice.onlineread.OnlineReader;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.bookchapter.online.OnlineBookRecord;
import com.qq.reader.module.readpage.PageCache;
import com.qq.reader.module.readpage.PageListener;
import com.qq.reader.module.readpage.ReaderPageSwither;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.fileparse.LocalBookParser;
import com.qq.reader.readengine.fileparse.OnlineFileParser;
import com.qq.reader.readengine.fileparse.TxtBookParser;
import com.qq.reader.readengine.fileparse.UmdBookParser;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.readengine.kernel.typeset.TypesetParser;
import com.qq.reader.readengine.model.BookTxt;
import com.qq.reader.readengine.model.BookTypeUtils;
import com.qq.reader.readengine.model.BookUmd;
import com.qq.reader.readengine.model.IBook;
import com.qq.reader.view.BrightnessPanel;
import com.qq.reader.view.DialogView;
import com.qq.reader.view.PageHeader;
import com.qq.reader.view.PopupWindowHost;
import com.qq.reader.view.popup.ActionPopup;
import com.qq.reader.view.web.WebViewListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class ReaderPageActivity extends ReaderBaseActivity implements ServiceConnection, SensorEventListener,
	DrmChecker.DrmListener, BuyListener, DownloadListener, ReaderPageSwither.OnPageSwitchListener,
	PageListener.PageCallback, ActionPopup.ActionPopupListener, PopupWindowHost.OnPopupListener, WebViewListener,
	BrightnessPanel.OnPanelListener
{
	private OnlineLoader onlineReadManager;
	private boolean buyingInProgress;
	private volatile BookParser bookParser;
	private IBook book;
	private int extraValue;
	private PageHeader pageHeader;
	private DialogView firstPopup;
	private OnlineReader onlineCallback;
	private boolean continueReadShown;
	private DownloadListener downloadCallback;
	public final int firstCode;
	public final int secondCode;
	public final int thirdCode;
	public final int fourthCode;
	public boolean activeFlag;
	private int errorCode;
	public ReaderPageSwither pageSwitcher;
	private boolean bookLoaded;
	private boolean extraFlag;
	private boolean dialogShown;
	private Mark currentMark;
	private int bookType;
	private int readMode;
	private final int fixedValue;
	private final VoucherManager voucherManager;

	private class AdvFetchTask extends TimerTask
	{
		@Override
		public void run()
		{
			final List<AdvItem> advlist = AdvManager.getInstance(
				ReaderPageActivity.this.getApplicationContext()).getAdvList("100101");
			// With no ads, nothing is posted and no dismiss is scheduled.
			if (advlist == null || advlist.size() <= 0)
			{
				return;
			}
			final AdvItem adv = advlist.get(0);
			if (adv != null)
			{
				// The ad's status is set to 0 and stored before it is handed to the handler.
				adv.setStatus(0);
				AdvManager.getInstance(ReaderPageActivity.this.getApplicationContext()).updateAdv(adv);
				final Message message = handler.obtainMessage();
				message.obj = adv;
				message.what = 1208;
				handler.sendMessage(message);
				// The dismiss message 1209 follows 15000 ms after the ad was posted.
				advTimer2.schedule(new AdDismissTask(), 15000L);
			}
		}
	}

	private class AdDismissTask extends TimerTask
	{
		@Override
		public void run()
		{
			final Message message = handler.obtainMessage();
			message.what = 1209;
			handler.sendMessage(message);
		}
	}

	private class PageFlags
	{
		boolean enabledFlag;
		boolean hasNextFile;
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
		final PageCache pageInfoVector = this.pageSwitcher.getTopPage()
			.getmPageCache();
		// -12, -11 and -10 select the current, previous and next pair. Both halves of the pair are
		// dropped and redrawn together.
		if (event == -12)
		{
			pageInfoVector.remove(PageIndex.current_left);
			pageInfoVector.remove(PageIndex.current_right);
			this.pageSwitcher.refreshPage(false, PageIndex.current_left, PageIndex.current_right);
		}
		else if (event == -11)
		{
			pageInfoVector.remove(PageIndex.previous_left);
			pageInfoVector.remove(PageIndex.previous_right);
			this.pageSwitcher.refreshPage(false, PageIndex.previous_left, PageIndex.previous_right);
		}
		else if (event == -10)
		{
			pageInfoVector.remove(PageIndex.next_left);
			pageInfoVector.remove(PageIndex.next_right);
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
			this.onlineReadManager.setReaderCallback(this.getOnlineCallback());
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
				public void onChapterDownloaded(final OnlineTag tag, final ReadOnline.ReadOnlineResult info,
					final OnlineChapterDownloadTask task)
				{
					final Message msg = new Message();
					msg.what = 1111;
					msg.obj = info;
					ReaderPageActivity.this.getHandler().sendMessage(msg);
				}

				@Override
				public void onChapterDownloadFailed(final OnlineTag onlineTag, final OnlineChapterDownloadTask task)
				{
					final Message msg = Message.obtain(ReaderPageActivity.this.getHandler(), 1110, onlineTag);
					msg.sendToTarget();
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
					final int chapterIndex = tag.getTargetChapter();
					final Message msg = new Message();
					msg.what = 1112;
					msg.arg1 = info.getResultCode();
					msg.obj = info;
					// Sets arg2 from the distance between the current and target chapters. 3 means
					// they are equal, 6 means they are more than one apart, and 2 means the target
					// is one behind. Anything else keeps 1, which is a target one ahead. For
					// example, with current 5, a target of 6 gives 1, 4 gives 2 and 8 gives 6.
					if (currentIndex == chapterIndex)
					{
						status = 3;
					}
					else if (Math.abs(chapterIndex - currentIndex) > 1)
					{
						status = 6;
					}
					else if (currentIndex >= chapterIndex)
					{
						status = 2;
					}
					msg.arg2 = status;
					ReaderPageActivity.this.getHandler().sendMessage(msg);
				}

				@Override
				public void onLoginExpired()
				{
					final LoginUser loginController = LoginHelper.getLoginUser();
					// Refreshes only when a user exists and the login is no longer valid.
					if (loginController != null && !loginController.isLoginValid(context))
					{
						loginController.refreshLogin(context, true);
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
						ReaderPageActivity.this.book.getMulitFile().findNewFile(file.getChapterId());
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
		this.book.createMulitFile(onlineTag.getChapterCount());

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
			ReadOnline.ReadOnlineResult mChapNetBaseInfo = null;
			final PageListener pageListener = this.pageSwitcher.getBookCore().getPageListener();
			if (pageListener != null)
			{
				mChapNetBaseInfo = pageListener.getChapterInfo().getOnlineResult();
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
				if (mChapNetBaseInfo != null)
				{
					mChapNetBaseInfo.setPayTip("");
				}
			}
			applyPageAction(type, chapId, "", 0, tipStr, "", pageIndex, "", mChapNetBaseInfo);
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
				if (BookFollowManager.isFollowed(onlineTag.getBookId()))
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
	protected boolean loadOfflineBook(final OnlineTag onlineTag)
	{
		boolean res = false;
		try
		{
			if (onlineTag != null)
			{
				File file = BookDbHandler.getInstance().getChapterFile(onlineTag);
				// Stays empty when no chapter file exists on disk.
				String s = "";
				if (file != null && file.exists())
				{
					s = OnlineFileHelper.getChapterFilePath(getApplicationContext(), onlineTag);
				}
				((OnlineFileParser) this.bookParser).openChapter(s, onlineTag.getCurChapter());
				boolean lock = false;
				// The saved offset is restored only when the chapter file is longer than it. For
				// example, offset 5000 in a 4000-byte file opens from the start instead.
				if (onlineTag.isRestoreOffset() && file.length() > onlineTag.getReadOffset())
				{
					final ChapterPoint point = new ChapterPoint();
					point.setPoint(onlineTag.getCurChapter(), onlineTag.getReadOffset());
					if (!onlineTag.isBackward())
					{
						lock = ((LocalBookParser) this.bookParser).seekTo(point, true);
					}
					else
					{
						lock = ((LocalBookParser) this.bookParser).seekTo(point, false);
					}
				}
				else
				{
					lock = ((LocalBookParser) this.bookParser).openFromStart();
				}
				if (lock)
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
			ExceptionReporter.report(e);
			res = false;
		}
		catch (final Exception e2)
		{
			ReaderLog.e("ReadFile:", "read failed!", e2);
			e2.printStackTrace();
			this.errorCode = 1004;
			ExceptionReporter.report(e2);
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
			if (100 == encoding)
			{
				this.book = new BookUmd(bookName, path, author);
				this.bookParser = new UmdBookParser((BookUmd) this.book);
				// applyPageState needs this.book already set, so it follows the book's creation.
				applyPageState();
			}
			else if (101 == encoding)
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
								chapterPoint.setPoint(currentPoint);
							}
							else
							{
								// the saved point lies beyond the end of the file
								this.dialogShown = true;
								chapterPoint.setPoint(0L);
							}
							this.jumpToPoint(chapterPoint, true, false, true);
							// Fills in the start point string when the mark has none.
							if (this.currentMark.getStarPointStr() == null)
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

					if (this.currentMark != null)
					{
						// Chapter marks load on a short task rather than in this method.
						ReaderShortTask rt = new ReaderShortTask()
						{
							@Override
							public void run()
							{
								super.run();
								ReaderPageActivity.this.loadChapterMarksThen((Object) ReaderPageActivity.this.currentMark);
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
						if (!LoginHelper.isLogin())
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
								public void onSuccess(final DownloadResult g)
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
								public void onError(final DownloadResult g)
								{
									onIdentifyError(3);
									downloadCallback = null;
									downloadCallback = null;
								}

								@Override
								public void onFinished(final DownloadResult g)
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
		final Message mg2 = this.handler.obtainMessage();
		mg2.what = 1124;
		this.handler.sendMessage(mg2);
		// Replaces any earlier listener. Result 1 restarts openBookFile with the same arguments,
		// and results 2 and 3 call checkFinish.
		this.loginListener = new LoginCallback()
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
			this.book.mTruePageBytes = this.currentMark.getTurePageBytes();
			this.book.mCurBufferPageIndex = this.currentMark.getTurePageCurIndex();
			this.book.mTruePageFont = this.currentMark.getTurePageFont();
			this.book.mTurePageCmd = 100;
		}
	}
}
