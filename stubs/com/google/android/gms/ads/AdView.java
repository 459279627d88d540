// Stand-in for the Google Mobile Ads banner view: an empty FrameLayout whose loadAd answers on the
// main thread with onAdLoaded (or onAdFailedToLoad when no ad unit id was set).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            AdListener listener = adListener;
            if (listener == null) {
                return;
            }
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(new LoadAdError(1, "Missing ad unit id."));
            } else {
                listener.onAdLoaded();
            }
        });
    }

    public void pause() {
        Log.d(TAG, "pause " + adSize);
    }

    public void resume() {
        Log.d(TAG, "resume " + adSize);
    }

    public void destroy() {
        Log.d(TAG, "destroy " + adSize);
    }
}
