/*
 * Keeps follow flags and known chapter counts in one private preferences file, keyed "follow_<id>"
 * and "count_<id>". The static follow methods reach the file through the application object and
 * write synchronously with commit. The instance chapter-count methods use the context kept at
 * construction and write with apply.
 */
package com.qq.reader.cservice.bookfollow;

import android.content.Context;
import android.content.SharedPreferences;

import com.qq.reader.ReaderApplication;

/**
 * Following ("追书") serial books: the followed book ids and the chapter count known for each, kept in the
 * "book_follow" preferences so that following survives restarts.
 */
public class BookFollowHelper {

    private static final String PREFS = "book_follow";

    private final Context context;

    public BookFollowHelper(Context context) {
        // Only the application context is kept, so an activity passed in is not retained.
        this.context = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isFollowed(String bookId) {
        return prefs(ReaderApplication.getApplicationImp()).getBoolean("follow_" + bookId, false);
    }

    public static void follow(String bookId) {
        prefs(ReaderApplication.getApplicationImp()).edit().putBoolean("follow_" + bookId, true).commit();
    }

    public static void unfollow(String bookId) {
        // Removing the key rather than storing false makes isFollowed fall back to its default of
        // false. The book's chapter count is left in place.
        prefs(ReaderApplication.getApplicationImp()).edit().remove("follow_" + bookId).commit();
    }

    /** Records the chapter count the reader knew before new chapters arrived (the new ones count from there). */
    public void updateChapterCount(String bookId, int knownCount) {
        prefs(context).edit().putInt("count_" + bookId, knownCount).apply();
    }

    /** -1 when not recorded. */
    public int getChapterCount(String bookId) {
        // The -1 default lets callers tell a book never recorded from one recorded with 0
        // chapters.
        return prefs(context).getInt("count_" + bookId, -1);
    }
}
