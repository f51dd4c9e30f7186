/*
 * Turns hardware acceleration on from API level 14, except when CommonConfig.deviceModel exactly
 * equals the one excluded model.
 */
package com.qq.reader.appconfig;

import android.os.Build;

import com.qq.reader.common.config.CommonConfig;

public class DeviceConfig {
    /** Hardware acceleration is off on devices known to draw the pages wrongly with it. */
    public static boolean isHardwareAccelerated() {
        return Build.VERSION.SDK_INT >= 14 && !"Meizu_M040".equals(CommonConfig.deviceModel);
    }
}
