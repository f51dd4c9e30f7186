/*
 * Static helpers for the update flow: locating the downloaded APK, building install and launch
 * intents, choosing a dialog and limiting prompts by time. dispatchUpdate is the entry point. When
 * the reader package is missing, it defers to UpdateStrategy.scheduleUpdate. When the package is
 * installed, it shows the jump dialog, limited by isOneDayPassed over the time stored in
 * UpdatePrefs. showUpdateDialog picks its message and buttons from the same two facts, package
 * installed and file present, without any time check.
 */
package com.qq.reader.lite.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.utils.StatisticsManager;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.lite.StatisticsKeys;
import com.qq.reader.lite.UpdatePrefs;
import com.qq.reader.lite.util.FilePaths;
import com.qq.reader.lite.tgxcj.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class UpdateHelper {
    /**
     * The APK always has a fixed name inside the "update" directory from FilePaths, so the
     * download target, the existence checks and the installer all use one path.
     */
    public static File getApkFile() {
        String dirPath = FilePaths.getDirPath("update");
        return new File(dirPath, "QQReader.apk");
    }

    /**
     * Builds a VIEW intent over a file URI, with the data typed as an Android package archive so
     * the system installer handles it.
     */
    public static Intent createInstallIntent(Context context, File file) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        return intent;
    }

    public static void showUpdateDialog(final Activity activity) {
        String message;
        boolean isAppInstalled = ReaderUtils.isAppInstalled(activity, "com.qq.reader");
        final File apkFile = getApkFile();
        boolean exists = apkFile.exists();
        // An installed app takes precedence over a downloaded file: if both are true, the user is
        // offered to open the app rather than install.
        if (isAppInstalled) {
            message = activity.getString(R.string.lite_jump_msg);
        } else if (exists) {
            message = activity.getString(R.string.lite_bridge_install_app);
        } else {
            message = activity.getString(R.string.lite_down_app_msg);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar)).setTitle(R.string.lite_jump_titie).setMessage(message).setCancelable(false);
        if (isAppInstalled) {
            builder.setPositiveButton(R.string.lite_ok_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    UpdateHelper.launchReader(activity, "1001296691");
                    dialogInterface.dismiss();
                    activity.finish();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else if (exists) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ReaderUtils.installApk(activity, apkFile);
                    dialogInterface.dismiss();
                    StatisticsManager.getInstance().reportEvent(StatisticsKeys.EVENT_INSTALL_CONFIRM, null, true);
                    ReaderUtils.exitApp();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only this cancel path stamps the install time; the open branch and the other
                    // cancel buttons record nothing.
                    UpdatePrefs.setInstallDialogTime(System.currentTimeMillis());
                    dialogInterface.dismiss();
                }
            });
        } else {
            // With neither the app nor the file present, the dialog only informs the user; OK just
            // dismisses it and starts no download.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        builder.create().show();
    }

    public static void dispatchUpdate(Context context, UpdateStrategy updateStrategy) {
        // The start event is logged only when shouldReportStart allows it, then marked so that
        // repeat calls skip it.
        if (UpdatePrefs.shouldReportStart(0L)) {
            EventLogger.onEvent(StatisticsKeys.EVENT_START, null, context);
            UpdatePrefs.markStartReported();
        }
        if (!ReaderUtils.isAppInstalled(context, "com.qq.reader")) {
            updateStrategy.scheduleUpdate();
        } else if (isOneDayPassed(UpdatePrefs.getJumpDialogTime(0))) {
            updateStrategy.showJumpDialog();
        }
    }

    public static void launchReader(Context context, String bookId) {
        Intent intent;
        // A null or empty bookId opens the app's launch activity. Otherwise a VIEW intent targets
        // the book-detail deep link with bid set to the id. NEW_TASK is set in both cases because
        // the context may not be an activity.
        if (TextUtils.isEmpty(bookId)) {
            intent = context.getPackageManager().getLaunchIntentForPackage("com.qq.reader");
            // new task | clear top | reset task if needed
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
            intent = new Intent("android.intent.action.VIEW", Uri.parse(String.format("uniteqqreader://nativepage/book/detail?bid=%s", new Object[]{bookId})));
            // clear top
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isOneDayPassed(long lastTime) {
        long currentTimeMillis = System.currentTimeMillis();
        // True for 0, the default when no time is stored, or once 24 hours have passed. For
        // example, a last time of 1,000 ms and a current time of 86,401,000 ms differ by exactly
        // 86,400,000, so the result is true. A last time in the future gives a negative difference
        // and false.
        return lastTime == 0 || currentTimeMillis - lastTime >= TimeUnit.DAYS.toMillis(1);
    }
}
