/*
 * Static sign-in facade with no state of its own. Every call builds a fresh LoginUser over the
 * same preferences, so the account lives only there. login asks the server, parses its JSON answer
 * and stores the account with signIn. isLoggedIn and tryAutoLogin read the stored token and
 * expiry, and logout clears local state before telling the server.
 */
package com.qq.reader.common.login;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.login.model.LoginUser;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

import org.json.JSONObject;

/**
 * Sign-in state of the app. Signing in asks the sign-in service (the stand-in at "user/login" on the
 * server); the account is then kept in the "login" preferences.
 */
public class LoginHelper {

    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_CANCELLED = 3;

    private static Context context() {
        return ReaderApplication.getApplicationImp();
    }

    public static boolean isLoggedIn() {
        // Only the token decides here, so an expired token still counts as logged in, unlike
        // isLoginValid.
        return getLoginUser().getToken() != null;
    }

    /** The account (never null; signed out when it has no token). */
    public static LoginUser getLoginUser() {
        return new LoginUser(context());
    }

    public static void logout() {
        // Local preferences are cleared first, so the user is signed out even when the request
        // below throws.
        getLoginUser().signOut();
        try {
            ReaderProtocolTask.request(ContentUrlBuilder.getServerUrl() + "user/logout", "");
        } catch (Exception e) {
            // the local sign-out is what counts
        }
    }

    /**
     * Renews a stored sign-in without asking the user: true when signed in and valid (the stored
     * account's session is kept), false when there is none or it has expired.
     */
    public static boolean tryAutoLogin(Activity activity, Boolean silent) {
        LoginUser user = getLoginUser();
        return user.getToken() != null && user.isLoginValid(activity);
    }

    /** Signs in (blocking, not on the main thread): 1 signed in, 2 failed, 3 cancelled. */
    public static int login(Context ctx) {
        try {
            // Blocks the calling thread on the network; request uses a 10 s connect and a 15 s
            // read timeout.
            String body = ReaderProtocolTask.request(ContentUrlBuilder.getServerUrl() + "user/login", "device=reader");
            JSONObject json = new JSONObject(body);
            // A missing code reads as -1 and so fails. Code 0 succeeds, 3 maps to cancelled, and
            // anything else to failed.
            int code = json.optInt("code", -1);
            if (code == 0) {
                new LoginUser(ctx).signIn(json.optString("uid"), json.optString("nick"), json.optString("avatar", null),
                        json.optString("token"), json.optLong("expire", System.currentTimeMillis() + 86400000L));
                return RESULT_OK;
            }
            return code == 3 ? RESULT_CANCELLED : RESULT_FAILED;
        } catch (Exception e) {
            Log.w("LoginHelper", "login failed: " + e);
            return RESULT_FAILED;
        }
    }
}
