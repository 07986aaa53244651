package com.lt.plugin.notification;

/**
 * Constants holding resource ids of strings, not the text itself.
 */
public final class AppStrings {
    /**
     * Text of the Xiaomi badge notification; takes the badge count.
     */
    public static final int pn_notify = R.string.pn_notify;
    /**
     * Name of the "default" notification channel.
     */
    public static final int pn_notify_local = R.string.pn_notify_local;
}
