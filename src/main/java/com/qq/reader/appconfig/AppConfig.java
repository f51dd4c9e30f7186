/*
 * Reading, window and guide settings, each stored under its own key in the private "config"
 * preferences and read back by static getters with defaults. Several values also live in static
 * mirror fields of AppConfigHolder. init and getReadConfig reload these fields from storage, and
 * the matching save and set methods update the field and storage together, so writing a key any
 * other way leaves its field stale. ReadConfig copies the fields into final fields when it is
 * built. The other holder subclasses add nothing.
 */
package com.qq.reader.appconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.login.model.LoginUser;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Reading settings kept in the "config" preferences. The static fields mirror the stored values
 * and are filled by init / the load methods.
 */
public class AppConfig {

    public static final String PREFS = "config";

    /**
     * Goes through the application context, so the same preferences are used whatever Context is
     * passed.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loads every mirrored setting from the preferences. */
    public static void init(Context ctx) {
        // Called for its side effect of filling the typography fields; the returned snapshot is
        // dropped.
        AppConfigHolder.getReadConfig(ctx);
        AppConfigHolder.orientation = AppConfigHolder.getOrientation(ctx);
        AppConfigHolder.sensorMode = prefs(ctx).getBoolean("sensor_mode", false);
        // The finger guide shows until setFingerGuideShown has stored true.
        CommonConfig.showFingerGuide = !prefs(ctx).getBoolean("finger_guide_shown", false);
    }

    public static class AppConfigHolder {
        public static int themeMode;
        public static int pageStyle;
        public static int pageMargin;
        public static int pageSpacing;
        public static boolean nightMode;
        public static boolean themeFlag;
        /**
         * Portrait (1) until init reads the stored value.
         */
        public static int orientation = 1;
        public static boolean sensorMode;
        public static float fontSize;
        public static int lineSpace;
        public static boolean hasNewMessage;
        public static boolean protocolRedDot;

        static float density(Context ctx) {
            return ctx.getResources().getDisplayMetrics().density;
        }

        /**
         * The editor call is picked from the runtime type of the boxed value: anything not
         * Boolean, Float, Long or String is cast to Integer. apply writes to disk in the
         * background, but reads that follow already see the new value.
         */
        static void put(Context ctx, String key, Object v) {
            SharedPreferences.Editor e = prefs(ctx).edit();
            if (v instanceof Boolean) {
                e.putBoolean(key, (Boolean) v);
            } else if (v instanceof Float) {
                e.putFloat(key, (Float) v);
            } else if (v instanceof Long) {
                e.putLong(key, (Long) v);
            } else if (v instanceof String) {
                e.putString(key, (String) v);
            } else {
                e.putInt(key, (Integer) v);
            }
            e.apply();
        }

        // window
        public static boolean isFullScreen(Context ctx) {
            return prefs(ctx).getBoolean("full_screen", false);
        }

        public static void setFullScreen(Context ctx, boolean on) {
            put(ctx, "full_screen", on);
        }

        public static boolean isImmersiveFullScreen(Context ctx) {
            return prefs(ctx).getBoolean("immersive", false);
        }

        public static void setImmersiveFullScreen(Context ctx, boolean on) {
            put(ctx, "immersive", on);
        }

        /** The navigation bar is hidden only in immersive full screen. */
        public static boolean isNavigationBarShown(Context ctx) {
            // With full screen on and immersive off the bar still shows; it is hidden only when
            // both are true.
            return !(isFullScreen(ctx) && isImmersiveFullScreen(ctx));
        }

        /** 0 = two pages side by side (split screen), 1 = one page. */
        public static int getScreenMode(Context ctx) {
            return prefs(ctx).getInt("screen_mode", 1);
        }

        public static boolean isSplitScreen(Context ctx) {
            return getScreenMode(ctx) == 0;
        }

        /** Locked unless the orientation follows the sensor. */
        public static boolean isOrientationLocked(Context ctx) {
            // Every value except 4 counts as locked, landscape 0 and portrait 1 included.
            return getOrientation(ctx) != 4;
        }

        // orientation: ActivityInfo.SCREEN_ORIENTATION_* values (0 landscape, 1 portrait, 4 sensor)
        public static int getOrientation(Context ctx) {
            return prefs(ctx).getInt("orientation", 1);
        }

