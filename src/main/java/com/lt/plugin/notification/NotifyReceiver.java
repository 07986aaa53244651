/*
 * Receives the alarm broadcasts scheduled by NotificationHelper and shows the stored notification.
 * It rebuilds the model from the "k_model" JSON extra and dispatches it again.
 */
package com.lt.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lt.plugin.notification.model.NotificationModel;
import com.lt.plugin.PluginUtils;

/**
 * 通知接收
 */
public class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        NotificationHelper helper = new NotificationHelper();
        helper.model = PluginUtils.fromJson(intent.getStringExtra("k_model"), NotificationModel.class);
        if (helper.model != null) {
            // Zeroing the interval makes dispatch show the notification at once instead of
            // scheduling another alarm; a model that fails to parse stays null, and dispatch then
            // ignores it.
            helper.model.interval = 0;
        }
        helper.dispatch(context);
    }
}
