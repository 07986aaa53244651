/*
 * Runs a text script of calls against PNotification inside Robolectric and prints what each call
 * reports, then what the notification system ends up showing. Each script line is dispatched by
 * reflection on the method name, with the rest of the line parsed as JSON params. After every call
 * the main looper is drained, so deferred work and callbacks finish before the next line runs.
 * Once the script ends, the scheduled alarms are fired in turn with the clock moved up to each
 * trigger time, and every active notification is listed with its title, text and the intent it
 * opens.
 */
package com.lt.plugin.notification;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Plays the host app: runs each call of the file that -Dcalls names ("method {json}" a line) on
 * PNotification, then fires the scheduled alarms and prints the notifications shown.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // Setting the manufacturer before any call lets a script reach manufacturer-specific
        // branches, such as the badge notification the tests expect on Xiaomi.
        if (System.getProperty("manufacturer") != null) {
            ShadowBuild.setManufacturer(System.getProperty("manufacturer"));
        }
        // setup() drives the activity to the resumed state, so it can act as the plugin's Context
        // and ask for permissions.
        PluginHost host = Robolectric.buildActivity(PluginHost.class).setup().get();
        // the user taps Allow
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PNotification plugin = new PNotification();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            // Splitting on the first space only keeps the JSON whole: "notify {title:'Hi',
            // content:'x'}" gives ["notify", "{title:'Hi', content:'x'}"], and a bare "getBadge"
            // gets "{}" below.
            String[] call = line.trim().split(" ", 2);
            System.out.println("> " + line);
            PluginCallback callback = (code, message, data) ->
                System.out.println("  " + call[0] + ": code " + code + ", message " + message + ", data " + data);
            // Every scripted name must be a public method taking (JSONObject, PluginHost,
            // PluginCallback); an unknown name throws NoSuchMethodException and ends the run.
            PNotification.class.getMethod(call[0], JSONObject.class, PluginHost.class, PluginCallback.class)
                .invoke(plugin, new JSONObject(call.length > 1 ? call[1] : "{}"), host, callback);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowAlarmManager alarms = shadowOf(host.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // An alarm whose time has already passed gives a negative wait, which is clamped to
            // zero before the clock moves; a trigger 60000 ms ahead prints "alarm in 60 s" and
            // advances 60 s.
            long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
            System.out.println("alarm in " + Math.round(wait / 1000.0) + " s");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(wait, 0)));
            alarms.fireAlarm(alarm);
            // Draining after fireAlarm lets the broadcast the alarm sends run and post its
            // notification before the listing.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (StatusBarNotification n : host.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = n.getNotification();
            // The saved intent is the one wrapped in the content PendingIntent; an implicit VIEW
            // intent has no component, so its class name prints blank.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("notification " + n.getId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
                + " / " + notification.extras.get(Notification.EXTRA_TEXT) + ", opens " + opens.getAction()
                + " " + (opens.getComponent() != null ? opens.getComponent().getClassName() : "") + " " + opens.getData());
        }
    }
}
