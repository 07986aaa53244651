/*
 * Exposes the launcher mipmap resource id, which NotificationHelper uses as the small icon of
 * local notifications.
 */
package com.lt.plugin.notification;

public final class AppIcons {
    public static final int ic_launcher = R.mipmap.ic_launcher;
}
