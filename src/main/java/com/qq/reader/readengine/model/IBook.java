/*
 * Holds the state of one open book that the reader and its parsers share: names, path, ids,
 * encoding, decoded length and current chapter, plus author, vote, rent and cover extras set from
 * outside. For online books the inner MultiFile tracks how many chapters exist and their
 * OnlineChapter infos. Once it exists, it and not fileCount answers getFileCount. initFileList
 * builds or grows it from an OnlineTag and the chapter list cached on disk.
 */
package com.qq.reader.readengine.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.qq.reader.ReaderApplication;
import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.cservice.onlineread.OnlineFileHelper;
import com.qq.reader.cservice.onlineread.OnlineTag;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.module.bookchapter.online.OnlineChapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One open book: file, names, encoding, read type (0 local, 1 online) and, for online books, the
 * chapter files (MultiFile). Lengths and offsets are in chars of the decoded text.
 */
public abstract class IBook {

    /** Notes of the open book. */
    public static final List<ChapterItem> mRemarksList = new ArrayList<ChapterItem>();
    /** The latest search hit. */
    public static final List<ChapterItem> mSearchList = new ArrayList<ChapterItem>();

    // saved page state (Mark.getTruePage*) and the page command: 100 restore, 101 jump, 102 relayout
    public long mTruePageBytes;
    public int mCurBufferPageIndex;
    public float mTruePageFont;
    public int mTruePageCmd;

    /**
     * For online books this holds the book id string, not a file path, as BookTxt sets it.
     */
    protected String bookPath;
    protected String bookName;
    protected String author;
    protected long bookNetId;
    protected String bookLocalId;
    protected long length;
    protected int encoding;
    protected String encodingStr;
    protected int readType;
    protected int encryptedFlag;
    /**
     * Chapters are 1-based; MultiFile.isFirstFile treats 1 and below as the first chapter.
     */
    protected int curIndex = 1;
    /**
     * Used only until a MultiFile exists; after that getFileCount reports the MultiFile count.
     */
    protected int fileCount;
    protected MultiFile multiFile;
    protected Mark[] chapterMarks;
    private VoteInfo voteInfo;
    private String authorId;
    private Drawable authorIcon;
    private String authorAvatarUrl;
    private boolean redpacket;
    private Bitmap headPageBitmap;
    private int rentPrice;
    private int rentDays;

    public String getBookPath() {
        return bookPath;
    }

    public String getBookName() {
        return bookName;
    }

    /** The name without directory and extension. */
    public String getBookShortName() {
        // With no book name, the file name of the path is used: an empty name and
        // /sd/books/abc.txt give abc.txt.
        String n = bookName != null && bookName.length() > 0 ? bookName
                : (bookPath == null ? "" : bookPath.substring(bookPath.lastIndexOf('/') + 1));
        int dot = n.lastIndexOf('.');
        // A suffix is dropped only when the last dot is not the first char and at most 5 chars
        // follow it. abc.txt gives abc, but Vol.1 Stories keeps its dot since 9 chars follow.
        return dot > 0 && n.length() - dot <= 6 ? n.substring(0, dot) : n;
    }

    public String getAuthor() {
        return author;
    }

    /** Net book id, 0 for a local book. */
    public long getBookNetId() {
        return bookNetId;
    }

    public String getBookLocalId() {
        return bookLocalId;
    }

    public void setBookLocalId(String id) {
        this.bookLocalId = id;
    }

