/*
 * Steps that a start-up update flow invokes; implementations decide how each step is carried out.
 */
package com.qq.reader.lite.update;

/**
 * What UpdateHelper.dispatchUpdate does at start: fetch the full app when it is absent, or offer
 * to jump to it when it is installed.
 */
public interface UpdateStrategy {
    void scheduleUpdate();

    void showJumpDialog();

    void checkInstalled(String packageName);
}
