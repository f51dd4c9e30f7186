/*
 * Plain holder with public, mutable fields for one tab; the constructor sets the class, arguments
 * and title, and mFragment stays null until a caller assigns it.
 */
package com.qq.reader.module.bookstore.qweb;

import com.qq.reader.module.bookstore.qweb.fragment.BaseFragment;

import java.util.HashMap;

/**
 * One tab of a tab screen: its fragment class (or a ready fragment), arguments and title.
 */
public class TabInfo {
    public Class<?> cls;
    public BaseFragment mFragment;
    public HashMap<String, Object> args;
    public String title;

    public TabInfo(Class<?> cls, HashMap<String, Object> args, String title) {
        this.cls = cls;
        this.args = args;
        this.title = title;
    }
}
