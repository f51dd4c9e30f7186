/*
 * Mutable reading state shared by the loader and the reader. curChapter is the chapter shown and
 * targetChapter the one being loaded: setCurChapter moves both together, while setTargetChapter
 * moves only the target. Every field goes through toJson and fromJson, which copy() and the
 * Parcelable methods also use, so a new field must be added to both or it is lost in copies and
 * intents. getChapterPath and refreshState derive values at call time from the application context
 * and the cached chapter list.
 */
package com.qq.reader.cservice.onlineread;

import android.os.Parcel;
import android.os.Parcelable;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.readengine.kernel.PageIndex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of one online book: which chapter is read and at what offset, which chapter is being
 * loaded (the target), and the book's server facts. Travels in intents (Parcelable) and is stored
 * as its JSON form (toJson / fromJson).
 */
public class OnlineTag implements Parcelable {

    private String bookId;
    /**
     * The path given at construction, used by getChapterPath only as a fallback.
     */
    private String chapterPath;
    private long readPosition;
    private String bookName = "";
    private String author = "";
    private String downloadUrl = "";
    private String chapterName = "";
    private String fileFormat = "txt";
    private String lastUpdateChapter = "";
    /**
     * Chapters are numbered from 1, and both the current chapter and the target start at 1, so a
     * new tag loads the first chapter.
     */
    private int curChapter = 1;
    private int readChapter;
    private int targetChapter = 1;
    private int chapterCount;
    private int finishState;
    private int sourceType;
    private int encryptType;
    private int lastUpdateChapterId;
    private int buyType;
    private long paragraphOffset;
    private long lastUpdateTime;
    private long lastReadTime;
    /**
     * False until a chapter load has used the saved readPosition; isRestoreOffset returns its
     * negation.
     */
    private boolean positionUsed;
    /**
     * The reading direction; it defaults to forward, and fromJson keeps that default when the key
     * is missing.
     */
    private boolean forward = true;
    private boolean refresh;
    private boolean loadAll = true;
    private boolean autoLoad;
    private boolean autoPay;
    private boolean autoLocate;
    private boolean updated;

    /**
     * All other fields start at their declared defaults: chapter 1, format "txt", forward reading,
     * loadAll on, and empty strings.
     */
    public OnlineTag(String bookId, String chapterPath, long readPosition) {
        this.bookId = bookId;
        this.chapterPath = chapterPath;
        this.readPosition = readPosition;
    }

    /**
     * A deep copy made by a JSON round trip, so every serialized field is copied and changes to
     * the copy never touch this tag.
     */
    public OnlineTag copy() {
        return fromJson(toJson());
    }

    public String getBookId() {
        return bookId;
    }

