/*
 * Schedules local game notifications with AlarmManager, keeps them in the "Notification"
 * preferences, and posts them when the alarm broadcast arrives. Register builds a broadcast intent
 * that carries the text, id, repeat flag and params, arms a one-shot or daily alarm keyed by the
 * id, and can store the entry. onReceive later posts the notification unless the game view is
 * showing, then writes its params under a fixed key for the tap handler. After a reboot, stored
 * entries with ids 0 to 9 are reloaded and re-armed. Unregister and a one-shot delivery disable an
 * id by writing -1 under its key, and the boot reload skips that id.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * When false, onReceive returns at once for every broadcast, including the boot re-arm; Init
     * sets it.
     */
    private static boolean m_enableOnReceive = true;
    public static void Init(boolean enable)
    {
        m_enableOnReceive = enable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Unity", "书籍接收到啦");
        if (!m_enableOnReceive)
            return;

        String action = intent.getAction();
        Log.d("Unity", "Bleach: onReceive......................" + action);

        // After a reboot every stored notification is re-armed with save false, so preferences
        // are not rewritten. The boot broadcast starts a process with no activity, so loading and
        // registering use the receiver's context.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            ArrayList<BleachNotification> notifications = LoadAllNotification(context);
            for(BleachNotification n: notifications) {
                Register(context, n, false);
            }
            return;
        }

        // Skip the notification while the game is on screen
        if (UnityPlayerActivity.self != null) {
            // isShown is true only while the view and all its ancestors are visible and attached,
            // so a backgrounded game still gets the notification.
            View unityView = UnityPlayerActivity.self.mUnityPlayer;
            if (unityView != null && unityView.isShown()) {
                return;
            }
        }

        // A missing extra defaults to repeating. A one-shot alarm disables its stored entry before
        // posting, so a later boot reload does not arm it again.
        boolean repeat = intent.getBooleanExtra("repeat", true);
        if (!repeat) {
            // -1 is the missing-extra default, and no stored entry is touched in that case.
            int id = intent.getIntExtra("id", -1);
            if (id != -1)
                DisableNotification(context, id);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Unity", "Bleach: onReceive failed, reason: get applicationInfo failed.");
        }


        Notification notification = null;
        // Android 8 and up need a channel; creating it on each delivery does not change the
        // importance of a channel that already exists.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                    new NotificationChannel("GameNotification", "Game Notification",
                            NotificationManager.IMPORTANCE_HIGH)
            );
        }


        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, "GameNotification");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(appInfo.icon);

        builder.setTicker(intent.getStringExtra("name"));
        builder.setContentTitle(intent.getStringExtra("title"));
        builder.setContentText(intent.getStringExtra("content"));
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);

        // Request code 0 with no extras means every alarm notification shares one pending intent,
        // so AlarmReceiverClick reads the params from preferences, not from the intent.
        Intent clickIntent = new Intent(context, AlarmReceiverClick.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent,
                                                                 PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        notification = builder.build();

        if (notification != null) {
            // The notification is posted under the alarm id, so a new delivery for the same id
            // replaces one still in the shade; 0 is used if the extra is missing.
            manager.notify(intent.getIntExtra("id", 0), notification);


            //获取SharedPreferences对象
            SharedPreferences sharedPref = context.getSharedPreferences("Notification", Context.MODE_APPEND);
            SharedPreferences.Editor edit = sharedPref.edit();
            // This fixed key holds only the latest delivered notification, and each delivery
            // overwrites it; AlarmReceiverClick reads its params. LoadAllNotification never scans
            // it, since it checks only the keys "0" to "9".
            String id = "notification_99999";
            edit.putInt(id, 1);
            edit.putString(id + "title", intent.getStringExtra("title"));
            edit.putString(id + "content", intent.getStringExtra("content"));
            edit.putString(id + "parmas", intent.getStringExtra("parmas"));
            //保存数据
            edit.commit();

        }
    }

    /**
     * Scheduling record for one notification, built by Register and by the boot reload;
     * TriggerMillis is the exact time handed to AlarmManager.
     */
    static class BleachNotification {

        public BleachNotification(int id, String name, String title, String content, long triggerTime, boolean repeat, String parmas) {
            this.Id = id;
            this.Name = name;
            this.Title = title;
            this.Content = content;
            // Repeating entries are moved forward to their next future occurrence, so the daily
            // alarm starts from the coming slot instead of a past time.
            this.TriggerMillis = repeat? GetNextRepeatTime(triggerTime) : triggerTime;
            this.Repeat = repeat;
            this.Parmas = parmas;
        }

        /**
         * Adds whole days until the time is no longer before now. A trigger at 08:00 two days ago,
         * with now at 10:00, steps three days to 08:00 tomorrow. A time already in the future
         * comes back unchanged.
         */
        private long GetNextRepeatTime(long triggerMillis) {
            // 86,400,000 ms; the int product fits before it widens to long.
            final long dayMillis = 24*3600*1000;
            long current = System.currentTimeMillis();
            long nextTime = triggerMillis;
            while (nextTime < current) {
                nextTime += dayMillis;
            }
            return nextTime;
        }

        public int Id;
        public String Name;
        public String Title;
        public String Content;
        public long TriggerMillis;
        public boolean Repeat;
        public String Parmas;
    }

    /**
     * The trigger is now plus delaySeconds, so 3600 fires an hour from now. For a repeating entry,
     * a delay of -60 lands one day minus a minute ahead. The activity is the context, so nothing
     * is scheduled while UnityPlayerActivity.self is null.
     */
    public static void Register(int id, String name, String title, String content, int delaySeconds, boolean repeat , String parmas) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delaySeconds);
        long triggerTimeInMills = calendar.getTimeInMillis();
        Register(UnityPlayerActivity.self, new BleachNotification(id, name, title, content, triggerTimeInMills, repeat,parmas), true);
    }

    /**
     * save decides whether the entry is written to preferences; the boot path passes false
     * because the entry is already stored.
     */
    private static void Register(Context context, BleachNotification notification, boolean save) {
        if (context == null)
            return;

        // Intent matching ignores extras, so the request code set to the id keeps each id's
        // pending intent separate. Registering the same id again updates its extras through
        // FLAG_UPDATE_CURRENT and replaces its alarm.
        Intent intent = new Intent( context, AlarmReceiver.class);
        intent.putExtra("name", notification.Name);
        intent.putExtra("title", notification.Title);
        intent.putExtra("content", notification.Content);
        intent.putExtra("id", notification.Id);
        intent.putExtra("repeat", notification.Repeat);
        intent.putExtra("parmas", notification.Parmas);
        PendingIntent pending = PendingIntent.getBroadcast(context, notification.Id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);  //Bleach 每一个通知都应该有个唯一对应的id
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Repeating entries fire every 24 hours from TriggerMillis, and the others fire once;
        // RTC_WAKEUP wakes the device at that wall-clock time.
        if (notification.Repeat) {
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, AlarmManager.INTERVAL_DAY , pending);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, pending);
        }

        if (save) {
            // Writes through UnityPlayerActivity.self, not the context passed in, so nothing is
            // stored while the activity is gone.
            SaveNotification(notification);
        }
        Log.d("Unity", "Bleach: Start Alarm...,id: " + notification.Id + "  name: " + notification.Name + "  title: " + notification.Title + "  content: " + notification.Content +
              "  triggerMillis: " + notification.TriggerMillis + "  currentTime:" + System.currentTimeMillis() + "  repeat: " + notification.Repeat);
    }

    /**
     * Clears every posted notification of the app; armed alarms and stored entries remain, so they
     * still fire and are reloaded at boot.
     */
    public static void UnregisterAll() {
        Activity activity = UnityPlayerActivity.self;
        if (activity == null)
            return;
        NotificationManager nm  = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public static void Unregister(int id) {
        Activity activity = UnityPlayerActivity.self;
        if (activity == null)
            return;

        // Same component and request code as in Register, which is enough for cancel to find the
        // armed alarm without the extras.
        Intent intent = new Intent(activity, AlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);

        DisableNotification(activity, id);  //记录状态
        Log.d("Unity", "Bleach: Cancel, id: " + id);
    }

    /**
     * Writes -1 under the bare id key, the value LoadAllNotification treats as unregistered; the
     * other fields stay in place.
     */
    private static void DisableNotification(Context context, int id)
    {
        final String prefName = "Notification";
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(String.valueOf(id), -1);
        editor.commit();
    }

    /**
     * Each field is stored under the id plus a suffix: id 3 gives "3", "3name", "3triggerTime" and
     * so on. The bare key set to 1 marks the entry active, and the stored time is the already
     * adjusted TriggerMillis.
     */
    private static void SaveNotification(BleachNotification notification) {
        if (UnityPlayerActivity.self == null) return;
        final String prefName = "Notification";
        SharedPreferences pref = UnityPlayerActivity.self.getSharedPreferences(prefName, Context.MODE_APPEND);  //Activity为特定游戏类
        SharedPreferences.Editor editor = pref.edit();

        String keyPrefix = String.valueOf(notification.Id);
        editor.putInt(keyPrefix, 1);
        editor.putString(keyPrefix + "name", notification.Name);
        editor.putString(keyPrefix + "title", notification.Title);
        editor.putString(keyPrefix + "content", notification.Content);
        editor.putLong(keyPrefix + "triggerTime", notification.TriggerMillis);
        editor.putBoolean(keyPrefix + "repeat", notification.Repeat);
        editor.putString(keyPrefix + "parmas", notification.Parmas);
        editor.commit();
    }


    /**
     * Only ids 0 to 9 are scanned, so entries under any other id are not re-armed after boot.
     * Missing fields fall back to empty strings, 0 and false. Repeating entries get a fresh future
     * time from the constructor, while a one-shot entry keeps its stored time even if it has
     * passed.
     */
    private static ArrayList<BleachNotification> LoadAllNotification(Context context) {
        ArrayList<BleachNotification> notifications = new ArrayList<BleachNotification>();
        if (context == null)
            return notifications;
        final String prefName = "Notification";
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_APPEND);  //Activity为特定游戏
        final int MAX_NOTIFICATION = 10;
        for (int id = 0; id < MAX_NOTIFICATION; ++id) {
            String keyPrefix = String.valueOf(id);
            int isValid = pref.getInt(keyPrefix, -1);
            if (isValid != -1) { //注册过通知
                String name = pref.getString(keyPrefix + "name", "");
                String title = pref.getString(keyPrefix + "title", "");
                String content = pref.getString(keyPrefix + "content", "");
                String params = pref.getString(keyPrefix + "parmas", "");
                long triggerTime = pref.getLong(keyPrefix + "triggerTime", 0);
                boolean repeat = pref.getBoolean(keyPrefix + "repeat", false);
                BleachNotification notification = new BleachNotification(id, name, title, content, triggerTime, repeat,params);
                notifications.add(notification);
            }
        }
        return notifications;
    }
}
