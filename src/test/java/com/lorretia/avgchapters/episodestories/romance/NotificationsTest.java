/*
 * Drives the alarm-based local notifications through the activity's own entry points and checks
 * the state that survives each step. Registering arms an exact alarm that carries the
 * notification's extras, and stores the id and title in the "Notification" preferences. Firing
 * that alarm posts the notification, tapping it brings the game forward with the last params, and
 * a boot broadcast re-arms every stored id. The test class also covers the notification-permission
 * answers and the state messages sent to Unity, and each test starts from a freshly launched
 * activity.
 */
package com.lorretia.avgchapters.episodestories.romance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String PERM = "NativeReceiver.NotificationsPermissionResponse: ";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private UnityPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a single test in the same sandbox, so both flags are put back to what a
        // new process starts with before the launch reads them.
        AppStart.setStatic(AlarmReceiver.class, "m_enableOnReceive", true);
        AppStart.setStatic(NotificationsPermissionControl.class, "isJumpSetting", false);
        activity = AppStart.launch(null);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private Intent broadcastOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    // Android delivers the alarm's broadcast while the game view is off screen.
    private void fire(ScheduledAlarm alarm) {
        activity.mUnityPlayer.setVisibility(View.GONE);
        new AlarmReceiver().onReceive(app, broadcastOf(alarm));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("Notification", Context.MODE_PRIVATE);
    }

    @Test
    public void registerArmsAlarmAndStoresIt() {
        long now = System.currentTimeMillis();
        activity.notificationRegister(3, "name", "Title", "Text", 3600, false, "ch7");
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 3600 seconds become 3,600,000 ms past the registration time; the 2000 ms delta absorbs
        // the time spent between reading the clock and arming the alarm.
        assertEquals(now + 3600_000, alarm.triggerAtTime, 2000);
        assertEquals(0, alarm.interval);
        Intent broadcast = broadcastOf(alarm);
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(3, broadcast.getIntExtra("id", -1));
        assertEquals("Text", broadcast.getStringExtra("content"));
        // The extra key is spelled "parmas" by the app, so the test must use that exact spelling.
        assertEquals("ch7", broadcast.getStringExtra("parmas"));
        // A stored value of 1 marks the id as armed; later tests read -1 as consumed or cancelled.
        assertEquals(1, prefs().getInt("3", -1));
        assertEquals("Title", prefs().getString("3title", null));

        // Registering the same id again replaces the alarm instead of adding one, and passing true
        // for repeat gives a daily interval.
        activity.notificationRegister(3, "name", "Again", "Text", 60, true, "ch8");
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
        assertEquals("Again", broadcastOf(alarms().get(0)).getStringExtra("title"));
    }

    @Test
    public void alarmBroadcastPostsNotification() {
        activity.notificationRegister(5, "name", "Title", "Text", 10, false, "ch7");
        fire(alarms().get(0));
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("GameNotification", n.getChannelId());
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        // A one-shot notification flips its pref to -1 once posted, so a boot broadcast will not
        // re-arm it.
        assertEquals(-1, prefs().getInt("5", 0));
        // The last fired params are kept under this fixed key, so a tap can still find them after
        // the process has gone.
        assertEquals("ch7", prefs().getString("notification_99999parmas", null));
    }

    @Test
    public void bootRearmsStoredIds() throws Exception {
        activity.notificationRegister(2, "name", "Title", "Text", 600, false, "ch7");
        ScheduledAlarm before = alarms().get(0);
        alarmManager.cancel(before.operation); // a reboot drops every alarm
        AppStart.setStatic(UnityPlayerActivity.class, "self", null); // and the boot broadcast starts a fresh process
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm after = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(before.triggerAtTime, after.triggerAtTime);
        assertEquals("ch7", broadcastOf(after).getStringExtra("parmas"));
    }

    @Test
    public void tapBringsGameForwardWithLastParams() throws Exception {
        new AlarmReceiverClick().onReceive(app, new Intent(app, AlarmReceiverClick.class));
        activity.notificationRegister(1, "name", "Title", "Text", 10, true, "ch9");
        fire(alarms().get(0));
        Notification n = shadowOf(nm).getNotification(1);
        new AlarmReceiverClick().onReceive(app, shadowOf(n.contentIntent).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The tap clears every posted notification, not only the one that was tapped.
        assertEquals(0, shadowOf(nm).size());
        List<String> sent = AppStart.unityMessages();
        assertEquals("NativeReceiver.PushDeepLink: ", sent.get(sent.size() - 2));
        assertEquals("NativeReceiver.PushDeepLink: ch9", sent.get(sent.size() - 1));

        // The game's process has died: the alarm and the tap each start a fresh one with no activity.
        activity.notificationUnregister(1);
        activity.notificationRegister(2, "name", "Title", "Text", 10, false, "ch10");
        Intent broadcast = broadcastOf(alarms().get(0));
        AppStart.setStatic(UnityPlayerActivity.class, "self", null);
        new AlarmReceiver().onReceive(app, broadcast);
        shadowOf(app).clearNextStartedActivities();
        // With no activity alive, the tap must still start UnityPlayerActivity and deliver "ch10",
        // which can come only from what was stored when the alarm fired.
        new AlarmReceiverClick().onReceive(app, shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        sent = AppStart.unityMessages();
        assertEquals("NativeReceiver.PushDeepLink: ch10", sent.get(sent.size() - 1));
    }

    @Test
    public void unregisterCancelsAlarmAndNotification() {
        activity.notificationRegister(4, "name", "Title", "Text", 10, true, "");
        activity.notificationRegister(6, "name", "Title", "Text", 10, true, "");
        fire(alarms().get(0));
        fire(alarms().get(1));
        activity.notificationUnregister(4);
        assertEquals(1, alarms().size());
        assertEquals(6, broadcastOf(alarms().get(0)).getIntExtra("id", 0));
        assertNull(shadowOf(nm).getNotification(4));
        assertEquals(-1, prefs().getInt("4", 0));

        // Removing all notifications clears what is on screen but leaves id 6's alarm and its
        // stored 1 untouched.
        activity.notificationUnregisterAll(true);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, alarms().size());
        assertEquals(1, prefs().getInt("6", 0));
    }

    @Test
    public void permissionRequestAnswered() {
        activity.requestNotificationsPermission();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked);
        activity.onRequestPermissionsResult(101, asked, new int[] {0});
        activity.onRequestPermissionsResult(101, asked, new int[] {-1});
        List<String> sent = AppStart.unityMessages();
        assertEquals(PERM + "1", sent.get(sent.size() - 1));
        assertEquals(PERM + "0", sent.get(sent.size() - 2));
    }

    @Test
    public void checkAndSettingsReportState() {
        // The two checks and the settings jump leave "0" and then "2" as the last two messages
        // before the pause/resume pairs begin.
        activity.checkNotifySetting();
        shadowOf(nm).setNotificationsEnabled(false);
        activity.checkNotifySetting();
        activity.goNotificationSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        int count = AppStart.unityMessages().size();
        activity.onPause();
        activity.onResume();
        activity.onPause();
        activity.onResume();
        List<String> sent = AppStart.unityMessages();
        // Only the first resume after the jump to settings reports "1"; the second pause/resume
        // pair adds nothing.
        assertEquals(count + 1, sent.size());
        assertEquals(PERM + "1", sent.get(count));
        assertEquals(PERM + "2", sent.get(count - 1));
        assertEquals(PERM + "0", sent.get(count - 2));
    }

    @Test
    public void broadcastsSkippedWhenSilencedOrOnScreen() {
        activity.notificationRegister(7, "name", "Title", "Text", 10, false, "");
        Intent broadcast = broadcastOf(alarms().get(0));
        new AlarmReceiver().onReceive(app, broadcast); // game on screen
        assertEquals(1, prefs().getInt("7", 0));
        // Passing false silences delivery: the fired alarm posts nothing and the id stays armed at
        // 1.
        activity.notificationInit(false);
        fire(alarms().get(0));
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, prefs().getInt("7", 0));
    }

    @Test
    public void bootSkipsUnregisteredAndHighIdsAndMovesRepeatsAhead() {
        // Id 8 repeats and last fired 30 hours ago; id 12 is stored as armed but lies above what
        // boot re-arms.
        prefs().edit().putInt("12", 1).putInt("8", 1).putBoolean("8repeat", true)
                .putLong("8triggerTime", System.currentTimeMillis() - 30 * 3600_000L).commit();
        // Registering and then cancelling id 0 leaves its pref at -1, so boot must skip it.
        activity.notificationRegister(0, "name", "Title", "Text", 10, false, "");
        activity.notificationUnregister(0);
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms().size());
        assertEquals(8, broadcastOf(alarms().get(0)).getIntExtra("id", 0));
        long ahead = alarms().get(0).triggerAtTime - System.currentTimeMillis();
        // The stale time is moved forward by whole days until it is in the future: -30 h + 48 h =
        // +18 h, with 5 s allowed for slack.
        assertEquals(18 * 3600_000L, ahead, 5000);
    }

    @Test
    public void emptyPermissionAnswerSendsNothing() {
        int count = AppStart.unityMessages().size();
        // An interrupted request delivers empty arrays, and nothing may be sent for it.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertEquals(count, AppStart.unityMessages().size());
    }
}
