/*
 * Top-right popup with a "more" toggle that shows or hides a list of item buttons. Each item
 * reports its numeric id and the clicked view to the listener. Which detail item appears depends
 * on readMode and the current mark, and a cloud-sync label sits at the end of the list. The list
 * starts collapsed, and the cloud label starts hidden.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.framework.mark.Mark;

/**
 * The "more" menu at the top right: a toggle that expands a list of items
 * (1000 leave the book, 1003 show/hide the top bar, 1004/1008 book detail).
 */
public class LightPanel extends ReaderPanel {

    public interface OnItemClickListener {
        void onItemClick(int id, View view);
    }

    private final LinearLayout list;
    private final TextView cloudLabel;
    private OnItemClickListener listener;

    public LightPanel(Activity activity, int readMode, boolean isChapterBook, Mark currentMark) {
        super(activity, Gravity.TOP | Gravity.RIGHT, false);
        // Fixed width of 160dp; the height follows the content.
        getWindow().setLayout(dp(160), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        button(row(root), "更多", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press of the toggle flips the list between shown and hidden.
                setExpanded(list.getVisibility() != View.VISIBLE);
            }
        });
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        addItem(1000, "返回书架");
        addItem(1003, "工具栏");
        // Reading mode 1 gets item 1008. Otherwise, item 1004 is added only when the mark has a
        // positive book id, and with neither there is no detail item.
        if (readMode == 1) {
            addItem(1008, "书籍详情");
        } else if (currentMark != null && currentMark.getBookId() > 0) {
            addItem(1004, "书籍详情");
        }
        // The label lives inside the list, so it is visible only when the list is expanded and
        // setCloudMark(true) was called. The text depends on isChapterBook.
        cloudLabel = label(list, isChapterBook ? "云端书签已同步" : "云端进度已同步");
        cloudLabel.setVisibility(View.GONE);
        // Starts collapsed; only the toggle row shows until it is pressed.
        setExpanded(false);
    }

    private void addItem(final int id, String label) {
        button(row(list), label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Clicks before a listener is set are ignored.
                    listener.onItemClick(id, v);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    public void setCloudMark(boolean cloud) {
        cloudLabel.setVisibility(cloud ? View.VISIBLE : View.GONE);
    }

    public void setExpanded(boolean expanded) {
        list.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
