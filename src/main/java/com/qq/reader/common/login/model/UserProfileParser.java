/*
 * Updates nickname and avatar only when both objects exist, the code is 0 or missing, and a token
 * is stored. Empty or missing fields leave the stored values untouched.
 */
package com.qq.reader.common.login.model;

import org.json.JSONObject;

/**
 * Copies the profile answer {code 0, nickname, avatar, ...} of the server into the signed-in account.
 */
public class UserProfileParser {

    public static void parse(LoginUser user, JSONObject profile) {
        if (user == null || profile == null || profile.optInt("code", 0) != 0 || user.getToken() == null) {
            return;
        }
        String nick = profile.optString("nickname", "");
        if (nick.length() > 0) {
            user.setNickName(nick);
        }
        String avatar = profile.optString("avatar", "");
        if (avatar.length() > 0) {
            user.setAvatarUrl(avatar);
        }
    }
}
