// Stand-in for the Facebook SDK's FacebookSdk, which cannot reach Facebook here. It keeps the
// settings it is given and answers whether fullyInitialize has run.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static volatile String applicationId;
    private static volatile boolean advertiserIdCollectionEnabled;
    private static volatile boolean debugEnabled;
    private static volatile boolean autoInitEnabled;
    private static volatile boolean initialized;

    private FacebookSdk() {}

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) { advertiserIdCollectionEnabled = enabled; }
    public static void setApplicationId(String id) { applicationId = id; }
    public static void setIsDebugEnabled(boolean enabled) { debugEnabled = enabled; }
    public static void setAutoInitEnabled(boolean enabled) { autoInitEnabled = enabled; }

    public static void fullyInitialize() {
        initialized = true;
        if (debugEnabled) {
            Log.d("FacebookSdk", "initialized: app " + applicationId + ", auto init " + autoInitEnabled
                    + ", advertiser ID collection " + advertiserIdCollectionEnabled);
        }
    }

    public static boolean isInitialized() { return initialized; }
}
