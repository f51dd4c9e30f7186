/*
 * A global flag that any thread can read without locking, since the field is volatile.
 */
package com.qq.reader.cservice.onlineread;

/** Whether the reader page is open (set in its onCreate, cleared in onDestroy). */
public class OnlineReadConfig {

    public static volatile boolean inReadPage;
}
