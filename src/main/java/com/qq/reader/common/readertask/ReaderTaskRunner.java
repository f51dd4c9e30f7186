/*
 * Eagerly created singleton over a fixed pool of four threads. At most four tasks run at once, and
 * the rest wait in a queue in the order they were added; null tasks are dropped.
 */
package com.qq.reader.common.readertask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs reader tasks on a background pool, so that IO, database and network work never blocks the UI thread.
 */
public class ReaderTaskRunner {

    private static final ReaderTaskRunner INSTANCE = new ReaderTaskRunner();

    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public static ReaderTaskRunner getInstance() {
        return INSTANCE;
    }

    public void addTask(ReaderTask task) {
        if (task != null) {
            executor.execute(task);
        }
    }
}
