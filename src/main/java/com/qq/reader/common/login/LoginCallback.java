/*
 * Callback contract carrying one of LoginHelper's result codes after a sign-in attempt.
 */
package com.qq.reader.common.login;

/**
 * Result of a sign-in: 1 signed in, 2 failed, 3 cancelled.
 */
public interface LoginCallback {

    void onLoginResult(int result);
}
