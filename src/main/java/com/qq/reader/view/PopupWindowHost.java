/*
 * Provides an in-book search panel with a text field and button, a status line and a scrolling
 * list of hits. search runs the parser's search on ReaderTaskRunner and posts the hits back to the
 * main thread, where only the latest search is shown. Clicking a hit passes its SearchResult to
 * the MenuListener, and dismissing the panel reports menu id 1. setBookParser must be called
 * before searching, or every search finds nothing.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.readengine.fileparse.BookParser;
import com.qq.reader.readengine.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

/** In-book search box: finds a key through the parser's search and hands the chosen hit to the listener. */
public class PopupWindowHost extends ReaderPanel {

    public interface MenuListener {
        void onSearchResult(SearchResult result);

        void onMoreMenuDismissed(int menuId);
    }

    /**
     * The upper limit passed to the parser; reaching it makes the status say that only the first
     * hits are shown.
     */
    static final int MAX_HITS = 100;

    private final EditText input;
    private final TextView status;
    private final LinearLayout results;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set on the UI thread and its value is read into the background task.
     */
    private volatile BookParser parser;
    private MenuListener listener;
    /**
     * Incremented for each search, so results from an older, slower search are dropped.
     */
    private int searchId;

    public PopupWindowHost(Activity activity) {
        super(activity, Gravity.TOP, true);
        LinearLayout bar = row(root);
        input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("输入要查找的文字");
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        button(bar, "搜索", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(input.getText().toString());
            }
        });
        status = label(root, "");
        ScrollView scroll = new ScrollView(activity);
        results = new LinearLayout(activity);
        results.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(results);
        // The result list gets half the screen height, so a long list of hits scrolls instead of
        // growing the dialog.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().heightPixels / 2));
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onMoreMenuDismissed(1);
                }
            }
        });
    }

    public void setBookParser(BookParser parser) {
        this.parser = parser;
    }

    public void setListener(MenuListener l) {
        listener = l;
    }

    public boolean isVisible() {
        // True only while the dialog is showing and its decor view is visible.
        return isShowing() && getWindow().getDecorView().getVisibility() == View.VISIBLE;
    }

    /** Searches in the background; hits appear as a list, a click on one hands it to the listener. */
    void search(final String key) {
        // Old hits are cleared even when the key turns out to be empty.
        results.removeAllViews();
        if (key == null || key.trim().length() == 0) {
            status.setText("请输入关键字");
            return;
        }
        status.setText("正在搜索…");
        // Captures the id and the parser on the UI thread; the task then works only with these
        // copies.
        final int id = ++searchId;
        final BookParser p = parser;
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                // A null parser gives an empty list, so the status shows the not-found text.
                final List<SearchResult> hits = p == null ? new ArrayList<SearchResult>() : p.search(key.trim(), MAX_HITS);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread; if another search started in the meantime,
                        // searchId has moved on and these hits are discarded.
                        if (id == searchId) {
                            showResults(hits);
                        }
                    }
                });
            }
        });
    }

    private void showResults(List<SearchResult> hits) {
        // For example, 37 hits show a count of 37, while 100 hits show the count plus a note that
        // only the first 100 are listed.
        status.setText(hits.isEmpty() ? "没有找到" : "找到" + hits.size() + "处"
                + (hits.size() >= MAX_HITS ? "（仅显示前" + MAX_HITS + "处）" : ""));
        for (final SearchResult r : hits) {
            TextView t = label(results, r.getTitle() + "\n" + r.getText());
            t.setClickable(true);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSearchResult(r);
                    }
                }
            });
        }
    }
}
