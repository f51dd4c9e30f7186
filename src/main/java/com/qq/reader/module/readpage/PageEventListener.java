/*
 * Single-method listener registered through PageContext.addEventListener; returning true marks the
 * event consumed.
 */
package com.qq.reader.module.readpage;

import android.os.Bundle;

/** Page-context events: 1000 active, 1001 active text shown ("x","y"), 1002 click on the page (author icon), 1003 text selected ("start","end"). */
public interface PageEventListener {
    boolean onEvent(int eventId, Bundle data);
}
