/*
 * Parsed from plugin params and carried as JSON; interval is in seconds, and __requestCode is set
 * by NotificationHelper.
 */
package com.lt.plugin.notification.model;

import com.lt.plugin.IPluginModel;

public class NotificationModel implements IPluginModel {
    public String title;
    public String content;
    public String url;
    public int badge;
    public int interval;
    public int __requestCode;
    public boolean openUrlInApp;
}
