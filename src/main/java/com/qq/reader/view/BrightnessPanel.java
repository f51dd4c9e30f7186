/*
 * Bottom panel with the shared brightness control and a row of background choices. A background
 * index is passed to SettingsListener, and the extra entry after the backgrounds goes to
 * PanelCallback. PanelCallback is also called every time the dialog is shown. Both listeners are
 * read when an event happens, so they may be set after construction.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;

/**
 * Brightness and background panel. With a PanelCallback set, showing it hands over to the
 * caller's fuller panel (onPanelShown).
 */
public class BrightnessPanel extends ReaderPanel {

    /** Background index chosen (0..8); the activity stores it and redraws the page. */
    public interface SettingsListener {
        void onOrientationChanged(int orientation);
    }

    public interface PanelCallback {
        void onPanelShown();
    }

    /**
     * Both listeners are optional. While one is null, its events are ignored.
     */
    private SettingsListener settingsListener;
    private PanelCallback panelCallback;

    public BrightnessPanel(Activity activity) {
        super(activity, Gravity.BOTTOM, true);
        addBrightness(root);
        // The action receives the index of the tapped entry. Only an index equal to
        // BACKGROUNDS.length is routed to panelCallback; any other index is passed to
        // onOrientationChanged.
        addBackgrounds(root, true, new IndexAction() {
            @Override
            public void run(int index) {
                if (index == BACKGROUNDS.length) {
                    if (panelCallback != null) {
                        panelCallback.onPanelShown();
                    }
                } else if (settingsListener != null) {
                    settingsListener.onOrientationChanged(index);
                }
            }
        });
        // Fires on each show, not only the first, so the callback runs every time the panel opens.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (panelCallback != null) {
                    panelCallback.onPanelShown();
                }
            }
        });
    }

    public void setSettingsListener(SettingsListener l) {
        settingsListener = l;
    }

    public void setPanelCallback(PanelCallback c) {
        panelCallback = c;
    }
}
