/*
 * Wraps a PopupWindow around an empty LinearLayout that is sized to its content. Callers can ask
 * whether it is showing, dismiss it, and route the back key to it.
 */
package com.qq.reader.view.popup;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/** Popup with actions on the selected text, shown above the selection. */
public class ActionPopup {

    /** Host of the popup (no callbacks yet). */
    public interface ActionPopupListener {
    }

    private final PopupWindow window;

    public ActionPopup(Activity activity) {
        window = new PopupWindow(new LinearLayout(activity), LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }

    /** Back closes the popup when it is up; true = the key was used. */
    public boolean handleBack() {
        // Consumes back only while the popup is showing, so with the popup closed the key falls
        // through to the caller's own handling.
        if (window.isShowing()) {
            window.dismiss();
            return true;
        }
        return false;
    }
}
