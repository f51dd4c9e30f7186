/*
 * Database task that stores a limit-free book's id and end time through FreeBookDbHandler; execute
 * queues it on the shared ReaderTaskRunner, which later calls run.
 */
package com.qq.reader.module.readpage;

import com.qq.reader.common.db.handle.FreeBookDbHandler;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderDBTask;
import com.qq.reader.module.bookchapter.online.LimitFreeBook;

/** Records a limit-free book in the database, on the task runner. */
public class AddLimitFreeBook2DBTask extends ReaderDBTask {

    private final LimitFreeBook book;

    public AddLimitFreeBook2DBTask(LimitFreeBook book) {
        this.book = book;
    }

    @Override
    public void run() {
        // A null book or a null book id writes nothing.
        if (book != null && book.getBookId() != null) {
            FreeBookDbHandler.getInstance().add(book.getBookId(), book.getEndTime());
        }
    }

    public void execute() {
        ReaderTaskRunner.getInstance().addTask(this);
    }
}
