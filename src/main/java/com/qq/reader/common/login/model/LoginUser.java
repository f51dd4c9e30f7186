/*
 * Thin view over the private "login" SharedPreferences with no state of its own. Any number of
 * instances, built from any context, see the same account. signIn writes all five keys in one
 * edit, signOut clears the whole file, and the getters treat a missing token as signed out.
 * refreshLogin re-runs LoginHelper.login, which writes back through a new instance.
 */
package com.qq.reader.common.login.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.qq.reader.common.login.LoginHelper;

/**
 * The signed-in account, kept in the "login" preferences; a user without token is signed out.
 */
public class LoginUser {

    static final String PREFS = "login";

    private final SharedPreferences prefs;

    public LoginUser(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Signed in and the sign-in has not expired. */
    public boolean isLoginValid(Context context) {
        // A missing expire reads as 0, so without a stored expiry the sign-in is always invalid.
        return getToken() != null && prefs.getLong("expire", 0) > System.currentTimeMillis();
    }

    /** Signs in again (off the calling thread when async) to renew an expired sign-in. */
    public void refreshLogin(final Context context, boolean async) {
        // Synchronous mode blocks the caller on the network; the result code is dropped in both
        // modes.
        if (!async) {
            LoginHelper.login(context);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginHelper.login(context);
            }
        }, "refreshLogin").start();
    }

    /** null when signed out. */
    public String getAccountId() {
        // The uid stays hidden while no token is stored, even if a uid key exists.
        return getToken() == null ? null : prefs.getString("uid", null);
    }

    public String getAvatarUrl() {
        return prefs.getString("avatar", null);
    }

    public void setAvatarUrl(String url) {
        prefs.edit().putString("avatar", url).apply();
    }

    public void setNickName(String nick) {
        prefs.edit().putString("nick", nick).apply();
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    /** Stores a sign-in (token valid until expire, ms since epoch). */
    public void signIn(String uid, String nick, String avatar, String token, long expire) {
        prefs.edit().putString("uid", uid).putString("nick", nick).putString("avatar", avatar)
                .putString("token", token).putLong("expire", expire).commit();
    }

    public void signOut() {
        prefs.edit().clear().commit();
    }
}
