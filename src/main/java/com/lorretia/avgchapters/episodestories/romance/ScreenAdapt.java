package com.lorretia.avgchapters.episodestories.romance;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Notch insets below Android P, where there is no cutout API: a device whose maker reports a notch
 * gets the status-bar height on top; the bottom stays 0.
 */
public abstract class ScreenAdapt {

    public static int[] StartScreenAdapation(Activity activity) {
        int[] array = new int[]{0, 0};
        if (hasNotch(activity)) {
            int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                array[0] = activity.getResources().getDimensionPixelSize(resId);
            }
        }
        return array;
    }

    private static boolean hasNotch(Activity activity) {
        // OPPO
        if (activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            return true;
        }
        // Xiaomi: ro.miui.notch is 1 on notched models
        Object miui = invoke("android.os.SystemProperties", "getInt", new Class[]{String.class, int.class}, "ro.miui.notch", 0);
        // Huawei
        Object huawei = invoke("com.huawei.android.util.HwNotchSizeUtil", "hasNotchInScreen", new Class[0]);
        // vivo: 0x20 is the notch feature
        Object vivo = invoke("android.util.FtFeature", "isFeatureSupport", new Class[]{int.class}, 0x20);
        return Integer.valueOf(1).equals(miui) || Boolean.TRUE.equals(huawei) || Boolean.TRUE.equals(vivo);
    }

    /**
     * Calls a static method of a maker's system class, or returns null where the class is absent.
     */
    private static Object invoke(String className, String methodName, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName(className).getMethod(methodName, types);
            return method.invoke(null, args);
        } catch (Exception e) {
            Log.d("Unity", "ScreenAdapt: no " + className + "." + methodName);
            return null;
        }
    }
}
