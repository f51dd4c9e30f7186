/*
 * Loads a plain-text book and registers its chapters. loadText gets the whole file as one string,
 * from the shared engine cache when allowed, or else by reading and decoding the bytes.
 * ChapterCacheManager.scan then finds heading lines in that string, and the constructor records
 * each heading's start offset and title in scan order.
 */
package com.qq.reader.readengine.fileparse;

import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.module.bookchapter.ChapterCacheManager;
import com.qq.reader.readengine.cache.EngineCache;
import com.qq.reader.readengine.model.BookTxt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A local .txt book, decoded in the book's encoding; chapters are its heading lines.
 */
public class TxtBookParser extends LocalBookParser {

    public TxtBookParser(BookTxt book) throws IOException {
        this.book = book;
        setText(loadText(book.getBookPath(), book.getEncoding(), true));
        List<Long> starts = new ArrayList<Long>();
        List<String> titles = new ArrayList<String>();
        // scan fills starts and titles as parallel lists, so entry i of each describes the same
        // chapter; offsets point into the normalized text.
        ChapterCacheManager.scan(text, starts, titles);
        for (int i = 0; i < starts.size(); i++) {
            addChapter(starts.get(i), titles.get(i));
        }
    }

    @Override
    public int getBookType() {
        return TYPE_TXT;
    }

    /** The text of a txt file with line ends made "\n" (chapter offsets are counted in it). */
    public static String loadText(String path, int encoding, boolean useCache) throws IOException {
        // The cache is read only when useCache is set, but a freshly decoded text is always
        // stored.
        String t = useCache ? EngineCache.get(path) : null;
        if (t != null) {
            return t;
        }
        File f = new File(path);
        if (!f.isFile()) {
            throw new FileNotFoundException(path);
        }
        byte[] data = EncodingUtils.readFile(f);
        // When no usable encoding is given, it is detected from the first 64 KiB at most (65536
        // bytes), or from the whole file if the file is shorter.
        if (!EncodingUtils.isTextEncoding(encoding)) {
            encoding = EncodingUtils.detect(data, Math.min(data.length, 64 * 1024));
        }
        // "\r\n" is replaced before a lone '\r', so a Windows line end becomes a single '\n'
        // rather than two.
        t = EncodingUtils.decode(data, data.length, encoding).replace("\r\n", "\n").replace('\r', '\n');
        EngineCache.put(path, t);
        return t;
    }
}
