/*
 * Backs a bookshelf list view with a lock-guarded list of Mark entries. Callers add, replace or
 * remove marks through the synchronized mutators, and adding or removing re-sorts the list through
 * sortMarks. getView binds each position into a recycled BookItemHolder, choosing the title,
 * subtitle, badges and download state by whether the entry is a LocalMark or a DownloadMark, then
 * loads its cover asynchronously. getItemViewType splits rows into three view types: the currently
 * open book, the first row and the rest.
 */
package com.qq.reader.module.bookshelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.db.handle.DatabaseHandler;
import com.qq.reader.common.imageloader.ImageLoader;
import com.qq.reader.common.imageloader.ImageOptions;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.login.model.LoginUser;
import com.qq.reader.common.utils.CommonUtility;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.tgxcj.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class BookshelfAdapter extends BaseAdapter
{
  protected Context context;
  protected final int defaultHeight = 142;
  protected HashMap<String, Drawable> iconCache = new HashMap();
  protected HashMap<String, Drawable> coverCache = new HashMap();
  /**
   * The mutators lock on this list object itself, and addMarks and removeMark call sortMarks while
   * still holding that lock.
   */
  protected volatile ArrayList<Mark> marks;
  protected int typeCount = 3;
  protected final int normalType = 2;
  protected final int lastReadType = 4;
  protected final int finishedType = 3;
  protected final int downloadType = 6;
  protected boolean batchMode = false;
  protected boolean checked = false;
  protected int sortOrder = -1;
  /**
   * When true, addMarks looks up the logged-in account so it can stamp marks that account has
   * operated on.
   */
  protected boolean syncWithAccount = false;

  public BookshelfAdapter(Context context, boolean batchMode)
  {
    this.context = context;
    this.marks = new ArrayList();
    this.batchMode = batchMode;
    init();
  }

  /**
   * Marks are appended from the end of the array backwards, null entries are skipped, and then the
   * whole list is re-sorted; for example, [A, null, C] appends C and then A. A null array leaves
   * the list untouched and does not trigger a sort.
   */
  public void addMarks(Mark[] newMarks)
  {
    // This stays null unless account sync is on and a user is logged in, and a null value turns
    // off the operate-time stamping below.
    String accountId = null;
    if (this.syncWithAccount)
    {
      LoginUser account = LoginHelper.getLoginUser();
      if (account != null)
        accountId = account.getAccountId();
    }
    synchronized (this.marks)
    {
      if (newMarks != null)
      {
        for (int i = newMarks.length - 1; i >= 0; i--)
        {
          if (newMarks[i] != null)
          {
            // A mark whose book has a positive recorded operate time for this account has its
            // operate time set to now.
            if ((accountId != null) && (AppConfig.AppConfigHolder.getBookOperateTime(this.context, accountId, newMarks[i].getBookId()) > 0L))
              newMarks[i].setOperateTime(System.currentTimeMillis());
            this.marks.add(newMarks[i]);
          }
        }
        sortMarks();
      }
    }
  }

  public void clearMarks()
  {
    synchronized (this.marks)
    {
      if ((this.marks != null) && (this.marks.size() > 0))
        this.marks.clear();
      return;
    }
  }

  public int getCount()
  {
    return getMarkCount();
  }

  public ArrayList<Mark> getMarks()
  {
    return this.marks;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    BookItemHolder holder;
    // Rows are recycled: a new row is inflated and its holder cached in the tag only when there is
    // no view to reuse.
    if (convertView == null)
    {
      convertView = LayoutInflater.from(this.context).inflate(R.layout.bookshelf_onlinebook_item, null);
      holder = new BookItemHolder(convertView, this.context);
      convertView.setTag(holder);
    }
    else
    {
      holder = (BookItemHolder)convertView.getTag();
    }
    final Mark mark = this.marks.get(position);
    if (mark != null)
    {
      boolean finished = mark.getIsFinish() == 1;
      String lastUpdateChapter = mark.getLastUpdateChapter();
      if (mark instanceof LocalMark)
      {
        holder.setTitle(mark.getBookShortName());
        // Unfinished books with a latest chapter name show that chapter; finished books, or books
        // with an empty chapter name, fall back to the author.
        if (!finished && (lastUpdateChapter.length() > 0))
          holder.setSubtitle(lastUpdateChapter);
        else
          holder.setSubtitle(mark.getAuthor());
        holder.setLastRead(mark.isLastRead());
        holder.setReadMark(mark.getReadTime() > 0L);
        holder.setUpdateMark(mark.hasNewContent());
        // Local books have no download task, so progress and download state are reset here;
        // otherwise a recycled row could keep the indicators of an earlier download row.
        holder.setDownloadState(null, false, false);
        holder.setDownloadProgress(false, 0, false);
        holder.setLabel(CommonUtility.getMarkLabel(mark));
      }
      else if (mark instanceof DownloadMark)
      {
        holder.setTitle(mark.getBookShortName());
        if (!finished && (lastUpdateChapter.length() > 0))
          holder.setSubtitle(lastUpdateChapter);
        else
          holder.setSubtitle(mark.getAuthor());
        holder.setLabel(CommonUtility.getMarkLabel(mark));
        // Download rows never show the last-read, read or update badges.
        holder.setLastRead(false);
        holder.setReadMark(false);
        holder.setUpdateMark(false);
        DownloadBookTask downloadTask = ((DownloadMark)mark).getDownloadTask();
        // Without a task, progress and state are cleared the same way as for local rows.
        if (downloadTask != null)
        {
          holder.setDownloadProgress(true, downloadTask.getProgress(), downloadTask.getIsOnlyDownLoadIcon());
          holder.setDownloadState(downloadTask.getState(), downloadTask.getIsOnlyDownLoadIcon(), false);
        }
        else
        {
          holder.setDownloadState(null, false, false);
          holder.setDownloadProgress(false, 0, false);
        }
      }
      if ((mark instanceof LocalMark) || (mark instanceof DownloadMark))
      {
        final BookItemHolder coverHolder = holder;
        // The cover loads asynchronously, and the mark and the holder are captured as finals for
        // use in the callback.
        ImageLoader.getInstance(this.context).loadImageWithListener(mark.getImageURI(), holder.coverImage, ImageOptions.getInstance().getBookCoverOptions(), new RequestListener<String, GlideDrawable>()
        {
          @Override
          public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
          {
            // no cover could be loaded, show the book name instead
            coverHolder.showDefaultCover(mark.getBookName());
            // Returning true reports the failure as handled by this listener, so Glide skips its
            // own failure handling on the target and the book-name cover stays visible.
            return true;
          }

          @Override
          public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
          {
            // Returning false lets Glide put the loaded drawable into the cover image as usual.
            return false;
          }
        });
      }
    }
    return convertView;
  }

  public int getViewTypeCount()
  {
    // This must cover every value getItemViewType returns, which are 0, 1 and 2.
    return 3;
  }

  private void init()
  {
  }

  public void removeMark(Mark mark)
  {
    synchronized (this.marks)
    {
      if ((mark == null) || (this.marks == null) || (this.marks.size() <= 0))
        return;
      Iterator<Mark> iterator = this.marks.iterator();
      while (iterator.hasNext())
      {
        Mark item = iterator.next();
        // Entries are matched by id, so a different instance with the same id is removed. Only the
        // first match is removed, and returning right after the removal keeps the iterator from
        // being used on the changed list.
        if (item.getId().equals(mark.getId()))
        {
          this.marks.remove(item);
          sortMarks();
          return;
        }
      }
    }
  }

  public void setSortOrder(int sortOrder)
  {
    this.sortOrder = sortOrder;
  }

  public void setSyncWithAccount(boolean syncWithAccount)
  {
    this.syncWithAccount = syncWithAccount;
  }

  public void sortMarks()
  {
    // Collections.sort is stable. The second pass runs only while a book is open and reorders by
    // BY_CURRENT_BOOK, while ties keep the default order from the first pass.
    Collections.sort(this.marks, MarkComparator.BY_DEFAULT);
    DatabaseHandler handler = DatabaseHandler.getInstance();
    if (handler.getCurrentBook() != null)
      Collections.sort(this.marks, MarkComparator.BY_CURRENT_BOOK);
  }

  public void updateMark(Mark mark)
  {
    synchronized (this.marks)
    {
      if (mark != null)
      {
        int size = this.marks.size();
        String id = mark.getId();
        int i = 0;
        // Unlike removeMark, every entry with the same id is replaced and the list is not
        // re-sorted; an id that is not present changes nothing.
        while (i < size)
        {
          if (this.marks.get(i).getId().equals(id))
            this.marks.set(i, mark);
          i += 1;
        }
      }
      return;
    }
  }

  public int getMarkCount()
  {
    synchronized (this.marks)
    {
      return this.marks.size();
    }
  }

  public int getItemViewType(int position)
  {
    DatabaseHandler handler = DatabaseHandler.getInstance();
    // The open-book check runs before the position check, so if the open book is in row 0 it gets
    // type 2 rather than 0.
    BookRecord currentBook = handler.getCurrentBook();
    Mark mark = (Mark)getItem(position);
    // the book that is currently open gets its own view type
    if ((currentBook != null) && (currentBook.getBookId() == mark.getBookId()))
      return 2;
    if (position == 0)
      return 0;
    return 1;
  }

  public Object getItem(int position)
  {
    synchronized (this.marks)
    {
      Object item;
      // Out-of-range positions return null instead of throwing; for example, position 3 in a
      // three-mark list returns null.
      if ((this.marks != null) && (position < this.marks.size()) && (position >= 0))
        item = this.marks.get(position);
      else
        item = null;
      return item;
    }
  }

  public long getItemId(int position)
  {
    // The id is just the position, so ids shift whenever the list is re-sorted.
    return position;
  }
}
