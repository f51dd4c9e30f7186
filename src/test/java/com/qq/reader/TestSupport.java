/*
 * Helpers every reader test goes through: they write book files into the app cache or into a
 * server folder, point the app at a running BookServer, start ReaderPageActivity through
 * Robolectric, and then pump the main looper with short real sleeps. The sleeps let work on other
 * threads finish and post back. The text helpers walk view trees depth-first, so tests can assert
 * on what a page or dialog shows. Tests call startServer before they start a reader on online
 * content, so the server URL is already set.
 */
package com.qq.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.reader.activity.ReaderPageActivity;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.readengine.kernel.PageIndex;
import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.stub.BookServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Shared steps of the tests: books on disk, the stub server, and the reader started as the system starts it. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper while background tasks finish, until cond holds or about 5 s pass. */
    public static boolean settleUntil(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // Each of the 250 rounds sleeps 20 ms, which gives the limit of about 5 s. idle() only
        // runs what is already queued on the main looper, so the sleep is what lets background
        // threads make progress and post more.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so a result posted in that round is seen
            // at once. A null condition is never called; the loop runs all rounds and then counts
            // as met.
            if (cond != null && cond.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // Returns false on timeout, and callers wrap the result in assertTrue.
        return cond == null;
    }

    /**
     * Runs a fixed 30 rounds of idle and sleep, about 600 ms, for steps that have no condition to
     * wait on.
     */
    public static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static File writeFile(String name, byte[] data) throws IOException {
        // All local test books share the cache "books" folder, so a second write under the same
        // name replaces the earlier file. The cache test relies on this to change a book under its
        // path.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "books");
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** A book folder for BookServer: info lines ("key=value") and chapter texts (first line = title). */
    public static File writeServerBook(File root, String id, String info, String... chapters) throws IOException {
        // Chapters become 1.txt, 2.txt and so on, in argument order and numbered from 1. The info
        // text is written as given, so each key=value pair needs its own line.
        File dir = new File(root, id);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "info.txt"));
        out.write(info.getBytes("UTF-8"));
        out.close();
        for (int i = 0; i < chapters.length; i++) {
            out = new FileOutputStream(new File(dir, (i + 1) + ".txt"));
            out.write(chapters[i].getBytes("UTF-8"));
            out.close();
        }
        return dir;
    }

    /** Starts the book server replacement on a free port and points the app's server setting at it. */
    public static BookServer startServer(File root) throws IOException {
        BookServer server = BookServer.start(root, 0);
        // Only the URL is stored in the app setting; the caller must still stop the returned
        // server.
        ContentUrlBuilder.setServerUrl(RuntimeEnvironment.getApplication(), server.getUrl());
        return server;
    }

    /** Starts the reader on an intent and gives it window focus, which loads the book (message 1115). */
    public static ActivityController<ReaderPageActivity> startReader(Intent intent) throws Exception {
        // Cleared before the activity is built, so its setup already sees the flag off.
        CommonConfig.showReadHelp = false;
        ActivityController<ReaderPageActivity> c = Robolectric.buildActivity(ReaderPageActivity.class, intent).setup();
        // setup() does not deliver window focus, so the call is made by hand, and settle then lets
        // the load run.
        c.get().onWindowFocusChanged(true);
        settle();
        return c;
    }

    public static ActivityController<ReaderPageActivity> openFile(File f) throws Exception {
        // ACTION_VIEW on a file URI carries no extras, only the path.
        return startReader(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
    }

    /** The visible texts under a view, each as "[text]". */
    public static String texts(View v) {
        if (v instanceof TextView) {
            // A TextView that is not VISIBLE gives "". A parent's visibility is not checked, so
            // visible text inside a hidden group still counts.
            return v.getVisibility() == View.VISIBLE ? "[" + ((TextView) v).getText() + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof test sits in the loop condition, so a plain View that is neither a
        // TextView nor a ViewGroup yields "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The texts of the dialog showing now, "" when none shows. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so isShowing decides between returning its
        // texts and returning "".
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    /** The extras the shelf gives an online book: from online, its net id as path, and its tag at a chapter. */
    public static Intent online(String bid, int chapter) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderPageActivity.class);
        i.putExtra("com.qq.reader.fromonline", true);
        i.putExtra("filepath", bid);
        // The tag's chapter decides where the reader starts, and the bid doubles as the "filepath"
        // extra.
        i.putExtra("com.qq.reader.OnlineTag", new OnlineTag(bid, "", 0L).setBookName("Book").setCurChapter(chapter));
        return i;
    }

    /** Waits until the current page holds the text. */
    public static boolean shows(ReaderPageActivity a, String text) throws Exception {
        // The page lines are joined through String.valueOf, so text that spans two lines gets ", "
        // between its parts and will not match. A null page becomes "null".
        return settleUntil(() -> String.valueOf(a.pageSwitcher.getBookCore().getPageLines(PageIndex.current)).contains(text));
    }
}
