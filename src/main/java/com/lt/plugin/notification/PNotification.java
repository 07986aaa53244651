/*
 * Plugin API for local notifications and app icon badges. The notify method parses the params into
 * a NotificationModel, asks for the notification permission on Android 13 and later, checks the
 * model, and passes it to NotificationHelper to show now or schedule. The setBadge method sets the
 * count through ShortcutBadger and, on Xiaomi, also through a notification of its own that reuses
 * and bumps notificationId. The cancelAll method clears scheduled alarms only; getBadge and
 * requestAuth only report values.
 */
package com.lt.plugin.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.PluginCallback;
import com.lt.plugin.CallbackHelper;
import com.lt.plugin.notification.model.NotificationModel;
import com.lt.plugin.IPlugin;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.PluginHost;
import com.lt.plugin.IPluginApi;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * 通知插件
 */
public class PNotification implements IPlugin, IPluginApi {

    /**
     * Fetched lazily by postNotification and then reused by createDefaultChannel.
     */
    private NotificationManager notificationManager = null;
    /**
     * Id of the latest badge notification; it is cancelled before each new post and then
     * incremented, so at most one badge notification is shown at a time.
     */
    private int notificationId = 100000;

    /**
     *  取消全部定时通知
     */
    public void cancelAll(JSONObject params, PluginHost plugin, PluginCallback callback) {
        // Sends nothing through the callback.
        NotificationHelper.cancelAllAlarms(plugin);
    }

    /**
     *  获取 badge
     */
    public void getBadge(JSONObject params, PluginHost plugin, PluginCallback callback) {
        // Always reports "0", whatever badge was set.
        CallbackHelper.sendResult("0", callback);
    }

    /**
     *  发送通知
     */
    public void notify(JSONObject params, final PluginHost plugin, final PluginCallback callback) {
        final NotificationModel model = PluginUtils.fromJson(params.toString(), NotificationModel.class);
        // On Android 13 and later, the callback runs whether or not the permission is granted; a
        // denial is then reported by the enabled check in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            plugin.requestPermissions((granted, denied) -> {
                showNotification(model, plugin, callback);
            }, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            showNotification(model, plugin, callback);
        }
    }

    public void requestAuth(JSONObject params, PluginHost plugin, PluginCallback callback) {
        // Reports the current enabled state only and asks for no permission.
        CallbackHelper.sendResult(areNotificationsEnabled(plugin), callback);
    }

    /**
     *  设置 badge
     */
    public void setBadge(JSONObject params, PluginHost plugin, PluginCallback callback) {
        // A missing badge defaults to 0, which removes the count; so does any negative value.
        int val = params.optInt("badge", 0);
        if (val > 0) {
            ShortcutBadger.applyCount(plugin, val);
        } else {
            ShortcutBadger.removeCount(plugin);
        }
        // on Xiaomi the badge is also set through a notification
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            // Negative values are clamped to 0, and postNotification then only cancels the
            // previous badge notification.
            postNotification(plugin, val > 0 ? val : 0);
        }
    }

    public boolean areNotificationsEnabled(Context ctx) {
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    /**
     *  显示通知
     */
    private void showNotification(NotificationModel model, PluginHost plugin, PluginCallback callback) {
        // A null model, as from unparsable params, is reported as an error.
        if (model == null) {
            CallbackHelper.sendResult(1, "invalid params", callback);
            return;
        }
        // The enabled check is made before the title and content checks.
        if (!areNotificationsEnabled(plugin)) {
            CallbackHelper.sendResult(1, "notification not enabled", callback);
            return;
        }
        if (TextUtils.isEmpty(model.title)) {
            CallbackHelper.sendResult(1, "missing param title", callback);
            return;
        }
        if (TextUtils.isEmpty(model.content)) {
            CallbackHelper.sendResult(1, "missing param content", callback);
            return;
        }
        NotificationHelper helper = new NotificationHelper();
        boolean requestedOpenUrlInApp = model.openUrlInApp;
        // The flag is forced to true and restored from the request only when a non-empty url
        // parses, so an empty url always opens the app, and a parse failure stops with an error.
        model.openUrlInApp = true;
        if (!TextUtils.isEmpty(model.url)) {
            try {
                Uri.parse(model.url);
                model.openUrlInApp = requestedOpenUrlInApp;
            } catch (Exception e) {
                e.printStackTrace();
                CallbackHelper.sendResult(1, "invalid url", callback);
                return;
            }
        }
        helper.model = model;
        helper.dispatch(plugin);

        // Success is reported both for an immediate notification and for a scheduled one.
        CallbackHelper.sendResult(0, null, callback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void postNotification(Context context , int badge) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager == null) {
            return;
        }
        notificationManager.cancel(notificationId);
        if (badge < 1) {
            return;
        }
        Intent i = null;
        int icon = 0;
        String name = "";
        try {
            // If a lookup fails, the fields keep their defaults (a null intent, icon 0 and an
            // empty name), and the notification is still built.
            i = PluginUtils.getLaunchIntent(context, (Uri) null);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            icon = info.applicationInfo.icon;
            int labelRes = info.applicationInfo.labelRes;
            if (labelRes > 0) {
                name = context.getResources().getString(labelRes);
            } else {
                // Used when the app label has no string resource.
                name = info.applicationInfo.nonLocalizedLabel.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notificationId++;

        Notification.Builder mBuilder = new Notification.Builder(context.getApplicationContext())
            .setContentTitle(name)
            .setContentText(context.getString(AppStrings.pn_notify, badge))
            .setSmallIcon(icon)
            .setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE));
        // On O and later, the notification needs a channel, so "default" is created with default
        // importance before the builder is tied to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDefaultChannel(context);
            mBuilder.setChannelId("default");
        }
        Notification notification = mBuilder.build();
        // The count is handed to ShortcutBadger with the notification before the notification is
        // posted.
        ShortcutBadger.applyNotification(context.getApplicationContext(), notification, badge);
        notificationManager.notify(notificationId, notification);
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void createDefaultChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
            "default", context.getString(AppStrings.pn_notify_local), NotificationManager.IMPORTANCE_DEFAULT);
        // Relies on notificationManager having already been set by postNotification, its only
        // caller.
        notificationManager.createNotificationChannel(channel);
    }
}
