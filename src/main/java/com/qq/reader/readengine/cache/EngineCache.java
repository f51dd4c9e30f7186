/*
 * Keeps up to three decoded texts in an access-ordered map behind static synchronized methods, and
 * evicts the least recently used entry whenever a put goes over the limit.
 */
package com.qq.reader.readengine.cache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoded texts of recently opened book files, so reopening a book (or parsing its chapters)
 * does not decode the file again. Keyed by path, length and modification time; a few entries.
 */
public class EngineCache {

    private static final int MAX = 3;
    private static final Map<String, String> texts = new LinkedHashMap<String, String>(4, 0.75f, true);

    private static String key(String path) {
        File f = new File(path);
        // Length and modification time are part of the key, so a file rewritten at the same path
        // misses, and its old text ages out.
        return path + "|" + f.length() + "|" + f.lastModified();
    }

    public static synchronized String get(String path) {
        return path == null ? null : texts.get(key(path));
    }

    public static synchronized void put(String path, String text) {
        if (path == null || text == null) {
            return;
        }
        texts.put(key(path), text);
        while (texts.size() > MAX) {
            // With access order, the first key is the one least recently read or written.
            texts.remove(texts.keySet().iterator().next());
        }
    }

    /** Frees every cached text (reader closed). */
    public static synchronized void clear() {
        texts.clear();
    }
}
