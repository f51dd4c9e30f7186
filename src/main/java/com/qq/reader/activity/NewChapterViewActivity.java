/*
 * Shows a two-tab picker of chapters and bookmarks for the book in the "resultBook" extra, and
 * hands the picked place back to the caller as an activity result. onCreate reads the extras,
 * loadEntries fills both lists once, and show puts a fresh adapter on the single ListView for the
 * active tab. The row tap reads showingMarks to decide which list the position indexes, so show
 * must set that flag before the adapter changes. Online books (readMode 1 with a tag) list
 * chapters from the online chapter file and answer with a changed tag; all other books list
 * database or cached chapter marks and answer with a position.
 */
package com.qq.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.db.handle.ChapterMarkDbHandle;
import com.qq.reader.cservice.onlineread.OnlineFileHelper;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.framework.mark.UserMark;
import com.qq.reader.module.bookchapter.ChapterCacheManager;
import com.qq.reader.module.bookchapter.online.OnlineChapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The chapter list and bookmarks of the open book. Picking an entry returns RESULT_OK with
 * "resultBookmark" (local: position) or "resultOnlinetag" (online: the tag at that chapter) and "resultChapterFree".
 */
public class NewChapterViewActivity extends Activity {

    /** The book the list is shown for (extra "resultBook"). */
    public static class TabViewBookInfo implements Serializable {
        public final int readMode;
        public final long bookNetId;
        public final String bookPath;
        public final String bookName;
        public final int encoding;
        public final int fileCount;
        public final boolean showMarksFirst;

        public TabViewBookInfo(int readMode, long bookNetId, String bookPath, String bookName, int encoding,
                               int fileCount, boolean showMarksFirst) {
            this.readMode = readMode;
            this.bookNetId = bookNetId;
            this.bookPath = bookPath;
            this.bookName = bookName;
            this.encoding = encoding;
            this.fileCount = fileCount;
            this.showMarksFirst = showMarksFirst;
        }
    }

    /** One row: its title and what picking it returns. */
    private static class Entry {
        final String title;
        final long position;
        final int chapter;
        final int offset;
        final boolean free;

        Entry(String title, long position, int chapter, int offset, boolean free) {
            this.title = title;
            this.position = position;
            this.chapter = chapter;
            this.offset = offset;
            this.free = free;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Set from the extras in onCreate; when it is null the screen ends at once.
     */
    private TabViewBookInfo info;
    /**
     * The online tag of the book; without it even readMode 1 takes the local path.
     */
    private OnlineTag tag;
    /**
     * Reading position from "resultMarkP", or -1 when absent, which leaves no local chapter
     * highlighted.
     */
    private long markPosition;
    private ListView list;
    private final List<Entry> chapters = new ArrayList<Entry>();
    private final List<Entry> bookmarks = new ArrayList<Entry>();
    /**
     * Index in chapters of the chapter being read, or -1 when unknown; only the chapter tab colors
     * this row and scrolls to it.
     */
    private int current = -1;
    /**
     * Which list the ListView shows; the row listener and getView both read it.
     */
    private boolean showingMarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // A missing bundle and a missing "resultBook" both end the screen before any view is
        // built.
        info = b == null ? null : (TabViewBookInfo) b.getSerializable("resultBook");
        if (info == null) {
            finish();
            return;
        }
        tag = b.getParcelable("resultOnlinetag");
        markPosition = b.getLong("resultMarkP", -1);
        loadEntries();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(info.bookName);
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 12);
        root.addView(title);
        LinearLayout tabs = new LinearLayout(this);
        final Button chapterTab = new Button(this);
        chapterTab.setText("目录");
        final Button markTab = new Button(this);
        markTab.setText("书签");
        tabs.addView(chapterTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(markTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(tabs);
        list = new ListView(this);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        chapterTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(false);
            }
        });
        markTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(true);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes whichever list show installed last.
                pick((showingMarks ? bookmarks : chapters).get(position));
            }
        });
        show(info.showMarksFirst);
    }

    private void loadEntries() {
        // Online branch: current is the list index of the chapter whose id equals the tag's
        // current chapter. A chapter counts as free when its price is 0, and offset 0 means a pick
        // opens at the start of the chapter.
        if (info.readMode == 1 && tag != null) {
            for (OnlineChapter ch : OnlineFileHelper.readChapters(this, tag.getBookId())) {
                if (ch.getChapterId() == tag.getCurChapter()) {
                    current = chapters.size();
                }
                chapters.add(new Entry(ch.getChapterName(), -1, ch.getChapterId(), 0, ch.getPrice() == 0));
            }
        } else {
            // Local branch: stored chapter marks come first and the parse cache is the fallback; a
            // cache whose first mark belongs to another path is dropped and leaves the list empty.
            Mark[] marks = ChapterMarkDbHandle.getInstance().queryChapterMarks(info.bookPath);
            if (marks == null) {
                marks = ChapterCacheManager.getInstance().getChapterMarks();
                // the cache holds the book parsed last, which may be another one
                if (marks != null && marks.length > 0 && !marks[0].getId().equals(info.bookPath)) {
                    marks = null;
                }
            }
            for (int i = 0; marks != null && i < marks.length; i++) {
                // current ends on the last mark that starts at or before markPosition. With starts
                // 0, 500 and 1200 and markPosition 800, it stops at index 1. Local chapters are
                // numbered from 1 and always count as free.
                if (markPosition >= 0 && marks[i].getStartPoint() <= markPosition) {
                    current = i;
                }
                chapters.add(new Entry(marks[i].getDescriptionStr(), marks[i].getStartPoint(), i + 1, 0, true));
            }
        }
        // Bookmarks saved under the file path, plus those under the net id when it is positive.
        // Each keeps its position, chapter and offset, and a null description shows as an empty
        // row.
        List<UserMark> marks = BookmarkDbHelper.getInstance().getUserMarks(info.bookPath);
        if (info.bookNetId > 0) {
            marks.addAll(BookmarkDbHelper.getInstance().getUserMarks(String.valueOf(info.bookNetId)));
        }
        for (UserMark m : marks) {
            String text = m.getDescriptionStr() == null ? "" : m.getDescriptionStr();
            bookmarks.add(new Entry(text, m.getStartPoint(), m.getChapterId(), m.getChapterOffset(), true));
        }
    }

    private void show(boolean marks) {
        showingMarks = marks;
        final List<Entry> entries = marks ? bookmarks : chapters;
        // A new adapter is made on each tab switch. getView sets the color of every row, because
        // recycled views keep the color they were given last.
        list.setAdapter(new ArrayAdapter<Entry>(this, android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                // the chapter being read is marked
                v.setTextColor(!showingMarks && position == current ? Color.rgb(0x2e, 0x7d, 0xd2) : Color.DKGRAY);
                return v;
            }
        });
        // Scrolls to the current chapter, and only on the chapter tab.
        if (!marks && current >= 0) {
            list.setSelection(current);
        }
    }

    /**
     * Online books get the tag moved to the entry's chapter and offset; other books get the
     * entry's start position. The free flag is always sent, and the screen closes with RESULT_OK.
     */
    private void pick(Entry e) {
        Intent result = new Intent();
        if (info.readMode == 1 && tag != null) {
            OnlineTag picked = tag.copy();
            picked.setCurChapter(e.chapter);
            picked.setReadPosition(e.offset);
            result.putExtra("resultOnlinetag", picked);
        } else {
            result.putExtra("resultBookmark", e.position);
        }
        result.putExtra("resultChapterFree", e.free);
        setResult(RESULT_OK, result);
        finish();
    }
}
