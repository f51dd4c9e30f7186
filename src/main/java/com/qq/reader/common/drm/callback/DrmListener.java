/*
 * Callback of a licence request, giving either readiness or one of the error codes listed.
 */
package com.qq.reader.common.drm.callback;

/**
 * Told the outcome of a licence request: the book may be opened, or the error code
 * (-3 error, -2 no licence for this account, -1 read failed, 2 sign-in needed, 3 licence expired).
 */
public interface DrmListener {

    void onIdentifyError(int code);

    void onBookReady();
}
