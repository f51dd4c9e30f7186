/*
 * Static helpers the reader screen calls. Brightness, full-screen and navigation-bar state are
 * read from AppConfig.AppConfigHolder settings and applied to the activity window.
 * applyDisplaySettings runs setBacklight, updateStatusBar (which delegates to UiUtils) and
 * updateNavigationBar in turn, so all three follow the same stored settings. The remaining helpers
 * wrap the book database, files and the content resolver, or start other apps, the book detail
 * page or a recharge request; startCharge runs its request on ReaderTaskRunner and reports back on
 * the activity's UI thread.
 */
package com.qq.reader.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qq.reader.ReaderApplication;
import com.qq.reader.activity.ReaderBaseActivity;
import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.db.handle.BookDbHandler;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.login.LoginCallback;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.qurl.JumpActivityParameter;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reader helpers: window/brightness settings, files, tags, external apps. */
public class ReaderUtils {

    /** Settings snapshot taken when the reader view is built. */
    public static AppConfig.ReadConfig readConfig;

    /** A middle-area touch opens the reader menu unless the activity is closing. */
    public static void handleMiddleTouch(Activity activity, int cmd) {
        if (activity != null && !activity.isFinishing()) {
            activity.openOptionsMenu();
        }
    }

    public static int getNavigationBarHeight(Activity activity) {
        // Looks the platform dimension up by name at run time. When the system defines no
        // navigation_bar_height resource the id is 0 and the height is reported as 0.
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** File path of a content://media Uri, or the Uri path when the store has none. */
    public static String getPathFromUri(Uri uri) {
        Cursor c = null;
        try {
            // Only the DATA column is queried. Any failure is logged and falls through to
            // uri.getPath(), and the cursor is closed in finally on every path.
            c = ReaderApplication.getApplicationImp().getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // A missing row or a null DATA value also falls back to the Uri path.
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.e("ReaderUtils", "getPathFromUri " + uri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return uri.getPath();
    }

    /** Stores the tag as the book's current reading state. */
    public static void updateOnlineTag(OnlineTag tag) {
        if (tag != null) {
            BookDbHandler.getInstance().saveOnlineTag(tag);
        }
    }

    /** Stores the tag and remembers it as the last online book read. */
    public static void saveOnlineTag(Context ctx, OnlineTag tag) {
        if (tag == null) {
            return;
        }
        BookDbHandler.getInstance().saveOnlineTag(tag);
        // The book id is kept under last_online_book in the AppConfig preferences; apply writes it
        // asynchronously.
        AppConfig.prefs(ctx).edit().putString("last_online_book", tag.getBookId()).apply();
    }

    public static String formatTime(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // time is shown in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }

    // window flags
    public static void setReaderFlags(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void clearReaderFlags(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * on = false dims the window for night reading; on = true gives back the brightness the
     * settings ask for.
     */
    public static void setBacklight(Activity activity, boolean on) {
        // screenBrightness is a fraction from 0 to 1, or the negative BRIGHTNESS_OVERRIDE_NONE,
        // which lets the system decide.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (on) {
            lp.screenBrightness = brightnessOf(activity);
        } else {
            float b = brightnessOf(activity);
            // Night mode caps brightness at 0.2: a stored 60 gives 0.6 and becomes 0.2, while 10
            // gives 0.1 and stays. A system-controlled (negative) value is replaced by a fixed
            // 0.2.
            lp.screenBrightness = b < 0 ? 0.2f : Math.min(b, 0.2f);
        }
        // The attributes are changed on a copy and take effect only once they are set back on the
        // window.
        activity.getWindow().setAttributes(lp);
    }

    private static float brightnessOf(Context ctx) {
        // Mode 0 means the system controls brightness, so no override is returned. Otherwise the
        // stored percentage is scaled, e.g. 45 becomes 0.45.
        if (AppConfig.AppConfigHolder.getBrightnessMode(ctx) == 0) {
            return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        return AppConfig.AppConfigHolder.getBrightness(ctx) / 100f;
    }

    /** -1 when the window must be full screen, else the brightness mode (0 system, 1 own). */
    public static int readLightState(Context ctx, boolean forNight) {
        if (AppConfig.AppConfigHolder.isFullScreen(ctx)) {
            return -1;
        }
        // Full screen takes precedence over everything. After that, a night request forces the
        // app's own mode 1 whatever mode is stored.
        if (forNight && AppConfig.AppConfigHolder.nightMode) {
            return 1;
        }
        return AppConfig.AppConfigHolder.getBrightnessMode(ctx);
    }

    public static void setWindowFullScreen(Window window, boolean on) {
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static long getReadingTimeBase() {
        return CommonConfig.readingTimeTotal;
    }

    /** Mode 1: hands the backlight back to the system (some devices keep the override after pause). */
    public static void applyDeviceWorkaround(Activity activity, int mode) {
        if (mode == 1) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(lp);
        }
    }

    /** Applies the stored brightness and full-screen settings to the reader window. */
    public static void applyDisplaySettings(Activity activity) {
        // Night mode passes on = false, so the dimmed backlight is applied. The status bar is
        // refreshed with a layout pass before the navigation-bar flags are set.
        setBacklight(activity, !AppConfig.AppConfigHolder.nightMode);
        updateStatusBar(activity, true);
        updateNavigationBar(activity);
    }

    /** Day mode restores the backlight; night mode dims it and darkens the window. */
    public static void setDayMode(Activity activity, boolean day) {
        setBacklight(activity, day);
        activity.getWindow().getDecorView().setBackgroundColor(day ? 0xFFF5F1E8 : 0xFF1E1E1E);
    }

    /** Opens the detail page of the book the reader was started with. */
    public static void openBookDetail(Activity activity) {
        Intent intent = activity.getIntent();
        // The OnlineTag extra takes precedence. Without it, the plain fileid and filename extras
        // are used.
        OnlineTag tag = intent == null ? null : (OnlineTag) intent.getParcelableExtra("com.qq.reader.OnlineTag");
        String id = tag != null ? tag.getBookId() : (intent == null ? null : intent.getStringExtra("fileid"));
        String name = tag != null ? tag.getBookName() : (intent == null ? null : intent.getStringExtra("filename"));
        try {
            // Long.valueOf throws NumberFormatException for a null or non-numeric id, e.g. when
            // neither a tag nor fileid is present. That case only logs and opens nothing.
            JumpUtils.openBookDetail(activity, Long.valueOf(id), name, 0, new JumpActivityParameter());
        } catch (NumberFormatException e) {
            Log.w("ReaderUtils", "no book id for detail: " + id);
        }
    }

    /** Opens the system display settings. */
    public static void openSettings(Activity activity) {
        try {
            // On a device without a display settings screen this only logs.
            activity.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Log.w("ReaderUtils", "no display settings");
        }
    }

    public static void updateStatusBar(Activity activity, boolean refresh) {
        Context ctx = activity.getApplicationContext();
        // Two settings give three states. Not full screen clears everything; full screen plus
        // immersive hides the status and navigation bars; plain full screen hides only the status
        // bar.
        if (!AppConfig.AppConfigHolder.isFullScreen(ctx)) {
            UiUtils.clearFullScreen(activity);
        } else if (AppConfig.AppConfigHolder.isImmersiveFullScreen(ctx)) {
            UiUtils.setImmersiveFullScreen(activity, true);
        } else {
            UiUtils.setFullScreen(activity, true);
        }
        if (refresh) {
            // refresh asks for a layout pass, so the content is measured again after the flag
            // change.
            activity.getWindow().getDecorView().requestLayout();
        }
    }

    public static void updateNavigationBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Both flags are added or removed together, and every other system UI flag is left as it
        // was.
        int hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        boolean shown = AppConfig.AppConfigHolder.isNavigationBarShown(activity.getApplicationContext());
        decor.setSystemUiVisibility(shown ? flags & ~hide : flags | hide);
    }

    // books and files
    public static String getCoverUrl(long bookId) {
        return ContentUrlBuilder.buildCoverUrl(bookId);
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Strips the directory and the last extension: books/a.b.txt gives a.b. A name starting
        // with a dot, such as .hidden, keeps its dot (index 0), and a name with no dot is returned
        // whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Source type of an online book: 0 (downloadable from the book server) for a real id. */
    public static int getBookType(long bookId) {
        // Any id of 0 or below gives -1.
        return bookId > 0 ? 0 : -1;
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Directories are emptied depth-first because File.delete fails on a non-empty directory.
        // listFiles may return null, child results are not checked, and only the top-level delete
        // decides the return value.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File f : children) {
                    deleteFile(f);
                }
            }
        }
        return file.delete();
    }

    public static boolean isEmpty(String s) {
        // Null, empty and whitespace-only strings all count as empty, e.g. "  " gives true.
        return TextUtils.isEmpty(s) || s.trim().length() == 0;
    }

    // other apps
    public static void installApk(Activity activity, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK starts the installer as its own task. If no activity handles the intent, this
        // only logs.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("ReaderUtils", "no installer for " + apk);
        }
    }

    /** Ends the app process (after handing over to the installer). */
    public static void exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            // Flags 0 test only whether the package exists; NameNotFoundException means it is not
            // installed.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts a recharge of amount (书币) with the billing server. The returned callback is told the outcome
     * (1 done, 2 failed, 3 not completed) on the main thread and passes it to the activity as message 400008.
     */
    public static LoginCallback startCharge(final int amount, final Activity activity, Object extra) {
        // The callback is returned at once, before the request runs. Only a ReaderBaseActivity
        // receives the result, as message 400008 on its handler; other activities get nothing.
        final LoginCallback callback = new LoginCallback() {
            @Override
            public void onLoginResult(int result) {
                if (activity instanceof ReaderBaseActivity) {
                    ((ReaderBaseActivity) activity).getHandler().obtainMessage(400008, result, 0).sendToTarget();
                }
            }
        };
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                // The result stays 2 (failed) when the request or JSON parsing throws. A response
                // code of 0 gives 1, and any other code, or a missing one (read as -1), gives 3.
                int result = 2;
                try {
                    JSONObject o = new JSONObject(ReaderProtocolTask.request(
                            ContentUrlBuilder.getServerUrl() + "billing/recharge", "amount=" + amount));
                    result = o.optInt("code", -1) == 0 ? 1 : 3;
                } catch (Exception e) {
                    Log.w("ReaderUtils", "recharge failed: " + e);
                }
                final int r = result;
                // The request runs off the main thread, and the result is posted back so the
                // callback and handler run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoginResult(r);
                    }
                });
            }
        });
        return callback;
    }
}
