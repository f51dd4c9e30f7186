/*
 * Compares the version stored under KEY in the "config" preferences with PROTOCOL_VERSION. A
 * missing key reads as 0, so a fresh install always reports a new agreement.
 */
package com.qq.reader.common.protocol;

import android.content.Context;

/**
 * Tracks whether the user has seen the current version of the user agreement (protocol).
 */
public class ProtocolUtils {

    public static final int PROTOCOL_VERSION = 1;
    private static final String KEY = "protocol_version_seen";

    /** True while the agreement version the user last saw is older than the current one. */
    public static boolean hasNewProtocol(Context ctx) {
        return ctx.getSharedPreferences("config", Context.MODE_PRIVATE).getInt(KEY, 0) < PROTOCOL_VERSION;
    }
}
