// Stand-in for the Google Mobile Ads interstitial ad. load answers on the main thread with a new
// ad, or a LoadAdError when the ad unit id is empty. show plays as a viewer who closes the ad:
// showed, then dismissed. An ad can be shown only once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {
    private static final int ERROR_INVALID_REQUEST = 1;
    private static final int ERROR_ALREADY_SHOWN = 2;

    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(ERROR_INVALID_REQUEST, "Missing ad unit id."));
            } else {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback cb = callback;
        if (shown) {
            if (cb != null) {
                cb.onAdFailedToShowFullScreenContent(new AdError(ERROR_ALREADY_SHOWN, "The ad has already been shown."));
            }
            return;
        }
        shown = true;
        if (cb != null) {
            cb.onAdShowedFullScreenContent();
            cb.onAdDismissedFullScreenContent();
        }
    }
}
