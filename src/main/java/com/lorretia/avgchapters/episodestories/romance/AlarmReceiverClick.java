/*
 * Handles a tap on an alarm notification: it starts the game activity in a new task, clears all
 * the app's notifications, and sends the params that AlarmReceiver last stored under the fixed key
 * to the NativeReceiver object as PushDeepLink.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class AlarmReceiverClick extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // The tap may start a fresh process with no activity, so the receiver's context serves.
        SharedPreferences sharedPref = context.getSharedPreferences("Notification", Context.MODE_APPEND);

        Intent ntIntent = new Intent(context,UnityPlayerActivity.class);
        ntIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(ntIntent);
        // 取消所有通知
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        String sign = "notification_99999";
        // An empty string is sent if no delivery has stored params yet.
        SendUnityMessage("NativeReceiver","PushDeepLink",sharedPref.getString(sign + "parmas", ""));

    }


    public void SendUnityMessage(String sign,String methodName, String message){
        // Null arguments send nothing, and an exception from UnitySendMessage is printed and
        // swallowed.
        if (sign == null || methodName == null || message == null){ return; }
        try {
            UnityPlayer.UnitySendMessage(sign, methodName, message);
            return;
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