    /** Length of the decoded text in chars (0 until the parser has read it). */
    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getEncoding() {
        return encoding;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public void setEncodingStr(String s) {
        this.encodingStr = s;
    }

    public int getReadType() {
        return readType;
    }

    public void setReadType(int type) {
        this.readType = type;
    }

    public int getEncrypted_flag() {
        return encryptedFlag;
    }

    public void setEncrypted_flag(int flag) {
        this.encryptedFlag = flag;
    }

    /** Current chapter, 1-based. */
    public int getCurIndex() {
        return curIndex;
    }

    public void setCurIndex(int index) {
        this.curIndex = index;
    }

    /** Chapters known. */
    public int getFileCount() {
        return multiFile != null ? multiFile.count : fileCount;
    }

    public void setFileCount(int count) {
        this.fileCount = count;
    }

    public void createMultiFile(int count) {
        multiFile = new MultiFile(count);
    }

    public MultiFile getMultiFile() {
        return multiFile;
    }

    public void initFileList(OnlineTag tag) {
        initFileList(tag, false);
    }

    /** Fills the chapter list of an online book from its tag and the chapter list cached on disk. */
    public void initFileList(OnlineTag tag, boolean reload) {
        // The first call sizes the list from the tag's chapter count. Later calls reuse it and can
        // only grow it, since findNewFile never lowers count.
        if (multiFile == null) {
            createMultiFile(tag.getChapterCount());
        }
        multiFile.findNewFile(tag.getChapterCount());
        // The tag's current chapter replaces curIndex on every call, never below 1.
        curIndex = Math.max(1, tag.getCurChapter());
        // The disk list is read only on an explicit reload or while no chapter info is known, so
        // repeated calls skip the file.
        if (reload || multiFile.infos.isEmpty()) {
            try {
                List<OnlineChapter> list = OnlineFileHelper.readChapters(ReaderApplication.getApplicationImp(), tag.getBookId());
                // The writes hold the MultiFile monitor, the same one its synchronized
                // getChapterInfo takes, so lookups wait until the whole list is in.
                synchronized (multiFile) {
                    for (OnlineChapter c : list) {
                        // Entries are keyed by chapter id; a repeated id keeps the last chapter
                        // read.
                        multiFile.infos.put(c.getChapterId(), c);
                    }
                }
                // A cached list longer than the tag's count raises count to the list size.
                multiFile.findNewFile(list.size());
            } catch (Exception e) {
                // no cached list: chapter infos stay unknown
            }
        }
    }

    public Mark[] getChapterMarks() {
        return chapterMarks;
    }

    public void setChapterMarks(Mark[] marks) {
        this.chapterMarks = marks;
    }

    public VoteInfo getBookVoteInfo() {
        return voteInfo;
    }

    public void setBookVoteInfo(boolean first, boolean second, boolean third) {
        voteInfo = new VoteInfo(first, second, third);
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String id) {
        this.authorId = id;
    }

    public String getAuthorAvatarUrl() {
        return authorAvatarUrl;
    }

    public void setAuthorAvatarUrl(String url) {
        authorAvatarUrl = url;
    }

    public Drawable getAuthorIconDrawable() {
        return authorIcon;
    }

    public void setAuthorIconDrawable(Drawable d) {
        this.authorIcon = d;
    }

    public boolean hasRedpacket() {
        return redpacket;
    }

    public void setHasRedpacket(boolean b) {
        this.redpacket = b;
    }

    public Bitmap getHeadPageBitmap() {
        return headPageBitmap;
    }

    public void setHeadPageBitmap(Bitmap b) {
        this.headPageBitmap = b;
    }

    public int getRentPrice() {
        return rentPrice;
    }

    public int getRentDays() {
        return rentDays;
    }

    /** Rent offer of the book (price, days), from the book intro. */
    public void setRentInfo(int price, int days) {
        this.rentPrice = price;
        this.rentDays = days;
    }

    /** Monthly-ticket vote eligibility. */
    public static class VoteInfo {
        public final boolean first;
        public final boolean second;
        public final boolean third;

        public VoteInfo(boolean first, boolean second, boolean third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /** The chapter files of an online book: chapters 1..count, infos by chapter id. */
    public class MultiFile {
        /**
         * Highest chapter known, never negative. With count 10, chapter 10 or beyond is the last,
         * and a count of 0 makes every chapter the last.
         */
        int count;
        final Map<Integer, Object> infos = new HashMap<Integer, Object>();

        MultiFile(int count) {
            this.count = Math.max(0, count);
        }

        /** A chapter (id or count) became known: the list grows to hold it. */
        public void findNewFile(int chapter) {
            if (chapter > count) {
                count = chapter;
            }
        }

        public boolean isFirstFile() {
            return curIndex <= 1;
        }

        public boolean isLastFile() {
            return curIndex >= count;
        }

        /** The OnlineChapter of a chapter id, null when unknown. */
        public synchronized Object getChapterInfo(int index) {
            return infos.get(index);
        }

        /** True when the chapter's file is on disk. */
        public boolean checkExist(int index) {
            String path = OnlineFileHelper.getChapterFilePath(ReaderApplication.getApplicationImp(),
                    String.valueOf(bookNetId), index);
            return new File(path).exists();
        }
    }
}
