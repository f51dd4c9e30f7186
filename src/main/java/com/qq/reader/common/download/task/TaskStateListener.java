/*
 * Callback for download task state changes, receiving each transition as a TaskStateInfo on the
 * download thread.
 */
package com.qq.reader.common.download.task;

/**
 * Told each state change of a download task, on the download thread.
 */
public interface TaskStateListener {

    void onTaskStateChanged(TaskStateInfo info);
}
