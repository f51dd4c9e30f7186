/*
 * Keeps an ordered list of items keyed by id and rebuilds the whole panel from that list whenever
 * it changes, laying the items out in rows of a fixed column count. addItem inserts or overwrites,
 * updateItem only overwrites, and removeItem deletes; each of them ends in refresh, so the views
 * always match the list. A click optionally dismisses the panel and then passes the item's id to
 * the MenuItemListener. The checked flag is shown as the button's selected state.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.view.menu.MenuItemListener;

import java.util.ArrayList;
import java.util.List;

/** Top bar of the reader: bookmark, search, detail and private-reading items. */
public class TopBarPanel extends ReaderPanel {
    /**
     * One entry of the bar; find relies on the id being unique within items, and the id is what
     * the listener receives.
     */
    private static class Item {
        String label;
        int icon;
        int nightIcon;
        int id;
        boolean checked;
    }

    private final int columns;
    private final int mode;
    private final List<Item> items = new ArrayList<Item>();
    private boolean autoDismiss = true;
    private MenuItemListener listener;

    /** mode 1 = icon above label, other modes = label only. */
    public TopBarPanel(Activity activity, int columns, int widthPx, int mode) {
        super(activity, Gravity.TOP | Gravity.RIGHT, false);
        // Forced to at least one column, so the i % columns in refresh never divides by zero.
        this.columns = Math.max(1, columns);
        this.mode = mode;
        // A width of zero or less leaves the window at its default width.
        if (widthPx > 0) {
            getWindow().setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Shifts the window 56dp down from its gravity edge at the top.
        lp.y = dp(56);
        getWindow().setAttributes(lp);
    }

    public void setAutoDismiss(boolean auto) {
        autoDismiss = auto;
    }

    public void addItem(String label, int icon, int nightIcon, int id, boolean checked) {
        // An existing id keeps its place in the list and only a new id is appended, so updating an
        // item never reorders the bar.
        Item it = find(id);
        if (it == null) {
            it = new Item();
            it.id = id;
            items.add(it);
        }
        it.label = label;
        it.icon = icon;
        it.nightIcon = nightIcon;
        it.checked = checked;
        refresh();
    }

    /** Changes an item in place; an unknown id is ignored. */
    public void updateItem(String label, int icon, int nightIcon, int id, boolean checked) {
        if (find(id) != null) {
            addItem(label, icon, nightIcon, id, checked);
        }
    }

    public void removeItem(int id) {
        Item it = find(id);
        if (it != null) {
            items.remove(it);
            refresh();
        }
    }

    private Item find(int id) {
        for (Item it : items) {
            if (it.id == id) {
                return it;
            }
        }
        return null;
    }

    @Override
    public void refresh() {
        // Rebuilds from scratch. With 3 columns and 5 items, items 0 and 3 each start a new row,
        // which gives rows of 3 and 2.
        root.removeAllViews();
        LinearLayout line = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % columns == 0) {
                line = row(root);
            }
            // Final so that the click listener created for this view captures this particular
            // item.
            final Item it = items.get(i);
            TextView t = button(line, it.label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With autoDismiss off, the panel stays open after a click; otherwise it
                    // closes before the listener runs.
                    if (autoDismiss) {
                        dismiss();
                    }
                    if (listener != null) {
                        listener.onItemClick(it.id);
                    }
                }
            });
            t.setSelected(it.checked);
            if (mode == 1) {
                try {
                    // Uses the night icon while the panel's nightMode is set. A missing drawable
                    // resource throws NotFoundException, and the item is then left as text only.
                    t.setCompoundDrawablesWithIntrinsicBounds(0, nightMode ? it.nightIcon : it.icon, 0, 0);
                } catch (Resources.NotFoundException e) {
                    // label only
                }
            }
        }
    }

    public void setOnItemClickListener(MenuItemListener l) {
        listener = l;
    }
}
