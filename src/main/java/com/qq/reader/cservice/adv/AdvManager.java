/*
 * Fetches the ad list and the announced update types in one request and rebuilds a process-wide
 * cache under the instance lock. Position queries are then answered from that cache. Statuses are
 * kept in SharedPreferences keyed by ad id, so a status saved through updateAdv overrides the
 * server's on every later fetch. The static helpers only read the cache, so they see nothing until
 * getAdvList has run successfully at least once.
 */
package com.qq.reader.cservice.adv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Ads of the app, fetched from the ad service ("adv/list" on the server: {"items":[..],"updates":[..]})
 * and cached; each ad's status is kept in the "adv" preferences.
 */
public class AdvManager {

    /** Position of the title-bar avatar ad. */
    public static final String POSITION_AVATAR = "100201";

    /**
     * Created lazily; the context passed to getInstance is used only on the first call.
     */
    private static AdvManager instance;

    private final SharedPreferences prefs;
    private final List<AdvItem> items = new ArrayList<AdvItem>();
    private final List<String> updates = new ArrayList<String>();

    private AdvManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("adv", Context.MODE_PRIVATE);
    }

    public static synchronized AdvManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdvManager(context);
        }
        return instance;
    }

    /** The ads of a position, fetched from the service (not on the main thread); cached ones on failure. */
    public List<AdvItem> getAdvList(String positionId) {
        try {
            // This is a blocking network call. Any exception from the request or the parsing falls
            // through to the catch, and a failure before items.clear leaves the previous cache
            // intact.
            String body = ReaderProtocolTask.request(ContentUrlBuilder.getServerUrl() + "adv/list", null);
            JSONObject json = new JSONObject(body);
            JSONArray arr = json.optJSONArray("items");
            JSONArray up = json.optJSONArray("updates");
            // Both lists are rebuilt under the instance lock, the same lock that cached and
            // hasUpdate take, so other threads do not read them while they are being refilled.
            synchronized (this) {
                items.clear();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    AdvItem item = AdvItem.fromJson(arr.getJSONObject(i));
                    // The stored status, keyed "status_<id>", wins over the server's; the server's
                    // value is only the default for ads never saved.
                    item.setStatus(prefs.getInt("status_" + item.getId(), item.getStatus()));
                    items.add(item);
                }
                updates.clear();
                for (int i = 0; up != null && i < up.length(); i++) {
                    updates.add(up.getString(i));
                }
            }
        } catch (Exception e) {
            Log.w("AdvManager", "ads not fetched: " + e);
        }
        // Reached on success and on failure alike, so a failed fetch returns what the last good
        // fetch cached, or an empty list.
        return cached(positionId);
    }

    /**
     * Returns a new list so callers can iterate it without the lock. The AdvItem objects are
     * shared with the cache, so setStatus on them also changes the cached ads.
     */
    private synchronized List<AdvItem> cached(String positionId) {
        List<AdvItem> list = new ArrayList<AdvItem>();
        for (AdvItem item : items) {
            if (item.getPosition().equals(positionId)) {
                list.add(item);
            }
        }
        return list;
    }

    /** Keeps the ad's status. */
    public void updateAdv(AdvItem item) {
        if (item != null) {
            // apply writes in the background. The in-memory item already carries the new status,
            // and the next fetch reads it back under the same key.
            prefs.edit().putInt("status_" + item.getId(), item.getStatus()).apply();
        }
    }

    /**
     * Never triggers a fetch: it returns the first cached ad of the avatar position, or null.
     */
    public static AdvItem getAvatarAdv() {
        List<AdvItem> list = getInstance(ReaderApplication.getApplicationImp()).cached(POSITION_AVATAR);
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean isAdvUnread(AdvItem item) {
        // Any status other than 0 counts as unread, not only 1.
        return item != null && item.getStatus() != 0;
    }

    /** Whether the service announced an update of this type (e.g. "TYPE_SKIN_LIST_UPDATE"). */
    public static boolean hasUpdate(String type) {
        AdvManager m = getInstance(ReaderApplication.getApplicationImp());
        synchronized (m) {
            return m.updates.contains(type);
        }
    }
}
