/*
 * Reads the book id, the finished flag and the title from the intent extras, then builds a
 * vertical layout in code with the title, a status line, an optional follow button and a back
 * button. Following goes through BookFollowHelper, and the button shows the followed state read
 * back from it. The result is set and the end page is reported to MonitorReporter during onCreate.
 */
package com.qq.reader.module.bookstore.qnative.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.common.monitor.MonitorReporter;
import com.qq.reader.cservice.bookfollow.BookFollowHelper;
import com.qq.reader.lite.tgxcj.R;

/**
 * The end page of a book (or of the chapters available so far): the finished book says so; an unfinished
 * one offers following it. Always returns RESULT_OK so the reader reloads the chapter info.
 */
public class NativeBookStoreEndPageActivity extends Activity {

    private long bookId;
    private Button followButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras become an empty Bundle, so the defaults below apply: bookId 0, finished
        // true and an empty title.
        Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        bookId = b.getLong("URL_BUILD_PERE_BOOK_ID");
        // Defaulting to true means an intent without the flag shows the finished text and no
        // follow button.
        boolean finished = b.getBoolean("LOCAL_STORE_KEY_IS_FINISH", true);
        // LOCAL_STORE_IN_TITLE is used first, then PARA_TYPE_BOOK_TITLE, and an empty string when
        // neither is present.
        String title = b.getString("LOCAL_STORE_IN_TITLE", b.getString("PARA_TYPE_BOOK_TITLE", ""));
        setTitle(title);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // setPadding takes pixels, so the spacing does not scale with screen density.
        root.setPadding(32, 64, 32, 32);
        TextView name = new TextView(this);
        name.setText(title);
        name.setTextSize(20);
        root.addView(name);
        TextView state = new TextView(this);
        state.setText(finished ? R.string.paypage_title_endpage : R.string.paypage_title_wait);
        state.setPadding(0, 24, 0, 24);
        root.addView(state);
        // The button exists only for an unfinished book with a positive id; updateFollow uses
        // followButton, so it must only be called from inside this branch.
        if (!finished && bookId > 0) {
            followButton = new Button(this);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookFollowHelper.follow(String.valueOf(bookId));
                    // The state is read back from the helper instead of being assumed; once
                    // followed, the button shows so and is disabled.
                    updateFollow();
                }
            });
            root.addView(followButton);
            updateFollow();
        }
        Button back = new Button(this);
        back.setText("返回阅读");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(back);
        setContentView(root);
        // Set during creation, so the result is RESULT_OK however the page is closed, the back key
        // included.
        setResult(RESULT_OK);
        MonitorReporter.reportEndPage(bookId, finished);
    }

    /**
     * Reads the follow state for the book id as a string and updates the button; it is only called
     * once followButton exists.
     */
    private void updateFollow() {
        boolean followed = BookFollowHelper.isFollowed(String.valueOf(bookId));
        followButton.setText(followed ? R.string.paypage_tip_ordered : R.string.paypage_ordernew);
        followButton.setEnabled(!followed);
    }
}
