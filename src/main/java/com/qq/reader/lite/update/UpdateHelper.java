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
    public static File getApkFile() {
        String dirPath = FilePaths.getDirPath("update");
        return new File(dirPath, "QQReader.apk");
    }

    public static Intent createInstallIntent(Context context, File file) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        return intent;
    }

    public static void showUpdateDialog(final Activity activity) {
        String string;
        boolean isAppInstalled = ReaderUtils.isAppInstalled(activity, "com.qq.reader");
        final File apkFile = getApkFile();
        boolean exists = apkFile.exists();
        if (isAppInstalled) {
            string = activity.getString(R.string.lite_jump_msg);
        } else if (exists) {
            string = activity.getString(R.string.lite_bridge_install_app);
        } else {
            string = activity.getString(R.string.lite_down_app_msg);
        }
        AlertDialog.Builder cancelable = new AlertDialog.Builder(new ContextThemeWrapper(activity, 16974124)).setTitle(R.string.lite_jump_titie).setMessage(string).setCancelable(false);
        if (isAppInstalled) {
            cancelable.setPositiveButton(R.string.lite_ok_open, new DialogInterface.OnClickListener() {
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
            cancelable.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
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
                    UpdatePrefs.setInstallDialogTime(System.currentTimeMillis());
                    dialogInterface.dismiss();
                }
            });
        } else {
            cancelable.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        cancelable.create().show();
    }

    public static void dispatchUpdate(Context context, UpdateStrategy updateStrategy) {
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

    public static void launchReader(Context context, String str) {
        Intent intent;
        if (TextUtils.isEmpty(str)) {
            intent = context.getPackageManager().getLaunchIntentForPackage("com.qq.reader");
            // new task | clear top | reset task if needed
            intent.setFlags(337641472);
        } else {
            intent = new Intent("android.intent.action.VIEW", Uri.parse(String.format("uniteqqreader://nativepage/book/detail?bid=%s", new Object[]{str})));
            // clear top
            intent.addFlags(67108864);
            // new task
            intent.addFlags(268435456);
        }
        context.startActivity(intent);
    }

    public static boolean isOneDayPassed(long j) {
        long currentTimeMillis = System.currentTimeMillis();
        return j == 0 || currentTimeMillis - j >= TimeUnit.DAYS.toMillis(1);
    }
}
