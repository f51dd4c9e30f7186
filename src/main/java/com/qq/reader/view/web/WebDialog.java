/*
 * Shows a title-less dialog with a close label above a JavaScript-enabled WebView, and sends every
 * way of closing it through requestDismiss. When show was given a handler, closing only sends
 * MSG_DISMISS and leaves it to the handler's owner to decide when to dismiss; without a handler,
 * the dialog dismisses itself. The overridden dismiss also stops page loading, and it is harmless
 * to call when the dialog is not showing.
 */
package com.qq.reader.view.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Web page in a dialog (activation page). Closing it, from its close button or from the page's
 * JavaScript (window.ReaderJs.close()), posts message 65541 to the handler given to show.
 */
public class WebDialog extends Dialog {
    public static final int MSG_DISMISS = 65541;
    private final WebView webView;
    private Handler handler;

    public WebDialog(Activity activity, int style) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView close = new TextView(activity);
        close.setText("关闭");
        close.setPadding(24, 16, 24, 16);
        close.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                requestDismiss();
            }
        });
        root.addView(close);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Exposed to page script under the name ReaderJs; only methods marked @JavascriptInterface
        // can be called from the page.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void close() {
                requestDismiss();
            }
        }, "ReaderJs");
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().heightPixels * 2 / 3));
        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back and other cancels also go through requestDismiss, so the handler hears about every
        // way the dialog is closed.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestDismiss();
            }
        });
    }

    private void requestDismiss() {
        if (handler != null) {
            // With a handler, only the message is sent, and the dialog stays up until something
            // calls dismiss.
            handler.sendEmptyMessage(MSG_DISMISS);
        } else {
            dismiss();
        }
    }

    /** Loads url and shows the dialog; handler receives the dismiss request. */
    public void show(String url, Handler handler) {
        // Stored before loading, so a close request made by the page goes to this handler.
        this.handler = handler;
        webView.loadUrl(url);
        show();
    }

    @Override
    public void dismiss() {
        // The guard makes a repeated dismiss, after the dialog is already gone, only stop loading.
        if (isShowing()) {
            super.dismiss();
        }
        webView.stopLoading();
    }
}
