/*
 * Callback with two submit variants, one of which also carries a key.
 */
package com.qq.reader.module.readpage;

/** Result of the note/text input dialog. */
public interface InputCallback {
    void onSubmit(String key, String text);

    void onSubmit(String text);
}
