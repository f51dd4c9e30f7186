/*
 * Launcher screen that registers a shelf tab and a local-files tab with its tab base class. It
 * refreshes the title bar's avatar and red dot on create and on restart, and starts the update
 * check once, on create. Both tabs end in openMark, which turns a Mark into the intent extras
 * ReaderPageActivity reads: file extras for books with a file, online extras otherwise. The shelf
 * lists marks from BookmarkDbHelper. The files tab scans one folder, saves a new LocalMark the
 * first time a file is opened and shows that file as imported.
 */
package com.qq.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.filebrowser.view.FileInfo;
import com.qq.reader.filebrowser.view.IconifiedTextView;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.lite.update.UpdateController;
import com.qq.reader.lite.update.UpdateHelper;
import com.qq.reader.module.bookshelf.BookshelfAdapter;
import com.qq.reader.module.bookshelf.TitleBarAvatarHelper;
import com.qq.reader.module.bookstore.qweb.TabInfo;
import com.qq.reader.module.bookstore.qweb.fragment.BaseFragment;
import com.qq.reader.readengine.model.BookTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The main screen (launcher): a bookshelf tab and a local-files tab under a title bar with the
 * account avatar; on start it runs the update check.
 */
public class NewMainAcitivity extends AbsBaseTabActivity {
    /** Setting ("config" preferences) naming the folder the local-files tab lists. */
    public static final String KEY_BOOK_DIR = "book_dir";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshTitleBar();
        // The update check runs only in onCreate, not again on restart; the controller gets this
        // screen and its handler.
        UpdateHelper.dispatchUpdate(this, new UpdateController(this, handler));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // sign-in state or notices may have changed while another screen was open
        refreshTitleBar();
    }

    private void refreshTitleBar() {
        View titleBar = findViewById(R.id.common_titler);
        TitleBarAvatarHelper.bindTitleAvatar(titleBar);
        TitleBarAvatarHelper.updateRedDot(titleBar);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_tab;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.app_name);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // Tabs keep the order they are added in: the shelf is first, local files second.
        tabs.add(new TabInfo(ShelfFragment.class, null, "书架"));
        tabs.add(new TabInfo(LocalFilesFragment.class, null, "本地书籍"));
    }

    /** Opens a shelf book: a book file or download mark from its path (or net id), a net book without a file online. */
    static void openMark(Activity activity, Mark mark) {
        Intent intent = new Intent(activity, ReaderPageActivity.class);
        String path = mark.getId();
        // A book opens as a file when its mark is a download mark, has no positive net id, or has
        // a path that is an existing file. For example, a mark with net id 1234 whose file was
        // deleted opens online with "1234" as the filepath.
        if (mark instanceof DownloadMark || mark.getBookId() <= 0 || (path != null && new File(path).isFile())) {
            intent.putExtra("filepath", path);
            intent.putExtra("filename", mark.getBookName());
            // "fileencrypt" is 0 for a book BookTypeUtils reports as paid, and 2 otherwise.
            intent.putExtra("fileencrypt", BookTypeUtils.isPaidBook(path) ? 0 : 2);
            if (mark.getAuthor() != null) {
                intent.putExtra("fileauthor", mark.getAuthor());
            }
            // The net id is sent as a string, and only when it is positive.
            if (mark.getBookId() > 0) {
                intent.putExtra("fileid", String.valueOf(mark.getBookId()));
            }
        } else {
            String bookId = String.valueOf(mark.getBookId());
            // Online books send the net id as "filepath", together with a new tag that carries the
            // mark's name and author.
            intent.putExtra("com.qq.reader.fromonline", true);
            intent.putExtra("filepath", bookId);
            intent.putExtra("com.qq.reader.OnlineTag",
                    new OnlineTag(bookId, "", 0L).setBookName(mark.getBookName()).setAuthor(mark.getAuthor()));
        }
        activity.startActivity(intent);
    }

    /**
     * Wraps the list in a frame with a text that fills the frame and is centered. setEmptyView
     * makes the ListView show that text while the adapter is empty and hide it otherwise.
     */
    private static View listWithEmptyText(Context ctx, ListView list, String emptyText) {
        FrameLayout frame = new FrameLayout(ctx);
        TextView empty = new TextView(ctx);
        empty.setText(emptyText);
        empty.setGravity(Gravity.CENTER);
        frame.addView(list);
        frame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        list.setEmptyView(empty);
        return frame;
    }

    /** The shelf: every mark of the book database, refreshed whenever the screen shows. */
    public static class ShelfFragment extends BaseFragment {
        private BookshelfAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            adapter = new BookshelfAdapter(getActivity(), false);
            ListView list = new ListView(getActivity());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The null check turns a tap on a position with no mark into nothing.
                    Mark mark = (Mark) adapter.getItem(position);
                    if (mark != null) {
                        openMark(getActivity(), mark);
                    }
                }
            });
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final Mark mark = (Mark) adapter.getItem(position);
                    if (mark == null) {
                        return false;
                    }
                    // takes the book off the shelf and its mark out of the database; the file stays
                    new AlertDialog.Builder(getActivity()).setMessage("从书架移除《" + mark.getBookShortName() + "》？")
                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The database is changed first, then the list, so the reload
                                    // in the next onResume matches what is shown.
                                    BookmarkDbHelper.getInstance().deleteByPath(mark.getId(), true);
                                    adapter.removeMark(mark);
                                    adapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton(R.string.alert_dialog_cancel, null).show();
                    return true;
                }
            });
            return listWithEmptyText(getActivity(), list, "书架还没有书，去“本地书籍”导入吧");
        }

        @Override
        public void onResume() {
            super.onResume();
            // The list is rebuilt from the database on every resume, so books imported in the
            // files tab or changed while reading show up on return.
            adapter.clearMarks();
            adapter.addMarks(BookmarkDbHelper.getInstance().getShelfMarks());
            adapter.notifyDataSetChanged();
        }

        public BookshelfAdapter getAdapter() {
            return adapter;
        }
    }

    /** The book files (txt, umd, epub) of one folder; tapping one imports it to the shelf and opens it. */
    public static class LocalFilesFragment extends BaseFragment {
        private final List<FileInfo> files = new ArrayList<FileInfo>();
        private FileAdapter adapter;

        /**
         * The folder saved under KEY_BOOK_DIR in "config", or the external storage root when none
         * is set; this method does not check that the path exists.
         */
        public static File getBookDir(Context ctx) {
            String dir = ctx.getSharedPreferences("config", Context.MODE_PRIVATE).getString(KEY_BOOK_DIR, null);
            return dir != null ? new File(dir) : Environment.getExternalStorageDirectory();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            adapter = new FileAdapter();
            ListView list = new ListView(getActivity());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    open(files.get(position));
                }
            });
            return listWithEmptyText(getActivity(), list, "没有找到书籍文件（txt、umd、epub）");
        }

        @Override
        public void onResume() {
            super.onResume();
            scan();
        }

        private void scan() {
            files.clear();
            // listFiles gives null for a missing or unreadable folder, which leaves the list
            // empty. Sorting keeps the row order stable from one scan to the next.
            File[] found = getBookDir(getActivity()).listFiles();
            if (found != null) {
                Arrays.sort(found);
                for (File f : found) {
                    // Extensions are matched case-insensitively through root-locale lower-casing,
                    // so "Book.TXT" is listed; folders are skipped.
                    String name = f.getName().toLowerCase(Locale.ROOT);
                    if (f.isFile() && (name.endsWith(".txt") || name.endsWith(".umd") || name.endsWith(".epub"))) {
                        // One database lookup per file decides between imported and new.
                        boolean onShelf = BookmarkDbHelper.getInstance().getMark(f.getAbsolutePath(), false) != null;
                        files.add(new FileInfo(f, onShelf ? FileInfo.STATE_IMPORTED : FileInfo.STATE_NEW));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

        private void open(FileInfo info) {
            File f = info.getFile();
            // The mark is looked up again at tap time instead of trusting the row state, so a file
            // removed from the shelf since the last scan is imported again.
            Mark mark = BookmarkDbHelper.getInstance().getMark(f.getAbsolutePath(), false);
            if (mark == null) {
                // A new mark takes the file name, absolute path and byte length; its operate time
                // is set to now.
                mark = new LocalMark(f.getName(), f.getAbsolutePath(), f.length(), 1, false);
                // the reader detects the encoding of a new book
                mark.setEncoding(-1);
                mark.setOperateTime(System.currentTimeMillis());
                BookmarkDbHelper.getInstance().saveMark(mark, false);
                info.setState(FileInfo.STATE_IMPORTED);
                adapter.notifyDataSetChanged();
            }
            openMark(getActivity(), mark);
        }

        private class FileAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is offered. findViews runs only on a freshly
                // inflated row, and every call reloads the file icon and binds the row's data.
                IconifiedTextView row = (IconifiedTextView) convertView;
                if (row == null) {
                    row = (IconifiedTextView) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.filebrowser_list_item, parent, false);
                    row.findViews();
                }
                Drawable icon = parent.getContext().getResources().getDrawable(R.drawable.filebrowser_file_icon);
                row.setData(files.get(position), null, icon);
                return row;
            }
        }
    }
}
