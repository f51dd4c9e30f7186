/*
 * Builds a book-detail qurl from the id, source code and optional name and hands it to
 * QurlDispatcher. When dispatching throws, the failure is logged and the user sees a short toast
 * instead.
 */
package com.qq.reader.common.utils;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.qq.reader.qurl.JumpActivityParameter;
import com.qq.reader.qurl.QurlDispatcher;

/**
 * Jumps to pages of the full reader app; without that app a toast says the page is not available.
 */
public class JumpUtils {

    public static void openBookDetail(Activity activity, Long bookId, String name, int from, JumpActivityParameter param) {
        // A null name leaves out the name parameter. Otherwise the name is Uri-encoded so spaces
        // or an & in a title cannot split the query.
        String url = "uniteqqreader://nativepage/book/detail?bid=" + bookId + "&from=" + from
                + (name == null ? "" : "&name=" + Uri.encode(name));
        try {
            QurlDispatcher.dispatch(activity, url, param);
        } catch (Exception e) {
            Log.w("JumpUtils", "book detail not available: " + e);
            Toast.makeText(activity, "书籍详情暂不可用", Toast.LENGTH_SHORT).show();
        }
    }
}
