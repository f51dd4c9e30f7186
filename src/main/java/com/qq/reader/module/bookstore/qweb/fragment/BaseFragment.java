/*
 * Tab-page fragment base that keeps a HashMap of arguments and a title in fields and also writes
 * them into the fragment's argument Bundle. getTitle falls back to that Bundle when the field is
 * still null, and bundle() creates the Bundle on first use and attaches it.
 */
package com.qq.reader.module.bookstore.qweb.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

/**
 * Base of the tab pages. Arguments and title are kept in the fragment's arguments too, so a page
 * the system re-creates still has them.
 */
public class BaseFragment extends Fragment {
    private static final String KEY_ARGS = "hash_args";
    private static final String KEY_TITLE = "title";
    private HashMap<String, Object> hashArgs;
    private String title;

    public void setHashArguments(HashMap<String, Object> args) {
        hashArgs = args;
        if (args != null) {
            bundle().putSerializable(KEY_ARGS, args);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        bundle().putString(KEY_TITLE, title);
    }

    public String getTitle() {
        if (title == null && getArguments() != null) {
            title = getArguments().getString(KEY_TITLE);
        }
        return title;
    }

    private Bundle bundle() {
        Bundle b = getArguments();
        if (b == null) {
            b = new Bundle();
            // Fragment.setArguments is refused once the state is saved, so from then on a new
            // Bundle is only filled and not attached.
            if (!isStateSaved()) {
                setArguments(b);
            }
        }
        return b;
    }
}
