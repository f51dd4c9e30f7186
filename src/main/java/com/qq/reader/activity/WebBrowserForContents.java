/*
 * Hosts a WebView for an online book's contents page. Links with the reader scheme are caught and
 * turned into an OnlineTag for ReaderPageActivity, while every other link loads in place. Back
 * steps through the page history before leaving the screen, and the WebView is destroyed with the
 * screen.
 */
package com.qq.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.cservice.onlineread.OnlineTag;

/**
 * The web contents page of an online book (extra "com.qq.reader.WebContent" = its URL). A chapter link
 * "reader://read?bid=..&cid=.." opens that chapter in the reader.
 */
public class WebBrowserForContents extends Activity {

    public static final String EXTRA_URL = "com.qq.reader.WebContent";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only scheme "reader" with host "read" is taken over; returning false lets the
                // WebView load any other URL itself.
                Uri uri = Uri.parse(url);
                if ("reader".equals(uri.getScheme()) && "read".equals(uri.getHost())) {
                    openChapter(uri);
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /** Opens the chapter of a "reader://read?bid=..&cid=.." link online. */
    void openChapter(Uri uri) {
        // A link without "bid" is ignored and the page stays open.
        String bookId = uri.getQueryParameter("bid");
        if (bookId == null) {
            return;
        }
        int chapter = 1;
        try {
            // A missing cid reaches parseInt as null and throws just as a non-number does, so both
            // cases fall back to chapter 1.
            chapter = Integer.parseInt(uri.getQueryParameter("cid"));
        } catch (Exception e) {
            // no or bad chapter: the first
        }
        // the stored tag keeps name, author and count; the picked chapter opens from its start
        OnlineTag tag = BookDbHandler.getInstance().getOnlineTag(bookId);
        // Read position 0L opens the picked chapter at its start.
        tag = (tag != null ? tag.copy() : new OnlineTag(bookId, "", 0L)).setCurChapter(chapter).setReadPosition(0L);
        Intent intent = new Intent(this, ReaderPageActivity.class);
        intent.putExtra("com.qq.reader.fromonline", true);
        intent.putExtra("com.qq.reader.OnlineTag", tag);
        // a chapter picked here is opened as is, not replaced by the stored tag
        intent.putExtra("com.qq.reader.OnlineTag.web.chapter", true);
        // With CLEAR_TOP, a reader already in the task has the screens above it removed instead of
        // another reader being stacked; finish closes this page in either case.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
