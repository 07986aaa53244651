/*
 * Checks PNotification's host-facing methods under Robolectric: each test calls a plugin method
 * with JSON params and a callback that records results as "code message data" strings, then
 * inspects posted notifications, scheduled alarms, sent broadcasts and those strings through
 * shadows. setUp builds a resumed PluginHost and grants POST_NOTIFICATIONS, so notify runs without
 * a permission prompt unless a test denies it.
 */
package com.lt.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PNotificationTest {
    private final PNotification plugin = new PNotification();
    private final List<String> results = new ArrayList<>();
    /**
     * A success with no data records "0 null null"; an error records its code and message, such as
     * "1 missing param title null".
     */
    private final PluginCallback callback = (code, message, data) -> results.add(code + " " + message + " " + data);
    private PluginHost host;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(PluginHost.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf(host.getSystemService(NotificationManager.class));
        alarms = shadowOf(host.getSystemService(AlarmManager.class));
    }

    /**
     * The 10 ms clock step also separates the posts' timestamps, which last() sorts on.
     */
    private void notify(String params) throws Exception {
        plugin.notify(new JSONObject(params), host, callback);
        // a later post gets another time-based id
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Picks the notification with the greatest when; get() throws if nothing was posted.
     */
    private Notification last() {
        return notifications.getAllNotifications().stream().max(Comparator.comparingLong(n -> n.when)).get();
    }

    /**
     * String.valueOf turns an absent extra into "null" rather than throwing, so a missing title
     * fails as a plain mismatch.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.get(key));
    }

    @Test
    public void notifyNowPostsOnDefaultChannelAndOpensAppOrUrl() throws Exception {
        // org.json accepts these unquoted keys and single-quoted values.
        notify("{title:'Hi', content:'Now', url:'app://news/1', openUrlInApp:true}");
        Notification n = last();
        assertEquals("Hi", text(n, Notification.EXTRA_TITLE));
        assertEquals("Now", text(n, Notification.EXTRA_TEXT));
        assertEquals("default", n.getChannelId());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PluginHost.class.getName(), opens.getComponent().getClassName());
        assertEquals(Uri.parse("app://news/1"), opens.getData());

        // Without openUrlInApp, an https url opens through an implicit ACTION_VIEW intent rather
        // than the app.
        notify("{title:'Hi', content:'Web', url:'https://example.com/a'}");
        opens = shadowOf(last().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("https://example.com/a"), opens.getData());

        // With no url, the app's own activity opens with no data.
        notify("{title:'Hi', content:'No url', openUrlInApp:false}");
        opens = shadowOf(last().contentIntent).getSavedIntent();
        assertEquals(PluginHost.class.getName(), opens.getComponent().getClassName());
        assertNull(opens.getData());
        assertEquals("[0 null null, 0 null null, 0 null null]", results.toString());
    }

    @Test
    public void notifyWithIntervalPostsThroughReceiverWhenAlarmFires() throws Exception {
        // Taking now before the call makes the difference 60000 ms plus the time the call takes,
        // so integer division by 1000 still gives 60 while that time is under a second.
        long now = System.currentTimeMillis();
        notify("{title:'Later', content:'In a minute', interval:60}");
        assertEquals("[0 null null]", results.toString());
        // A delayed notify posts nothing until its alarm fires.
        assertEquals(0, notifications.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(60, (alarm.getTriggerAtMs() - now) / 1000);

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Later", text(last(), Notification.EXTRA_TITLE));
        assertEquals("In a minute", text(last(), Notification.EXTRA_TEXT));

        // a restarted process counts request codes from where it began, meeting a pending alarm's
        Field counter = NotificationHelper.class.getDeclaredField("alarmRequestCode");
        counter.setAccessible(true);
        // The code is saved, 'Pending' is scheduled with it, and the counter is set back so
        // 'Restarted' gets the same request code; two alarms must remain, so the second must not
        // replace the first, and firing the 90 s one must show 'Restarted'.
        int code = counter.getInt(null);
        notify("{title:'Pending', content:'p', interval:30}");
        counter.setInt(null, code);
        notify("{title:'Restarted', content:'r', interval:90}");
        assertEquals(2, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.getScheduledAlarms().get(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Restarted", text(last(), Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelAllRemovesScheduledAlarms() throws Exception {
        notify("{title:'A', content:'a', interval:30}");
        notify("{title:'B', content:'b', interval:90}");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // cancelAll must remove both pending alarms, not only shown notifications.
        plugin.cancelAll(new JSONObject(), host, callback);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void setBadgeSendsCountToLauncherAndMissingClearsIt() throws Exception {
        // a launcher that ShortcutBadger knows
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "fr.neamar.kiss";
        home.activityInfo.name = "Home";
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(homeIntent, home);
        // Registering a receiver for BADGE_COUNT_UPDATE gives ShortcutBadger's broadcast a target,
        // so the count is sent as a broadcast.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(
            new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);

        plugin.setBadge(new JSONObject("{badge:7}"), host, callback);
        assertEquals(7, lastBroadcast().getIntExtra("badge_count", -1));
        // Params without badge count as 0, which clears the badge.
        plugin.setBadge(new JSONObject(), host, callback);
        assertEquals(0, lastBroadcast().getIntExtra("badge_count", -1));
    }

    private Intent lastBroadcast() {
        // Throws if no broadcast was sent.
        List<Intent> sent = shadowOf(host.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setBadgeOnXiaomiPostsBadgeNotificationAndZeroRemovesIt() throws Exception {
        // The manufacturer override is reset by Robolectric between tests, so it does not leak
        // into the others.
        ShadowBuild.setManufacturer("Xiaomi");
        plugin.setBadge(new JSONObject("{badge:5}"), host, callback);
        assertEquals(1, notifications.size());
        assertEquals(host.getString(R.string.app_name), text(last(), Notification.EXTRA_TITLE));
        // The text is pn_notify formatted with the count, here 5.
        assertEquals(host.getString(R.string.pn_notify, 5), text(last(), Notification.EXTRA_TEXT));
        // A count of 0 cancels the badge notification instead of posting one.
        plugin.setBadge(new JSONObject("{badge:0}"), host, callback);
        assertEquals(0, notifications.size());
    }

    @Test
    public void getBadgeReportsZero() throws Exception {
        plugin.getBadge(new JSONObject(), host, callback);
        // getBadge always reports data 0 here.
        assertEquals("[0 null 0]", results.toString());
    }

    @Test
    public void requestAuthReportsWhetherNotificationsAreEnabled() throws Exception {
        plugin.requestAuth(new JSONObject(), host, callback);
        // Once notifications are disabled, requestAuth reports false through the same success
        // code.
        notifications.setNotificationsEnabled(false);
        plugin.requestAuth(new JSONObject(), host, callback);
        assertEquals("[0 null true, 0 null false]", results.toString());
    }

    @Test
    public void notifyRejectsMissingTitleOrContentAndDisabledNotifications() throws Exception {
        notify("{content:'no title'}");
        notify("{title:'no content'}");
        notifications.setNotificationsEnabled(false);
        notify("{title:'t', content:'c'}");
        // The order shows title is checked before content, and both before the enabled check; none
        // of the three posts.
        assertEquals("[1 missing param title null, 1 missing param content null, 1 notification not enabled null]",
            results.toString());
        assertEquals(0, notifications.size());
    }

    @Test
    public void notifyGoesOnWhenPermissionIsDenied() throws Exception {
        // With the permission denied, PluginHost asks for it and holds the callback, so notify
        // cannot finish yet.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notify("{title:'t', content:'c'}");
        assertTrue(results.isEmpty());
        int requestCode = shadowOf(host).getLastRequestedPermission().requestCode;
        // Answering the request with a denial resumes notify, which still posts and reports
        // success.
        host.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.POST_NOTIFICATIONS},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[0 null null]", results.toString());
        assertEquals("t", text(last(), Notification.EXTRA_TITLE));
    }
}
