/*
 * Turns a NotificationModel into either a delayed alarm or a notification shown at once. A model
 * with a positive interval is serialized to JSON into a broadcast for NotifyReceiver, which parses
 * it back, zeroes the interval and calls dispatch again to show it. The static counter and pending
 * list are shared by every helper instance in the process, and cancelAllAlarms uses that list to
 * cancel alarms that have not fired yet.
 */
package com.lt.plugin.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.notification.model.NotificationModel;
import com.lt.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;

class NotificationHelper {
    /**
     * Request codes come from a process-wide counter; after a restart it starts again at 0, so
     * dispatch skips codes whose PendingIntent is still held by a pending alarm.
     */
    private static int alarmRequestCode;
    /**
     * Request codes of alarms scheduled in this process and not yet shown or cancelled;
     * cancelAllAlarms cancels only the codes listed here.
     */
    private static List<Integer> pendingRequestCodes = new ArrayList<>();
    /**
     * Must be set before dispatch; when it is null, dispatch does nothing.
     */
    NotificationModel model;

    void dispatch(Context context) {
        if (model == null) {
            return;
        }
        if (model.interval > 0) {
            // schedule an alarm; NotifyReceiver shows the notification when it fires
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            Intent i = new Intent(context.getApplicationContext(), NotifyReceiver.class);
            // The probe intent has no extras yet, but PendingIntent matching ignores extras, so
            // FLAG_NO_CREATE still finds a code held by a scheduled alarm, and the loop moves on
            // to the next code.
            do {
                model.__requestCode = alarmRequestCode++;
            } while (PendingIntent.getBroadcast(context, model.__requestCode, i,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
            pendingRequestCodes.add(model.__requestCode);
            i.putExtra("k_model", PluginUtils.toJson(model));
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, model.__requestCode, i, PendingIntent.FLAG_IMMUTABLE);
            // The interval is in seconds, and multiplying by 1000L does the math in long so large
            // intervals cannot overflow int; for example, 60 fires one minute from now.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + model.interval * 1000L,
                alarmIntent);
        } else {
            // A model that arrives through NotifyReceiver carries the request code of its alarm,
            // which has now fired, so that code leaves the pending list; Integer.valueOf makes
            // remove work by value, not by index.
            if (pendingRequestCodes.contains(model.__requestCode)) {
                pendingRequestCodes.remove(Integer.valueOf(model.__requestCode));
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // Channels are required from Android O on; Android does not change the importance of
            // an existing channel, so whichever call creates "default" first, here or in
            // PNotification, fixes its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "default";
                String name = context.getString(AppStrings.pn_notify_local);
                NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }

            // An empty url, or openUrlInApp set, opens the app's launch intent, with the parsed
            // url when one is given; any other url opens through ACTION_VIEW.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                (TextUtils.isEmpty(model.url) || model.openUrlInApp) ?
                    PluginUtils.getLaunchIntent(context, TextUtils.isEmpty(model.url) ? null : Uri.parse(model.url)) :
                    new Intent(Intent.ACTION_VIEW, Uri.parse(model.url)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(AppIcons.ic_launcher)
                .setContentTitle(model.title)
                .setContentText(model.content)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true);
            Notification notification = builder.build();
            // Takes the current time modulo 10,000,000, so the id always fits an int, and
            // notifications posted in different milliseconds usually get different ids; for
            // example, a time ending in 0001234 gives id 1234.
            int id = (int) (System.currentTimeMillis() % 10000000);
            NotificationManagerCompat.from(context).notify(id, notification);
        }
    }

    static void cancelAllAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent i = new Intent(context.getApplicationContext(), NotifyReceiver.class);
        // Each pending code is rebuilt into a matching PendingIntent and cancelled, then index 0
        // is removed, until the list is empty.
        while (pendingRequestCodes.size() > 0) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, pendingRequestCodes.get(0), i, PendingIntent.FLAG_IMMUTABLE));
            pendingRequestCodes.remove(0);
        }
    }
}
