/*
 * Callback for item clicks on menu panels such as TopBarPanel, keyed by the item's id.
 */
package com.qq.reader.view.menu;

/** Click on a menu item; true = handled. */
public interface MenuItemListener {
    boolean onItemClick(int id);
}
