/*
 * Stores and reads per-book reading positions through ContentUrlBuilder.buildCloudProgressUrl: a
 * form body is posted to store, and no body is sent to read. commitBooks copies the list and
 * commits each book in turn on the task runner. commit and queryBook block the calling thread, log
 * every failure and turn it into false or null.
 */
package com.qq.reader.cservice.cloud;

import android.util.Log;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.framework.cloud.CloudBook;
import com.qq.reader.readengine.model.ChapterItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud reading progress, kept by the book server (ContentUrlBuilder.buildCloudProgressUrl: GET reads,
 * POST "bid=..&chapter=..&offset=.." stores).
 */
public class CloudSyncManager {

    private static final CloudSyncManager INSTANCE = new CloudSyncManager();

    public static CloudSyncManager getInstance() {
        return INSTANCE;
    }

    /** Sends the positions of the books to the cloud (on the task runner). */
    public void commitBooks(List<CloudBook> books) {
        // The copy lets the caller change its own list after this returns without affecting the
        // queued upload.
        final List<CloudBook> list = new ArrayList<CloudBook>(books);
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                // Books are sent one after another; a failed one is logged by commit and the loop
                // moves on to the next.
                for (CloudBook b : list) {
                    commit(b);
                }
            }
        });
    }

    /** Stores one position now (blocking); false on failure. */
    public boolean commit(CloudBook b) {
        String id = String.valueOf(b.getBookId());
        try {
            // The book type goes along as "type" with the chapter and offset. Any reply counts as
            // success, as long as the request does not throw.
            ReaderProtocolTask.request(ContentUrlBuilder.buildCloudProgressUrl(id),
                    "bid=" + id + "&chapter=" + b.getChapter() + "&offset=" + b.getOffset() + "&type=" + b.getBookType());
            return true;
        } catch (Exception e) {
            Log.w("CloudSync", "commit " + id + " failed: " + e);
            return false;
        }
    }

    /** The cloud record of a book with its notes (blocking); null when none is kept or the server is unreachable. */
    public CloudBook queryBook(long bookId) {
        try {
            JSONObject o = new JSONObject(ReaderProtocolTask.request(
                    ContentUrlBuilder.buildCloudProgressUrl(String.valueOf(bookId)), null));
            // A reply without "chapter" means no progress is kept for the book, and it is reported
            // as null, the same as a failure.
            if (!o.has("chapter")) {
                return null;
            }
            CloudBook b = new CloudBook(bookId, o.optInt("chapter"), o.optInt("offset"), o.optLong("time"));
            b.setBookType(o.optInt("type"));
            JSONArray arr = o.optJSONArray("notes");
            List<ChapterItem> notes = new ArrayList<ChapterItem>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject n = arr.getJSONObject(i);
                String text = n.optString("text");
                // The note's chapter number fills two constructor slots and its text fills two
                // others, with the text length as the last argument.
                ChapterItem item = new ChapterItem("", text, bookId, n.optInt("chapter"), "", n.optInt("chapter"), text,
                        text.length());
                // The start and end offsets come from "start" and "end"; missing ones become 0
                // through optLong.
                item.setStartOffset(n.optLong("start"));
                item.setEndOffset(n.optLong("end"));
                item.setBookType(b.getBookType());
                // Each note is marked online and carries the record's book type.
                item.setOnline(true);
                notes.add(item);
            }
            b.setNotes(notes);
            return b;
        } catch (Exception e) {
            Log.w("CloudSync", "query " + bookId + " failed: " + e);
            return null;
        }
    }
}
