/*
 * Each call to start queues one short task on the shared background pool. The task logs the
 * package name and MonitorSender.finishCount as seen when it runs, not when it was queued.
 */
package com.qq.reader.common.monitor;

import android.content.Context;
import android.util.Log;

import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;

/**
 * Runs the app's periodic background work when the reader resumes or pauses: here, reporting the
 * counted statistics to the local log.
 */
public class AppTaskStarter {

    private final Context context;

    public AppTaskStarter(Context context) {
        // The application context is kept, so the queued task cannot keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    public void start() {
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                Log.i(EventLogger.TAG, "app tasks " + context.getPackageName() + " finished=" + MonitorSender.finishCount);
            }
        });
    }
}
