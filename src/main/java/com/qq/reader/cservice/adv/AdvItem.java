/*
 * Holds one ad as parsed from the service's JSON. Only the status can change, so that a
 * read/unread value stored on the device can replace the server's. fromJson builds the item, and
 * AdvManager then overrides its status from preferences and later stores changes to it.
 */
package com.qq.reader.cservice.adv;

import org.json.JSONObject;

/**
 * One ad: where it shows (position id), its text, image and link, and its status (0 = shown/read, 1 = new).
 */
public class AdvItem {

    private final long id;
    private final String position;
    private final String title;
    private final String imageUrl;
    private final String linkUrl;
    /**
     * Not final: AdvManager replaces the parsed status with the stored one, and callers change it
     * before updateAdv saves it.
     */
    private int status;

    public AdvItem(long id, String position, String title, String imageUrl, String linkUrl, int status) {
        this.id = id;
        this.position = position;
        this.title = title;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.status = status;
    }

    static AdvItem fromJson(JSONObject o) {
        // A missing image or link stays null, not an empty string. A missing status defaults to 1,
        // so such an ad counts as unread.
        return new AdvItem(o.optLong("id"), o.optString("position"), o.optString("title"), o.optString("image", null),
                o.optString("link", null), o.optInt("status", 1));
    }

    public long getId() {
        return id;
    }

    public String getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
