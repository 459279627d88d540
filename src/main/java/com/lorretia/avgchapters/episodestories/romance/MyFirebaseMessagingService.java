/*
 * Receives Firebase Cloud Messaging events. A push with a notification payload is shown as a
 * system notification that opens the game activity, and a new registration token is passed to the
 * running game activity. sendNotification creates the "default" channel on Android 8 and up, then
 * builds a high-priority notification with the default sound and the app icon. Token delivery
 * happens only while UnityPlayerActivity.self is set, and the notification builder takes its
 * context from it as well.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Fetched again on each shown push and read only in sendNotification.
     */
    NotificationManager notificationManager ;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("romance_firebase", "From: " + remoteMessage.getFrom());
        //remoteMessage.getNotification() 可能为null

        if (remoteMessage.getNotification() != null) {
            // Only a push with a notification payload is shown, with its title and body as the
            // notification text.
            Log.v("romance_firebase","收到推送"+remoteMessage.getNotification().getTitle()+":"+remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
        }

        // A data payload is logged but produces no notification here.
        if (remoteMessage.getData().size() > 0) {
            Log.d("romance_firebase", "Message data payload: " + remoteMessage.getData());
            scheduleJob();
        }


        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("romance_firebase", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleJob() {
    }


    @Override
    public void onNewToken(String s) {
        Log.d("romance_firebase", "谷歌fireBase新token=" + s);
        sendRegistrationToServer(s);

    }

    private void sendRegistrationToServer(String s) {
        //传入unity内部
        if (UnityPlayerActivity.self != null){
            // If the game activity is not running, the token is not passed on from this method.
            UnityPlayerActivity.self.setFireBaseToken(s);
        }
    }

    // 创建通知栏
    private void sendNotification(String title, String messageBody) {
        // Every push uses request code 0 with the same intent, so all of them share one pending
        // intent, which stays usable after a tap.
        int pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        Intent intent = new Intent(this, UnityPlayerActivity.class);
        // CLEAR_TOP removes activities above an existing game activity in its task instead of
        // stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0,  intent,pendingFlags);

        Log.v("romance_firebase", "收到推送"+messageBody);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "default";
        String channelName = "default";
        // 适配 Android 8.0+
        if (Build.VERSION.SDK_INT >= 26) {
            // IMPORTANCE_HIGH lets the push appear as a heads-up banner. Lights, light colour and
            // badge apply only when the channel is first created, because an existing channel
            // keeps its user-facing settings.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
            Log.v("romance_firebase", "高版本sdk");
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // 创建通知
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(UnityPlayerActivity.self, channelId);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Priority applies on devices below Android 8; from 8 on, the channel importance decides
        // instead.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // 设置大图标
        try{
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        }
        catch (Exception e){
            // the notification is still shown without a large icon
        }

        // 设置小图标
        notificationBuilder.setSmallIcon(R.drawable.app_icon);
        //通知栏 logo side的背景色
        notificationBuilder.setColor(0xE369F1);
        // 构建通知对象
        Notification notification = notificationBuilder.build();
        // 发送通知，id需要保证每个通知都有一个不同的值，这里采用当前时间的毫秒数
        int id = (int) System.currentTimeMillis();
        // The cast keeps the low 32 bits of the millisecond clock, so pushes in different
        // milliseconds get distinct ids. Two pushes in the same millisecond would replace each
        // other.
        notificationManager.notify(id, notification);
    }
}
