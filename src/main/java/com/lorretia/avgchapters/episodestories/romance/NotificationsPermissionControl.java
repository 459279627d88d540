/*
 * Checks and requests the app's notification permission and reports the state to the
 * NativeReceiver object as NotificationsPermissionResponse. On Android 13 and up the request is
 * the runtime POST_NOTIFICATIONS dialog, whose outcome arrives through onRequestPermissionsResult.
 * Earlier versions open the system notification settings instead, and onResumeHandle reports the
 * state when the activity resumes. isJumpSetting links those two steps: openNotificationSettings
 * sets it, and the next handled resume reads and clears it. "0" means enabled and "1" disabled.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public abstract class NotificationsPermissionControl {

    /**
     * Static, so it outlives the trip to the settings screen within the same process.
     */
    private static boolean isJumpSetting = false;

    public static void checkNotifySetting(Activity activity){
        // 检查通知权限

        boolean areNotificationEnabled = areNotificationEnabled(activity);
        if (areNotificationEnabled) {
            UnityPlayerActivity.self.sendUnityMessage("NativeReceiver", "NotificationsPermissionResponse", "0");
        } else {
            // "2" marks the disabled case where requestNotificationsPermission will show the
            // runtime dialog; "1" marks the case where it will open settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                UnityPlayerActivity.self.sendUnityMessage("NativeReceiver", "NotificationsPermissionResponse", "2");
            }else{
                UnityPlayerActivity.self.sendUnityMessage("NativeReceiver", "NotificationsPermissionResponse", "1");
            }
        }
    }

    public static void requestNotificationsPermission(Activity activity){

        // 获取版本
        int apiVersion = Build.VERSION.SDK_INT;
        Log.e("NotificationsControl", "requestNotificationsPermission Build.VERSION.SDK_INT  ="+apiVersion);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // android13 后续需要增加申请 权限
            int requestCode = 101;
            String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
            // Request code 101 is the value onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }else{
            openNotificationSettings(activity);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101){
            Log.d("Notifications", "requestCode="+requestCode);
            // 收到申请通知的回调
            if (grantResults.length > 0) {
                // An empty result, which Android delivers when the request is interrupted, sends
                // nothing; only the first entry is read because a single permission was requested.
                Log.d("Notifications", "requestCode="+requestCode + ",grantResults.length="+ grantResults[0]);
                if (UnityPlayerActivity.self != null){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        UnityPlayerActivity.self.sendUnityMessage("NativeReceiver", "NotificationsPermissionResponse", "0");
                    }else{
                        UnityPlayerActivity.self.sendUnityMessage("NativeReceiver", "NotificationsPermissionResponse", "1");
                    }
                }
            }
        }
    }

    public static void openNotificationSettings(Activity activity){
        isJumpSetting = true;
        try {
            Intent intent = new Intent();
            // Both branches use the same settings action. Android 8 and up read the package from
            // EXTRA_APP_PACKAGE, and older versions from the "app_package" and "app_uid" extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // If notification settings cannot be opened, the app details page opens instead;
            // isJumpSetting is already set, so the next resume still reports. A failure here
            // propagates to the caller.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }

    public static void onResumeHandle(UnityPlayerActivity activity){
        // 检查是否为跳转到APP设置后的页面
        if (activity == null || isJumpSetting == false){
            return ;
        }

        // Reached only on the first resume after openNotificationSettings; ordinary returns to the
        // game send no message.
        Log.d("Notifications", "onResumeHandle");

        boolean areNotificationEnabled = areNotificationEnabled(activity);
        Log.d("Notifications", "onResumeHandle areNotificationEnabled ="+areNotificationEnabled);

        if (UnityPlayerActivity.self != null){
            if (areNotificationEnabled){
                UnityPlayerActivity.self.sendUnityMessage("NativeReceiver", "NotificationsPermissionResponse", "0");
            }else{
                UnityPlayerActivity.self.sendUnityMessage("NativeReceiver", "NotificationsPermissionResponse", "1");
            }
        }

        // 恢复false
        isJumpSetting = false;
    }


    private static boolean areNotificationEnabled(Activity activity){
        // Below API 24 the state is not queried, so notifications count as enabled; a null manager
        // counts as disabled.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
     
            result = manager != null && manager.areNotificationsEnabled();
        }
        return result;
    }

}
