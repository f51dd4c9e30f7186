/*
 * Runs the update prompts for one activity. scheduleUpdate either queues a background download of
 * the update APK or offers to install a file that is already downloaded. showJumpDialog offers to
 * open the installed reader, and checkInstalled offers the install again whenever the file is
 * present. Both buttons of each dialog write a time to UpdatePrefs, and
 * UpdateHelper.isOneDayPassed reads those times to limit prompts to once a day. The delayed
 * download runs on the thread of the handler passed in at construction.
 */
package com.qq.reader.lite.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextThemeWrapper;

import com.qq.reader.ReaderApplication;
import com.qq.reader.common.monitor.EventLogger;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.lite.UpdateConfig;
import com.qq.reader.lite.StatisticsKeys;
import com.qq.reader.lite.UpdatePrefs;
import com.qq.reader.lite.download.DownloadManager;
import com.qq.reader.lite.download.DownloadOptions;
import com.qq.reader.lite.download.DownloadTask;
import com.qq.reader.common.utils.NetworkUtils;
import com.qq.reader.lite.tgxcj.R;

import java.io.File;

public class UpdateController implements UpdateStrategy {
    private Activity activity;
    private Handler handler;

    public UpdateController(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void scheduleUpdate() {
        // With no file yet, the download waits 3000 ms and is queued only if the network is
        // available at that moment; if it is not, nothing here retries. The task uses
        // UpdateConfig.TASK_ID and targets the APK's absolute path.
        final File apkFile = UpdateHelper.getApkFile();
        if (!apkFile.exists()) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isNetworkAvailable(ReaderApplication.getInstance())) {
                        DownloadManager.getInstance().enqueue(new DownloadTask(UpdateConfig.TASK_ID, apkFile.getAbsolutePath(), new DownloadOptions(false)));
                    }
                }
            }, 3000);
        } else if (UpdateHelper.isOneDayPassed(UpdatePrefs.getInstallDialogTime(0))) {
            showInstallDialog(apkFile);
        }
    }

    @Override
    public void showJumpDialog() {
        // The dialog is not cancelable, so back presses or outside taps cannot close it without a
        // button, and one of the two time stamps is always written.
        new AlertDialog.Builder(new ContextThemeWrapper(this.activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar)).setTitle(R.string.lite_jump_titie).setMessage(R.string.lite_jump_msg).setPositiveButton(R.string.lite_ok_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Either button records the jump time, so dispatchUpdate waits a day before asking
                // again. The positive button also opens the detail page for the given book id and
                // finishes this activity.
                UpdatePrefs.setJumpDialogTime(System.currentTimeMillis());
                UpdateHelper.launchReader(UpdateController.this.activity, "1001296691");
                dialogInterface.dismiss();
                UpdateController.this.activity.finish();
            }
        }).setNegativeButton(R.string.lite_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UpdatePrefs.setJumpDialogTime(System.currentTimeMillis());
                dialogInterface.dismiss();
            }
        }).setCancelable(false).create().show();
    }

    public void showInstallDialog(final File file) {
        new AlertDialog.Builder(new ContextThemeWrapper(this.activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar)).setTitle(R.string.lite_update_title).setMessage(R.string.lite_update_msg).setPositiveButton(R.string.lite_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The time is stamped before the installer is launched, so confirming and
                // declining both suspend the scheduleUpdate prompt for a day. After handing the
                // file to the installer, the app exits.
                UpdatePrefs.setInstallDialogTime(System.currentTimeMillis());
                ReaderUtils.installApk(UpdateController.this.activity, file);
                dialogInterface.dismiss();
                EventLogger.onEvent(StatisticsKeys.EVENT_INSTALL_CONFIRM, null, ReaderApplication.getInstance().getApplicationContext());
                ReaderUtils.exitApp();
            }
        }).setNegativeButton(R.string.lite_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UpdatePrefs.setInstallDialogTime(System.currentTimeMillis());
                dialogInterface.dismiss();
            }
        }).setCancelable(false).create().show();
    }

    @Override
    public void checkInstalled(String packageName) {
        File apkFile = UpdateHelper.getApkFile();
        if (apkFile.exists()) {
            EventLogger.onEvent(StatisticsKeys.EVENT_INSTALL_PROMPT, null, ReaderApplication.getInstance().getApplicationContext());
            showInstallDialog(apkFile);
        }
    }
}
