/*
 * Builds the reader's bottom menu as a grid of text-and-icon cells inside a ReaderPanel dialog.
 * Callers register items with addItem, keyed by id so that a repeated id updates the existing
 * cell. They then call completeItems, which marks the list final and lays the grid out through
 * refresh. A tap closes the menu as a cancel and then passes the item id to the
 * OnItemClickListener. On show, the grid is built only if nothing has been laid out yet.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Bottom menu of the reader: a grid of icon items (catalog, progress, settings, ...). */
public class MainMenu extends ReaderPanel {

    /**
     * Receives the id that was given to addItem; the returned boolean is not read by this menu.
     */
    public interface OnItemClickListener {
        boolean onItemClick(int item);
    }

    /** Marker for callers that watch the menu; no callbacks yet. */
    public interface MenuStateListener {
    }

    /**
     * Holds one cell's data; a count of -1, or any value not above zero, means no count is
     * appended to the label.
     */
    private static class Item {
        int id;
        String label;
        int icon;
        int nightIcon;
        boolean checked;
        int count = -1;
    }

    /**
     * Kept at 1 or more, so the column arithmetic in refresh never divides by zero.
     */
    private final int columns;
    private final List<Item> items = new ArrayList<Item>();
    private boolean complete;
    private OnItemClickListener listener;
    private MenuStateListener stateListener;

    public MainMenu(Activity activity, int columns) {
        super(activity, Gravity.BOTTOM, true);
        this.columns = Math.max(1, columns);
    }

    public void addItem(int id, String label, int icon, int nightIcon, boolean checked) {
        addItem(id, label, icon, nightIcon, checked, -1);
    }

    /**
     * Looks for an existing item with the same id and overwrites all its fields, which keeps its
     * position in the grid; a new id is appended at the end. Changes appear only after the next
     * refresh.
     */
    public void addItem(int id, String label, int icon, int nightIcon, boolean checked, int count) {
        Item item = null;
        for (Item it : items) {
            if (it.id == id) {
                item = it;
            }
        }
        if (item == null) {
            item = new Item();
            item.id = id;
            items.add(item);
        }
        item.label = label;
        item.icon = icon;
        item.nightIcon = nightIcon;
        item.checked = checked;
        item.count = count;
    }

    public void addItem(int id, String label, int icon, boolean checked) {
        addItem(id, label, icon, icon, checked, -1);
    }

    public void addItem(int id, String label, int icon, boolean checked, int count) {
        addItem(id, label, icon, icon, checked, count);
    }

    /** The item list is complete: the grid is laid out, its last row padded to full width. */
    public void completeItems() {
        complete = true;
        refresh();
    }

    @Override
    public void refresh() {
        // Rebuilds from scratch, starting a new row every columns items; for example, 7 items in 3
        // columns give rows of 3, 3 and 1.
        root.removeAllViews();
        LinearLayout line = null;
        for (int i = 0; i < items.size(); i++) {
            if (i % columns == 0) {
                line = row(root);
            }
            final Item it = items.get(i);
            // A count of 5 on the label "Notes" shows as "Notes(5)"; a count of zero or less shows
            // the label alone.
            String text = it.count > 0 ? it.label + "(" + it.count + ")" : it.label;
            TextView t = button(line, text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing first means the cancel listener runs before the item handler acts.
                    close();
                    if (listener != null) {
                        listener.onItemClick(it.id);
                    }
                }
            });
            t.setSelected(it.checked);
            try {
                // The icon is picked by the panel's night flag at rebuild time, so a mode change
                // needs a refresh to swap icons.
                t.setCompoundDrawablesWithIntrinsicBounds(0, nightMode ? it.nightIcon : it.icon, 0, 0);
            } catch (Resources.NotFoundException e) {
                // label only
            }
        }
        // Runs only after completeItems and fills the last row with weighted blank views, so its
        // cells keep the width of full rows. With 7 items and 3 columns, the remainder of 1 gets 2
        // spacers; a remainder of 0 adds none.
        if (complete && line != null) {
            for (int i = items.size() % columns; i > 0 && i < columns; i++) {
                line.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    public void setMenuStateListener(MenuStateListener l) {
        stateListener = l;
    }

    @Override
    public void show() {
        // An empty root means no refresh has run yet; otherwise the existing grid is kept.
        if (root.getChildCount() == 0) {
            refresh();
        }
        super.show();
    }

    /** Closes the menu as a cancel, so the cancel listener closes the companion panels too. */
    public void close() {
        if (isShowing()) {
            cancel();
        }
    }
}
