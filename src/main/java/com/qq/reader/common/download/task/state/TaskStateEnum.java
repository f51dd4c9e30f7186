/*
 * Enumerates the states a download task can pass through, from queued to ready to read, plus the
 * two states of a task the server stopped.
 */
package com.qq.reader.common.download.task.state;

/**
 * States of a download task: Prepared (queued), Started (receiving), Paused, Failed, Installing (file complete,
 * being bound to the shelf), InstallCompleted (ready to read); Deactive* = the task was stopped by the server.
 */
public enum TaskStateEnum {
    Prepared, Started, Paused, Failed, Installing, InstallCompleted, DeactivePrepared, DeactiveStarted
}
