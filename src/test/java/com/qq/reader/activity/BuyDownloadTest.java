/*
 * Exercises whole-book download, download progress and retry pages, shelf entries for books still
 * downloading, and the licence check for protected files. All of it runs against a BookServer that
 * serves book folders written into a temporary root. Each test either logs in and opens an online
 * book by its net id, or saves a shelf mark (and sometimes a stored download task) and replays
 * what the shelf would start through openShelf. Page state is read from the book core's page
 * listener as a type number and a key, and asynchronous steps are awaited with settleUntil.
 */
package com.qq.reader.activity;

import static org.junit.Assert.*;

import android.content.Intent;

import com.qq.reader.TestSupport;
import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.db.handle.DbHandle;
import com.qq.reader.common.download.task.TaskStateInfo;
import com.qq.reader.common.download.task.TaskStateListener;
import com.qq.reader.common.download.task.state.TaskStateEnum;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.common.db.handle.OnlineBookDbHandler;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.module.bookchapter.online.OnlineBookRecord;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.stub.BookServer;
import com.qq.reader.stub.LicenceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BuyDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BookServer server;
    private ReaderPageActivity a;

    @Before
    public void setUp() throws Exception {
        DbHandle.reset();
        TestSupport.writeServerBook(tmp.getRoot(), "21", "name=Free\nauthor=A\n",
                "Chapter one\nfirst words.\n", "Chapter two\nsecond words.\n");
        // Book 22's limitfree value is the current time plus 86400000 ms, one day ahead.
        TestSupport.writeServerBook(tmp.getRoot(), "22", "name=Shelf\nauthor=B\nlimitfree=" + (System.currentTimeMillis() + 86400000L) + "\n",
                "Chapter one\nshelf words.\n");
        TestSupport.writeServerBook(tmp.getRoot(), "25", "name=Part\n", "Chapter one\npart words.\n");
        // The server starts once these three folders exist. Tests later add books 26 and 27 to the
        // same root while the server runs.
        server = TestSupport.startServer(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitFor(Callable<Boolean> c) throws Exception {
        assertTrue(TestSupport.settleUntil(c));
    }

    private int pageType() {
        return a.pageSwitcher.getBookCore().getPageListener().getPageType();
    }

    /**
     * Reads the key through getPageInfo without a null check, so callers that may run before a
     * page exists test getPageInfo first, as the progress wait does.
     */
    private String pageKey() {
        return a.pageSwitcher.getBookCore().getPageListener().getPageInfo().getKey();
    }

    /**
     * Logs in first. Unlike TestSupport.online, this tag sets no "filepath" extra, and the wait
     * ends only at page type 999.
     */
    private void openOnline(String bid) throws Exception {
        LoginHelper.login(RuntimeEnvironment.getApplication());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderPageActivity.class);
        i.putExtra("com.qq.reader.fromonline", true);
        i.putExtra("com.qq.reader.OnlineTag", new OnlineTag(bid, "", 0).setCurChapter(1).setBookName("Free"));
        a = TestSupport.startReader(i).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pageType() == 999;
            }
        });
    }

    /** Taps the shelf entry stored under this id (path or net id) and opens the reader on what the shelf sends. */
    private void openShelf(String path) throws Exception {
        // A bare Activity stands in for the shelf screen, so whatever openMark starts can be read
        // back from its shadow.
        android.app.Activity shelf = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).create().get();
        NewMainAcitivity.openMark(shelf, BookmarkDbHelper.getInstance().getMark(path, true));
        // The intent the shelf would start goes unchanged to startReader, so the reader sees the
        // shelf's exact extras.
        a = TestSupport.startReader(org.robolectric.Shadows.shadowOf(shelf).getNextStartedActivity()).get();
    }

    /** A shelf download mark of a typeset (hard cover) book with its stored task; part = a partly downloaded file. */
    private File shelfTask(long id, boolean part) throws Exception {
        // The download URL points at the running server's book/file path for this id, so the mark
        // has to be built after setUp has started the server.
        DownloadMark mark = new DownloadMark(id, "Shelf", "B", server.getUrl() + "book/file?bid=" + id);
        mark.setEncoding(101);
        BookmarkDbHelper.getInstance().saveMark(mark, false);
        // A throwaway DownloadBookTask with the same id and "qteb" format only supplies the target
        // file path. The stored task then records that same path, so the task and the later file
        // checks agree on where the book lands.
        File file = new File(new DownloadBookTask(id, "", "", "", "", 1, "qteb", 1, -1).getFilePath());
        DbHandle.getInstance().saveTask(id, "Shelf", "B", mark.getDownloadUrl(), "", 1, "qteb", 1, file.getPath());
        // Only the parent folder is created; the book file itself is never written here, so a test
        // can see whether a download produced it.
        file.getParentFile().mkdirs();
        if (part) {
            // With part set, an empty file named after the target plus ".part" is created, but the
            // method still returns the target path itself.
            new File(file.getPath() + ".part").createNewFile();
        }
        return file;
    }

    @Test
    public void menuDownloadsWholeOnlineBookAndBindsFile() throws Exception {
        openOnline("21");
        // Menu action 10 is the step these tests use to start a download of the whole book.
        a.handleMenuAction(10);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DownloadBookTask t = BookDownloadManager.getInstance().getTask(21);
                // The wait ends only at InstallCompleted. A task that fails or stays null makes
                // settleUntil time out after about 5 s.
                return t != null && t.getState() == TaskStateEnum.InstallCompleted;
            }
        });
        assertTrue(ShadowToast.showedToast("开始下载全书"));
        String path = BookDownloadManager.getInstance().getTask(21).getFilePath();
        String text = new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
        // Both chapter texts must appear in the one downloaded file, so every chapter had to be
        // fetched.
        assertTrue(text, text.contains("first words.") && text.contains("second words."));
        Mark mark = BookmarkDbHelper.getInstance().getMark("21", true);
        // After the download, the shelf entry stored under "21" carries the file path as its id,
        // and as its encoding the format BookTypeUtils derives from that path.
        assertEquals(path, mark.getId());
        assertEquals(com.qq.reader.readengine.model.BookTypeUtils.getBookFormat(path), mark.getEncoding());
        // the hard-cover download asks under the shelf mark's id, a string of its own; the
        // first call loads the buy info, the second asks for the file
        a.finish();
        TestSupport.writeServerBook(tmp.getRoot(), "27", "name=Hard\n", "Chapter one\nhard words.\n");
        openOnline("27");
        Mark shelf = new Mark("27", "Hard");
        shelf.setBookId(27);
        a.downloadHardCoverBook(shelf);
        TestSupport.settle();
        a.downloadHardCoverBook(shelf);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DownloadBookTask t = BookDownloadManager.getInstance().getTask(27);
                return t != null && t.getState() == TaskStateEnum.InstallCompleted;
            }
        });
    }

    @Test
    public void markDownloadShowsProgressAndCompleteDialogOpensBook() throws Exception {
        // 4000 lines of 16 bytes each give a body of 64 000 bytes for the progress checks.
        StringBuilder big = new StringBuilder("Chapter one\n");
        for (int i = 0; i < 4000; i++) {
            big.append("big words here.\n");
        }
        TestSupport.writeServerBook(tmp.getRoot(), "26", "name=Big\n", big.toString());
        // The DownloadMark for 26 is saved before the shelf is opened, so openShelf finds it under
        // "26".
        DownloadMark dm = new DownloadMark(26, "Big", "B", server.getUrl() + "book/file?bid=26");
        dm.setEncoding(101);
        BookmarkDbHelper.getInstance().saveMark(dm, false);
        openShelf("26");
        final CountDownLatch hold = new CountDownLatch(1);
        // Called on Started state changes. Once progress lies strictly between 0 and 100, it
        // blocks whichever thread reported the change for up to 10 s on the latch, which holds the
        // download part-way while the page is checked.
        TaskStateListener firstBytes = new TaskStateListener() {
            public void onTaskStateChanged(TaskStateInfo info) {
                int p = ((DownloadBookTask) info.getTask()).getProgress();
                try {
                    if (p > 0 && p < 100) {
                        hold.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of dropping it.
                    Thread.currentThread().interrupt();
                }
            }
        };
        // Registered before the menu action, so the first progress report is already caught.
        BookDownloadManager.getInstance().registerListener(new TaskStateEnum[]{TaskStateEnum.Started}, firstBytes);
        try {
            a.handleMenuAction(10);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    DownloadBookTask t = BookDownloadManager.getInstance().getTask(26);
                    // The page key must name the same percentage the task reports; for example,
                    // progress 37 must appear as a key ending in " 37%". getPageInfo is checked
                    // for null before pageKey reads it.
                    return t != null && t.getProgress() > 0 && a.pageSwitcher.getBookCore().getPageListener().getPageInfo() != null
                            && pageKey().equals("正在下载 " + t.getProgress() + "%");
                }
            });
            assertEquals(1000, pageType());
        } finally {
            // Released in finally, so a failed assertion never leaves the download blocked for the
            // full 10 s. The listener is then removed from every state.
            hold.countDown();
            BookDownloadManager.getInstance().unregisterTaskListener(TaskStateEnum.values(), firstBytes);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Once the download finishes, the shelf mark for "26" points at a file named
                // 26.qteb.
                return BookmarkDbHelper.getInstance().getMark("26", true).getId().endsWith("26.qteb");
            }
        });
        a.finish();
        Mark shelf = new Mark("21", "Free");
        shelf.setBookId(21);
        // A plain shelf Mark for "21" is saved before the online reader opens. The test then waits
        // for the "下载完成" dialog after menu action 10.
        BookmarkDbHelper.getInstance().saveMark(shelf, false);
        openOnline("21");
        a.handleMenuAction(10);
        waitDialog("下载完成");
        ((com.qq.reader.view.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button must finish this reader and start another on task 21's
        // file, and that new reader must reach page type 999.
        assertTrue(a.isFinishing());
        Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(BookDownloadManager.getInstance().getTask(21).getFilePath(), next.getStringExtra("filepath"));
        a = TestSupport.startReader(next).get();
        assertEquals(999, pageType());
    }

    @Test
    public void failedDownloadShowsRetryPageOrToast() throws Exception {
        // No folder 24 exists on the server and a ".part" file is present; the reader is expected
        // to reach page 1001 with the key "重新下载".
        shelfTask(24, true);
        openShelf("24");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pageType() == 1001 && "重新下载".equals(pageKey());
            }
        });
        a.finish();
        openOnline("21");
        // The server is stopped before the menu action, so the request fails and must surface as
        // the "下载失败" toast. tearDown stops the server again afterwards.
        server.stop();
        a.handleMenuAction(10);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "下载失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
            }
        });
    }

    @Test
    public void shelfEntryStillDownloadingByTaskState() throws Exception {
        // Task 22 has no ".part" file. The reader is expected to show page 1000 with its
        // downloading key while the target file does not yet exist.
        File file = shelfTask(22, false);
        openShelf("22");
        assertEquals(1000, pageType());
        assertEquals("正在下载书籍…", pageKey());
        assertFalse(file.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("限时免费"));
        a.finish();
        // Here part holds the final target path. With a ".part" file present, book 25 is expected
        // to gain a mark under that path and a non-empty file.
        final File part = shelfTask(25, true);
        openShelf("25");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return BookmarkDbHelper.getInstance().getMark(part.getPath(), false) != null;
            }
        });
        assertTrue(part.length() > 0);
    }

    /**
     * The shelf mark must already be stored under the file's path. Login, when asked for, happens
     * before the shelf replay.
     */
    private ReaderPageActivity openProtected(File f, boolean login) throws Exception {
        if (login) {
            LoginHelper.login(RuntimeEnvironment.getApplication());
        }
        openShelf(f.getPath());
        return a;
    }

    private void waitDialog(final String part) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.dialogText().contains(part);
            }
        });
    }

    @Test
    public void licenceCheckPlainOpensProtectedRefused() throws Exception {
        // A plain text file opens straight to page 999.
        a = TestSupport.openFile(TestSupport.writeFile("plain.txt", "Plain words here.\n".getBytes("UTF-8"))).get();
        assertEquals(999, pageType());
        File prot = TestSupport.writeFile("prot.teb", "Secret words.".getBytes("UTF-8"));
        // The protected ".teb" file gets book id 23 on its shelf mark, and the record saved
        // further down uses the same id "23".
        Mark m = new LocalMark("Prot", prot.getPath(), prot.length(), 0, false);
        m.setBookId(23);
        m.setEncoding(-1);
        BookmarkDbHelper.getInstance().saveMark(m, false);
        a = openProtected(prot, false);
        waitDialog("需要登录");
        // Without login, the "需要登录" dialog appears and no licence request is made. The stub's
        // count is cumulative across the three opens in this test, which is why the expected
        // values are 0, then 1, then 2.
        assertEquals(0, LicenceStub.getRequestCount());
        a = openProtected(prot, true);
        waitDialog("没有授权");
        assertEquals(1, LicenceStub.getRequestCount());
        // The private firstPopup dialog is read by reflection, and it must not be showing once the
        // refusal dialog is up.
        java.lang.reflect.Field checking = ReaderPageActivity.class.getDeclaredField("firstPopup");
        checking.setAccessible(true);
        assertFalse(((android.app.Dialog) checking.get(a)).isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // A stored record for "23" with next check time 1 leads the third open to send a second
        // licence request and end in the "授权已过期" dialog.
        OnlineBookRecord r = new OnlineBookRecord("23");
        r.setNextCheckTime(1);
        OnlineBookDbHandler.getInstance().saveRecord(r);
        a = openProtected(prot, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return LicenceStub.getRequestCount() == 2;
            }
        });
        waitDialog("授权已过期");
        // writeFile puts the ".drm" and ".key" siblings in the same books folder as prot.teb, so
        // they share its path as a prefix.
        TestSupport.writeFile("prot.teb.drm", new byte[]{1});
        TestSupport.writeFile("prot.teb.key", new byte[]{1});
        java.lang.reflect.Method del = ReaderPageActivity.class.getDeclaredMethod("deleteBookFiles");
        del.setAccessible(true);
        // deleteBookFiles is private and is invoked reflectively. It must remove the book and both
        // siblings, which are checked by path while settling.
        del.invoke(a);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !prot.exists() && !new File(prot.getPath() + ".drm").exists() && !new File(prot.getPath() + ".key").exists();
            }
        });
    }
}
