/*
 * Resolves named folders in the app's own storage.
 */
package com.qq.reader.lite.util;

import android.content.Context;

import com.qq.reader.ReaderApplication;

import java.io.File;

/**
 * Folders of the app's own files.
 */
public class FilePaths {
    /** The folder of that name under the app's external files (internal files when none), created if missing. */
    public static String getDirPath(String name) {
        Context ctx = ReaderApplication.getApplicationImp();
        // getExternalFilesDir() returns null when external storage is unavailable, hence the
        // fallback to internal files.
        File dir = ctx.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(ctx.getFilesDir(), name);
        }
        if (!dir.exists()) {
            // The mkdirs() result is not checked, so the path is returned even when the folder
            // could not be made.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
