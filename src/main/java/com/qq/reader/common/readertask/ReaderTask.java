/*
 * Runnable base whose default run does nothing; subclasses override it with their work.
 */
package com.qq.reader.common.readertask;

/**
 * Common base of the work units that ReaderTaskRunner runs off the main thread.
 */
public abstract class ReaderTask implements Runnable {

    @Override
    public void run() {
    }
}
