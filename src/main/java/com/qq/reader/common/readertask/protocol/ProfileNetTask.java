/*
 * GET task whose URL comes from ContentUrlBuilder.buildProfileUrl when the task is made; the
 * answer text goes unchanged to the supplied callback.
 */
package com.qq.reader.common.readertask.protocol;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

/**
 * Fetches the signed-in user's profile JSON (read by UserProfileParser).
 */
public class ProfileNetTask extends ReaderProtocolTask {

    public ProfileNetTask(ConnectionCallback callback) {
        super(callback);
        mUrl = ContentUrlBuilder.buildProfileUrl();
    }
}
