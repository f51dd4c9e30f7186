/*
 * Keeps a static reference to the one Application object, so code without a Context can reach it;
 * both getters return the same field.
 */
package com.qq.reader;

import android.app.Application;

/**
 * The application; its one instance is reachable from anywhere as the app context.
 */
public class ReaderApplication extends Application {
    private static ReaderApplication instance;

    /**
     * Set here as well as in onCreate, so the getters already answer once the framework has built
     * the object, before onCreate runs.
     */
    public ReaderApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** The running application. */
    public static ReaderApplication getApplicationImp() {
        return instance;
    }

    /** Same as getApplicationImp (the update code's name). */
    public static ReaderApplication getInstance() {
        return instance;
    }
}
