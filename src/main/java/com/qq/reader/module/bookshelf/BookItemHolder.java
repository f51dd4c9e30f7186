/*
 * Looks up a shelf row's views once, so a recycled row can be bound again with setters that only
 * change text and visibility. Binding starts with setTitle, which resets the cover to the image
 * view; showDefaultCover can then swap in the book name. setDownloadState reads the bar's current
 * value for its "Started" text, so setDownloadProgress should run first for the percent shown to
 * be current.
 */
package com.qq.reader.module.bookshelf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qq.reader.common.download.task.state.TaskStateEnum;
import com.qq.reader.lite.tgxcj.R;

/**
 * Views of one shelf row (bookshelf_onlinebook_item).
 */
public class BookItemHolder {
    /**
     * Public so the caller can load the cover image into it directly; the other views are reached
     * only through the setters.
     */
    public ImageView coverImage;
    private final TextView coverName;
    private final TextView title;
    private final TextView subtitle;
    private final TextView lastRead;
    private final TextView readMark;
    private final TextView updateMark;
    private final TextView downloadState;
    private final ProgressBar downloadProgress;
    private final TextView label;

    public BookItemHolder(View row, Context context) {
        coverImage = (ImageView) row.findViewById(R.id.bookshelf_cover);
        coverName = (TextView) row.findViewById(R.id.bookshelf_cover_name);
        title = (TextView) row.findViewById(R.id.bookshelf_title);
        subtitle = (TextView) row.findViewById(R.id.bookshelf_subtitle);
        lastRead = (TextView) row.findViewById(R.id.bookshelf_last_read);
        readMark = (TextView) row.findViewById(R.id.bookshelf_read_mark);
        updateMark = (TextView) row.findViewById(R.id.bookshelf_update_mark);
        downloadState = (TextView) row.findViewById(R.id.bookshelf_download_state);
        downloadProgress = (ProgressBar) row.findViewById(R.id.bookshelf_download_progress);
        label = (TextView) row.findViewById(R.id.bookshelf_label);
    }

    /** Binding a row starts here, so a name cover left by a recycled row is cleared. */
    public void setTitle(String text) {
        title.setText(text);
        coverName.setVisibility(View.GONE);
        coverImage.setVisibility(View.VISIBLE);
    }

    public void setSubtitle(String text) {
        subtitle.setText(text == null ? "" : text);
    }

    public void setLastRead(boolean show) {
        lastRead.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setReadMark(boolean show) {
        readMark.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setUpdateMark(boolean show) {
        updateMark.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setLabel(String text) {
        label.setText(text);
        // The text is set even when empty or null, and the label is hidden in both of those cases.
        label.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** A null state hides the indicator; onlyIcon shows the state without the bar's percent. */
    public void setDownloadState(TaskStateEnum state, boolean onlyIcon, boolean finishedShown) {
        // text stays null for a null state and for any state not listed, and null hides the
        // indicator.
        String text = null;
        if (state != null) {
            switch (state) {
                case Prepared:
                case DeactivePrepared:
                case DeactiveStarted:
                    text = "等待下载";
                    break;
                case Started:
                    // The percent comes from the bar, e.g. progress 42 gives "下载中 42%".
                    text = onlyIcon ? "下载中" : "下载中 " + downloadProgress.getProgress() + "%";
                    break;
                case Paused:
                    text = "已暂停";
                    break;
                case Failed:
                    text = "下载失败";
                    break;
                case Installing:
                    text = "处理中";
                    break;
                case InstallCompleted:
                    // The bar is hidden on completion either way; finishedShown decides only
                    // whether "已下载" is shown.
                    text = finishedShown ? "已下载" : null;
                    downloadProgress.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        downloadState.setText(text);
        downloadState.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setDownloadProgress(boolean show, int percent, boolean onlyIcon) {
        // The value is clamped to 0..100, e.g. -5 becomes 0 and 130 becomes 100.
        downloadProgress.setProgress(Math.max(0, Math.min(100, percent)));
        // onlyIcon hides the bar even when show is true.
        downloadProgress.setVisibility(show && !onlyIcon ? View.VISIBLE : View.GONE);
    }

    /** No cover could be loaded: the book name stands in for it. */
    public void showDefaultCover(String bookName) {
        // The drawable is cleared so a recycled row does not keep the previous book's picture
        // under the name.
        coverImage.setImageDrawable(null);
        coverName.setText(bookName);
        coverName.setVisibility(View.VISIBLE);
    }
}
