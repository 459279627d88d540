// Stand-in for the Google Mobile Ads SDK entry point, which cannot run here. initialize answers on
// the main thread with one adapter, the stand-in's own, reported READY.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Map<String, AdapterStatus> adapters = new HashMap<>();
        adapters.put(ResponseInfo.ADAPTER_CLASS_NAME,
                new AdapterStatus(AdapterStatus.State.READY, "Stand-in adapter, serves local test ads."));
        InitializationStatus status = new InitializationStatus(adapters);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }
}
