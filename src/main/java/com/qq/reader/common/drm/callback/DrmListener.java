package com.qq.reader.common.drm.callback;

/**
 * Told the outcome of a licence request: the book may be opened, or the error code
 * (-3 error, -2 licence of another account, -1 read failed, 2 sign-in needed, 3 no licence).
 */
public interface DrmListener {

    void onIdentifyError(int code);

    void onBookReady();
}
