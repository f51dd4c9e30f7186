/*
 * Builds the end-of-book view in code as a centred vertical column: a title, the book name, a
 * message and two buttons. The title and message depend on the finished flag, which separates a
 * finished book from one with more chapters to come. loadData fills the text from the current
 * book. The back button collapses the nearest enclosing FlipLayout, and the other button finishes
 * the activity. The constructor leaves finished set, so callers pass false through show or
 * setFinished for an unfinished book.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.readengine.model.IBook;

/** End page of the book (right view of the flip container): finished / to be continued, back or leave. */
public class ReaderEndPager {
    private final Activity activity;
    private final LinearLayout root;
    private final TextView title, bookName, message;
    private final Button backButton, leaveButton;
    private IBook book;
    private boolean finished = true;

    public ReaderEndPager(Activity activity) {
        this.activity = activity;
        float d = activity.getResources().getDisplayMetrics().density;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Clickable, so touches on empty space are consumed here instead of reaching the views
        // behind.
        root.setClickable(true);
        // text() appends to root, so creation order is the on-screen order: title, book name,
        // message, then the buttons.
        title = text(22, d);
        bookName = text(16, d);
        message = text(14, d);
        backButton = new Button(activity);
        backButton.setText("返回阅读");
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Walks up from root at click time; if the view is not inside a FlipLayout,
                // nothing happens.
                FlipLayout flip = findFlip();
                if (flip != null) {
                    flip.collapse();
                }
            }
        });
        leaveButton = new Button(activity);
        leaveButton.setText("返回书架");
        leaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReaderEndPager.this.activity.finish();
            }
        });
        // Both buttons are 200dp wide with a 16dp top margin; the leave button gets a copy of
        // these params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (200 * d), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (16 * d);
        root.addView(backButton, lp);
        root.addView(leaveButton, new LinearLayout.LayoutParams(lp));
        // Sets the top padding, the colours and the finished state once, so the view is complete
        // before it is attached.
        updateLayout(activity.getResources().getConfiguration());
        refresh();
        show(true);
    }

    private TextView text(int sp, float d) {
        TextView t = new TextView(activity);
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * d);
        root.addView(t, lp);
        return t;
    }

    private FlipLayout findFlip() {
        // Checks each ancestor in turn, nearest first, and returns the first FlipLayout it finds.
        for (ViewParent p = root.getParent(); p != null; p = p.getParent()) {
            if (p instanceof FlipLayout) {
                return (FlipLayout) p;
            }
        }
        return null;
    }

    public View getView() {
        return root;
    }

    /** Fills the texts from the book and the end state. */
    public void loadData() {
        String name = book != null ? book.getBookName() : null;
        // A name such as X shows as 《X》; a null or empty name clears the line.
        bookName.setText(name != null && name.length() > 0 ? "《" + name + "》" : "");
        message.setText(finished ? "感谢阅读，本书已读完" : "更多章节敬请期待");
    }

    /** The end pager starts to come in. */
    public void onShow() {
        // Reloads the text and colours, so changes to the book or to night mode since the last
        // show appear.
        loadData();
        refresh();
    }

    public void show(boolean isEnd) {
        setFinished(isEnd);
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        // The title comes from string resources, while the message is set by loadData.
        title.setText(finished ? R.string.paypage_title_endpage : R.string.paypage_title_wait);
        loadData();
    }

    public boolean isFinished() {
        return finished;
    }

    public void setBook(IBook book) {
        this.book = book;
        loadData();
    }

    /** Day/night colours. */
    public void refresh() {
        boolean night = AppConfig.AppConfigHolder.nightMode;
        // The colours follow the global night flag as read at each call.
        root.setBackgroundColor(night ? 0xFF1C1C1E : 0xFFF3EBD7);
        int c = night ? 0xFF8E8E93 : 0xFF2B2B2B;
        title.setTextColor(c);
        bookName.setTextColor(c);
        message.setTextColor(night ? 0xFF6C6C70 : Color.GRAY);
    }

    public void refreshLayout() {
        root.requestLayout();
    }

    /** Top space by orientation: less in landscape. */
    public void updateLayout(Configuration config) {
        float d = activity.getResources().getDisplayMetrics().density;
        boolean land = config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The top padding is 24dp in landscape and 96dp otherwise, which at density 2 is 48px or
        // 192px. A null configuration counts as portrait.
        root.setPadding(0, (int) ((land ? 24 : 96) * d), 0, 0);
        root.requestLayout();
    }
}