        public static void setOrientation(Context ctx, int value) {
            // Updates the static field as well as storage.
            orientation = value;
            put(ctx, "orientation", value);
        }

        /** Background (page theme) index 0..8 chosen in the panels; same value as themeMode. */
        public static int getScreenDirection(Context ctx) {
            return loadThemeMode(ctx);
        }

        public static void saveScreenDirection(Context ctx, int value) {
            themeMode = value;
            put(ctx, "theme_mode", value);
        }

        public static void saveSensorMode(Context ctx, boolean on) {
            sensorMode = on;
            put(ctx, "sensor_mode", on);
        }

        // reading
        public static int getReadMode(Context ctx) {
            return prefs(ctx).getInt("read_mode", 0);
        }

        public static void setReadMode(Context ctx, int mode) {
            put(ctx, "read_mode", mode);
        }

        public static int getViewMode(Context ctx) {
            return prefs(ctx).getInt("view_mode", 0);
        }

        /** 0 = follow the system brightness, 1 = own brightness level. */
        public static int getBrightnessMode(Context ctx) {
            return prefs(ctx).getInt("brightness_mode", 0);
        }

        public static void setBrightnessMode(Context ctx, int mode) {
            put(ctx, "brightness_mode", mode);
        }

        /** Own brightness level 0..100. */
        public static int getBrightness(Context ctx) {
            return prefs(ctx).getInt("brightness", 60);
        }

        public static void setBrightness(Context ctx, int level) {
            // Clamped to 1..100 before storing: 0 becomes 1 and 150 becomes 100.
            put(ctx, "brightness", Math.max(1, Math.min(100, level)));
        }

        public static void setNightMode(Context ctx, boolean on) {
            // Both flags take the same value, which getReadConfig also keeps equal.
            nightMode = on;
            themeFlag = on;
            put(ctx, "night_mode", on);
        }

        /** Reloads every typography field from the preferences and returns them as one value. */
        public static ReadConfig getReadConfig(Context ctx) {
            themeMode = loadThemeMode(ctx);
            fontSize = loadTextSize(ctx);
            lineSpace = loadLineSpacing(ctx);
            pageStyle = loadPageStyle(ctx);
            pageMargin = loadPageMargin(ctx);
            pageSpacing = loadPageSpacing(ctx);
            nightMode = prefs(ctx).getBoolean("night_mode", false);
            themeFlag = nightMode;
            return new ReadConfig();
        }

        // typography
        public static int loadThemeMode(Context ctx) {
            return prefs(ctx).getInt("theme_mode", 0);
        }

        /** Line spacing in px. */
        public static int loadLineSpacing(Context ctx) {
            // The default is 8 dp in px, for example 16 at density 2.0. It is computed on each
            // read and never stored.
            return prefs(ctx).getInt("line_space", (int) (8 * density(ctx)));
        }

        /** Page-turn animation: 0 none, 1 slide, 2 cover. */
        public static int loadPageStyle(Context ctx) {
            return prefs(ctx).getInt("page_style", 1);
        }

        public static void savePageStyle(Context ctx, int style) {
            pageStyle = style;
            put(ctx, "page_style", style);
        }

        /** Side margin in px. */
        public static int loadPageMargin(Context ctx) {
            // The default is 16 dp in px, for example 48 at density 3.0.
            return prefs(ctx).getInt("page_margin", (int) (16 * density(ctx)));
        }

        public static void savePageMargin(Context ctx, int px) {
            pageMargin = px;
            put(ctx, "page_margin", px);
        }

        /** Extra space between paragraphs in px; 0 with animation on lets the seek bar jump directly. */
        public static int loadPageSpacing(Context ctx) {
            return prefs(ctx).getInt("page_spacing", 0);
        }

        public static void savePageSpacing(Context ctx, int px) {
            pageSpacing = px;
            put(ctx, "page_spacing", px);
        }

        /** Text size in px. */
        public static float loadTextSize(Context ctx) {
            // The default is 18 dp in px, for example 54 at density 3.0.
            return prefs(ctx).getFloat("font_size", 18 * density(ctx));
        }

        public static boolean isPageAnimationEnabled(Context ctx) {
            // Style 0 means no animation, and any other value counts as on.
            return loadPageStyle(ctx) != 0;
        }

        // taps
        public static boolean isLeftTapNextPage(Context ctx) {
            return prefs(ctx).getBoolean("left_tap_next", false);
        }