    /** The key the chapter list is loaded by: the book's net id. */
    public String getNetBookId() {
        // Returns the same value as getBookId.
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public OnlineTag setBookName(String name) {
        bookName = name == null ? "" : name;
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public OnlineTag setAuthor(String author) {
        this.author = author == null ? "" : author;
        return this;
    }

    /** The cover on the book server. */
    public String getCoverUrl() {
        try {
            // A bookId that is null or not a decimal long gives "" instead of throwing.
            return ContentUrlBuilder.buildCoverUrl(Long.parseLong(bookId));
        } catch (Exception e) {
            return "";
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public OnlineTag setDownloadUrl(String url) {
        downloadUrl = url == null ? "" : url;
        return this;
    }

    public int getCurChapter() {
        return curChapter;
    }

    /** Moves the reading chapter; the chapter to load follows it. */
    public OnlineTag setCurChapter(int chapter) {
        // E.g. setCurChapter(8) on a tag targeting 9 sets both to 8, so getStartIndex then returns
        // current.
        curChapter = chapter;
        targetChapter = chapter;
        return this;
    }

    public void setReadChapter(int chapter) {
        readChapter = chapter;
    }

    /** The chapter being loaded or jumped to. */
    public int getTargetChapter() {
        return targetChapter;
    }

    public OnlineTag setTargetChapter(int chapter) {
        // Leaves curChapter alone; while the two differ, getStartIndex picks next or previous
        // according to the direction.
        targetChapter = chapter;
        return this;
    }

    /** Offset in the current chapter. */
    public long getReadPosition() {
        return readPosition;
    }

    public OnlineTag setReadPosition(long pos) {
        readPosition = pos;
        return this;
    }

    public boolean isPositionUsed() {
        return positionUsed;
    }

    /**
     * OnlineLoader sets this to true after a successful chapter load.
     */
    public void setPositionUsed(boolean used) {
        positionUsed = used;
    }

    /** The saved offset still has to be applied. */
    public boolean isRestoreOffset() {
        return !positionUsed;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public boolean isBackward() {
        return !forward;
    }

    public long getParagraphOffset() {
        return paragraphOffset;
    }

    public void setParagraphOffset(long offset) {
        paragraphOffset = offset;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    /**
     * Stores the count as given, even a lower one; refreshState only raises it, and OnlineLoader
     * reports only larger counts.
     */
    public OnlineTag setChapterCount(int count) {
        chapterCount = count;
        return this;
    }

    public String getChapterName() {
        return chapterName;
    }

    public OnlineTag setChapterName(String name) {
        chapterName = name == null ? "" : name;
        return this;
    }

    /** The file of the current chapter (OnlineFileHelper); the path given at construction only without an app context. */
    public String getChapterPath() {
        // The path follows curChapter, so it changes whenever the current chapter moves; e.g. book
        // 42 at chapter 3 gives the 3.txt file under online/42.
        if (ReaderApplication.getApplicationImp() != null && bookId != null) {
            return OnlineFileHelper.getChapterFilePath(ReaderApplication.getApplicationImp(), this);
        }
        return chapterPath;
    }

    /** 1 = the book is finished. */
    public int getFinishState() {
        return finishState;
    }

    public OnlineTag setFinished(int state) {
        finishState = state;
        return this;
    }

    /**
     * getBookStatus and getStatus both return finishState.
     */
    public int getBookStatus() {
        return finishState;
    }

    public int getStatus() {
        return finishState;
    }

    /** 0 = the whole book can be downloaded. */
    public int getSourceType() {
        return sourceType;
    }

    /**
     * Stored as sourceType and read back by getSourceType.
     */
    public OnlineTag setBookType(int type) {
        sourceType = type;
        return this;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public OnlineTag setFileFormat(String format) {
        fileFormat = format == null ? "" : format;
        return this;
    }

    public int getEncryptType() {
        return encryptType;
    }

    /**
     * Stored as encryptType.
     */
    public OnlineTag setDrm(int drm) {
        encryptType = drm;
        return this;
    }

    public OnlineTag setLastUpdateChapterId(int id) {
        lastUpdateChapterId = id;
        return this;
    }

    public String getLastUpdateChapter() {
        return lastUpdateChapter;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Returns chapterName, the current chapter's title.
     */
    public String getLastReadChapterName() {
        return chapterName;
    }

    public void setLastReadTime(long time) {
        lastReadTime = time;
    }

    /** Fetch the chapter again even when its file is on disk. */
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setLoadAll(boolean loadAll) {
        this.loadAll = loadAll;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /** Buy the chapter on load when it is not free yet. */
    public void setAutoPay(boolean autoPay) {
        this.autoPay = autoPay;
    }

    public boolean isAutoPay() {
        return autoPay;
    }

    public void setAutoLocate(boolean autoLocate) {
        this.autoLocate = autoLocate;
    }

    public void setBuyType(int type) {
        buyType = type;
    }

    public OnlineTag setUpdated(boolean updated) {
        this.updated = updated;
        return this;
    }

    /** Re-reads the finish state, chapter count and last update from the cached chapter list. */
    public void refreshState() {
        // Without an application context there is no files dir, so the tag stays as it is.
        if (ReaderApplication.getApplicationImp() == null) {
            return;
        }
        JSONObject list = OnlineFileHelper.readChapterList(ReaderApplication.getApplicationImp(), bookId);
        if (list != null) {
            // Missing keys keep the current values, and the chapter count only grows: a tag with
            // 120 chapters and a cached count of 100 stays at 120.
            finishState = list.optInt("isfinished", finishState);
            chapterCount = Math.max(chapterCount, list.optInt("chaptercount", 0));
            lastUpdateChapterId = list.optInt("lastupdatechapterid", lastUpdateChapterId);
            lastUpdateChapter = list.optString("lastupdatechaptername", lastUpdateChapter);
            lastUpdateTime = list.optLong("lastupdatetime", lastUpdateTime);
        }
    }

    /** Where a page load starts: the current page for a jump, else the next/previous page by direction. */
    public PageIndex getStartIndex() {
        // E.g. current 5 and target 5 give current; current 5 and target 6 give next when forward
        // is true and previous when it is false. Only equality and direction decide, even for a
        // target that is not adjacent.
        if (targetChapter == curChapter) {
            return PageIndex.current;
        }
        return forward ? PageIndex.next : PageIndex.previous;
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            // Keys here must match those in fromJson. put with a null value removes the key, so a
            // null bookId or chapterPath is simply absent from the output.
            o.put("bookId", bookId).put("chapterPath", chapterPath).put("readPosition", readPosition)
                    .put("bookName", bookName).put("author", author)
                    .put("downloadUrl", downloadUrl).put("chapterName", chapterName).put("fileFormat", fileFormat)
                    .put("lastUpdateChapter", lastUpdateChapter).put("curChapter", curChapter)
                    .put("readChapter", readChapter).put("targetChapter", targetChapter)
                    .put("chapterCount", chapterCount).put("finishState", finishState).put("sourceType", sourceType)
                    .put("encryptType", encryptType).put("lastUpdateChapterId", lastUpdateChapterId)
                    .put("buyType", buyType).put("paragraphOffset", paragraphOffset)
                    .put("lastUpdateTime", lastUpdateTime).put("lastReadTime", lastReadTime)
                    .put("positionUsed", positionUsed).put("forward", forward).put("refresh", refresh)
                    .put("loadAll", loadAll).put("autoLoad", autoLoad).put("autoPay", autoPay)
                    .put("autoLocate", autoLocate).put("updated", updated);
        } catch (JSONException e) {
            // put() only fails for NaN numbers, which are never stored
        }
        return o.toString();
    }

    public static OnlineTag fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // optString with a null fallback turns an absent bookId or chapterPath back into null,
            // matching what toJson left out.
            OnlineTag t = new OnlineTag(o.optString("bookId", null), o.optString("chapterPath", null),
                    o.optLong("readPosition"));
            t.bookName = o.optString("bookName");
            t.author = o.optString("author");
            t.downloadUrl = o.optString("downloadUrl");
            t.chapterName = o.optString("chapterName");
            // The fallbacks repeat the field defaults ("txt", chapter 1, forward and loadAll
            // true), so a sparse JSON gives the same tag the constructor would.
            t.fileFormat = o.optString("fileFormat", "txt");
            t.lastUpdateChapter = o.optString("lastUpdateChapter");
            t.curChapter = o.optInt("curChapter", 1);
            t.readChapter = o.optInt("readChapter");
            // A missing target defaults to curChapter, which was read just above, so these two
            // lines must stay in this order.
            t.targetChapter = o.optInt("targetChapter", t.curChapter);
            t.chapterCount = o.optInt("chapterCount");
            t.finishState = o.optInt("finishState");
            t.sourceType = o.optInt("sourceType");
            t.encryptType = o.optInt("encryptType");
            t.lastUpdateChapterId = o.optInt("lastUpdateChapterId");
            t.buyType = o.optInt("buyType");
            t.paragraphOffset = o.optLong("paragraphOffset");
            t.lastUpdateTime = o.optLong("lastUpdateTime");
            t.lastReadTime = o.optLong("lastReadTime");
            t.positionUsed = o.optBoolean("positionUsed");
            t.forward = o.optBoolean("forward", true);
            t.refresh = o.optBoolean("refresh");
            t.loadAll = o.optBoolean("loadAll", true);
            t.autoLoad = o.optBoolean("autoLoad");
            t.autoPay = o.optBoolean("autoPay");
            t.autoLocate = o.optBoolean("autoLocate");
            t.updated = o.optBoolean("updated");
            return t;
        } catch (JSONException e) {
            // Malformed JSON gives null, which copy() and createFromParcel pass on.
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole tag travels as one JSON string, so the parcel format always matches the stored
        // form.
        dest.writeString(toJson());
    }

    public static final Creator<OnlineTag> CREATOR = new Creator<OnlineTag>() {
        @Override
        public OnlineTag createFromParcel(Parcel in) {
            // Reads back the single string that writeToParcel wrote.
            return fromJson(in.readString());
        }

        @Override
        public OnlineTag[] newArray(int size) {
            return new OnlineTag[size];
        }
    };
}
