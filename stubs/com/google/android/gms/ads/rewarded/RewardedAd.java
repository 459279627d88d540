// Stand-in for the Google Mobile Ads rewarded ad. load answers on the main thread with a new ad,
// or a LoadAdError when the ad unit id is empty. show plays as a viewer who watches to the end and
// closes the ad: showed, reward earned, dismissed. An ad can be shown only once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private static final int ERROR_INVALID_REQUEST = 1;
    private static final int ERROR_ALREADY_SHOWN = 2;

    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(ERROR_INVALID_REQUEST, "Missing ad unit id."));
            } else {
                loadCallback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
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
        }
        if (listener != null) {
            listener.onUserEarnedReward(new RewardItem());
        }
        if (cb != null) {
            cb.onAdDismissedFullScreenContent();
        }
    }
}