        public static boolean isMiddleTouchDisabled(Context ctx) {
            return prefs(ctx).getBoolean("middle_touch_disabled", false);
        }

        // guides
        public static void setFingerGuideShown(Context ctx) {
            CommonConfig.showFingerGuide = false;
            put(ctx, "finger_guide_shown", true);
        }

        public static boolean isMoreGuideShown(Context ctx) {
            return prefs(ctx).getBoolean("more_guide_shown", false);
        }

        public static void setMoreGuideShown(Context ctx) {
            put(ctx, "more_guide_shown", true);
        }

        public static boolean isCatalogGuideShown(Context ctx) {
            return prefs(ctx).getBoolean("catalog_guide_shown", false);
        }

        public static void setCatalogGuideShown(Context ctx) {
            put(ctx, "catalog_guide_shown", true);
        }

        // light sensor, statistics day, shelf
        public static boolean isSensorAllowed(Context ctx) {
            // Allowed when the key was never set.
            return prefs(ctx).getBoolean("light_sensor_hint", true);
        }

        public static void setLightSensorHint(Context ctx, boolean on) {
            put(ctx, "light_sensor_hint", on);
        }

        public static int getLastReportDay(Context ctx) {
            return prefs(ctx).getInt("report_day", 0);
        }

        public static void updateReportDay(Context ctx) {
            // Stores the day of the year (1..366), so the same day in a different year compares
            // equal.
            put(ctx, "report_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        }

        public static void saveFontSize(Context ctx, float size) {
            // Sizes of 0 or less are ignored, leaving the field and storage as they were.
            if (size > 0) {
                fontSize = size;
                put(ctx, "font_size", size);
            }
        }

        public static void saveLineSpace(Context ctx, int px) {
            // The same rule as saveFontSize: 0 or less is ignored.
            if (px > 0) {
                lineSpace = px;
                put(ctx, "line_space", px);
            }
        }

        /** Sony devices need the backlight workaround on pause. */
        public static boolean isSpecialDevice(Context ctx) {
            return "Sony".equalsIgnoreCase(Build.MANUFACTURER);
        }

        public static void addShelfBookId(Context ctx, String bookId) {
            // The set from getStringSet is copied before adding, because the preferences API
            // forbids changing the instance it returns; a repeated id collapses in the set.
            Set<String> ids = new HashSet<String>(prefs(ctx).getStringSet("shelf_book_ids", new HashSet<String>()));
            ids.add(bookId);
            prefs(ctx).edit().putStringSet("shelf_book_ids", ids).apply();
        }

        public static boolean isVolumeKeyPage(Context ctx) {
            return prefs(ctx).getBoolean("volume_key_page", true);
        }

        public static void setThemeFlag(Context ctx, boolean on) {
            // Same as setNightMode: sets both flags and the stored night mode.
            setNightMode(ctx, on);
        }

        /** Cloud sync key: the signed-in account, "" when signed out. */
        public static String getUserKey(Context ctx) {
            LoginUser user = LoginHelper.getLoginUser();
            return user == null || user.getAccountId() == null ? "" : user.getAccountId();
        }

        // shelf / title bar
        public static long getBookOperateTime(Context ctx, String accountId, long bookId) {
            // The key joins account and book id: account "a" and book 7 give "op_time_a_7". A pair
            // never stored gives 0.
            return prefs(ctx).getLong("op_time_" + accountId + "_" + bookId, 0L);
        }

        public static boolean hasAccountRedDot(Context ctx) {
            return prefs(ctx).getBoolean("account_red_dot", false);
        }
    }

    /** Settings snapshot returned by getReadConfig; its static names are AppConfigHolder's. */
    public static class ReadConfig extends AppConfigHolder {
        /**
         * These initializers read the static fields when the object is built, so a ReadConfig
         * keeps the values of that moment even if the fields change later.
         */
        public final float textSize = fontSize;
        public final int lineSpacing = lineSpace;
        public final int theme = themeMode;
        public final int style = pageStyle;
        public final int margin = pageMargin;
        public final int spacing = pageSpacing;
        public final boolean night = nightMode;
    }

    public static class ReadSettings extends AppConfigHolder {
    }

    public static class ReaderSetting extends AppConfigHolder {
    }

    public static class UserConfig {
        public static String getUserId(Context ctx) {
            return AppConfigHolder.getUserKey(ctx);
        }
    }
}
