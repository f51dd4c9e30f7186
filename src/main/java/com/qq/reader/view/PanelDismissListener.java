/*
 * A dismiss listener for settings panels that also exposes a PageState through getState; its
 * onDismiss does nothing until a subclass overrides it.
 */
package com.qq.reader.view;

import android.content.DialogInterface;

import com.qq.reader.common.utils.PageState;

/** Dismiss callback of a settings panel that can report the panel's page state. */
public abstract class PanelDismissListener implements DialogInterface.OnDismissListener {

    public abstract PageState getState();

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Base hook: subclasses reapply what the panel changed.
    }
}
