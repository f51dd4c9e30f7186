/*
 * Immutable record of one state transition of a download task, handed to TaskStateListener; it
 * holds the task as a plain Object together with its old and new TaskStateEnum values.
 */
package com.qq.reader.common.download.task;

import com.qq.reader.common.download.task.state.TaskStateEnum;

/**
 * One state change of a download task.
 */
public class TaskStateInfo {

    private final Object task;
    private final TaskStateEnum oldState;
    private final TaskStateEnum newState;

    public TaskStateInfo(Object task, TaskStateEnum oldState, TaskStateEnum newState) {
        this.task = task;
        this.oldState = oldState;
        this.newState = newState;
    }

    public Object getTask() {
        return task;
    }

    public TaskStateEnum getOldState() {
        return oldState;
    }

    public TaskStateEnum getNewState() {
        return newState;
    }
}
