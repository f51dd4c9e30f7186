/*
 * Constant event names reported at the start, install prompt and install confirmation steps.
 */
package com.qq.reader.lite;

/**
 * Event ids of the update flow.
 */
public class StatisticsKeys {
    public static final String EVENT_START = "event_lite_start";
    public static final String EVENT_INSTALL_PROMPT = "event_lite_install_prompt";
    public static final String EVENT_INSTALL_CONFIRM = "event_lite_install_confirm";
}
