/*
 * Composes book-server URLs from one base address kept under "server_url" in the private "config"
 * preferences. getServerUrl reads that value again on every call, so a change made through
 * setServerUrl shows up in the next URL built. With no application context or an empty stored
 * value it falls back to DEFAULT_SERVER_URL. Every public builder passes a fixed path and
 * name/value pairs to build, which appends them to the base.
 */
package com.qq.reader.appconfig;

import android.content.Context;
import android.net.Uri;

import com.qq.reader.ReaderApplication;

/**
 * Builds every book-server URL from one base address, the setting "server_url" in the "config" preferences.
 */
public class ContentUrlBuilder {

    public static final String PREFS = "config";
    public static final String KEY_SERVER_URL = "server_url";
    public static final String DEFAULT_SERVER_URL = "http://localhost:8080/";

    /** The base URL, always ending in "/". */
    public static String getServerUrl() {
        String url = null;
        Context ctx = ReaderApplication.getApplicationImp();
        if (ctx != null) {
            url = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, null);
        }
        if (url == null || url.length() == 0) {
            url = DEFAULT_SERVER_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public static void setServerUrl(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SERVER_URL, url).apply();
    }

    private static String build(String path, String... params) {
        StringBuilder sb = new StringBuilder(getServerUrl()).append(path);
        // params are read as name, value pairs: the first pair opens with '?' and later ones with
        // '&'. Only values are encoded, and an odd last name is dropped. For example,
        // build("book/chapter", "bid", "12", "cid", "3") gives base + "book/chapter?bid=12&cid=3".
        for (int i = 0; i + 1 < params.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
        }
        return sb.toString();
    }

    /** The web contents page (chapter list) of a book. */
    public static String buildContentsUrl(Context ctx, long bookId) {
        return build("book/contents", "bid", String.valueOf(bookId));
    }

    public static String buildBookIntroUrl(String bookId) {
        return build("book/intro", "bid", bookId);
    }

    public static String buildChapterListUrl(String bookId) {
        return build("book/chapters", "bid", bookId);
    }

    public static String buildChapterUrl(String bookId, int chapterId) {
        return build("book/chapter", "bid", bookId, "cid", String.valueOf(chapterId));
    }

    /** The whole book as one file (all chapters joined). */
    public static String buildBookFileUrl(String bookId) {
        return build("book/file", "bid", bookId);
    }

    public static String buildVoteUrl(long bookId) {
        return build("book/vote", "bid", String.valueOf(bookId));
    }

    public static String buildCoverUrl(long bookId) {
        return build("book/cover", "bid", String.valueOf(bookId));
    }

    /** Cloud reading progress of a book: GET reads it, POST "bid=..&chapter=..&offset=.." stores it. */
    public static String buildCloudProgressUrl(String bookId) {
        return build("cloud/progress", "bid", bookId);
    }

    public static String buildProfileUrl() {
        return build("user/profile");
    }
}
