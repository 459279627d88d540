/*
 * Keeps a queue of preloaded interstitial ads filled up to mPreLoadCount and shows them one at a
 * time. loadAds issues one load per missing slot, and handleAdLoaded counts the replies. When a
 * batch ends short, delayLoad retries on the main looper with a delay that doubles from 1 s up to
 * 15 minutes, and ReloadAds resets that delay after each shown ad. show sends
 * handleUserEarnedReward when nothing is queued and again when the shown ad is dismissed or fails
 * to show, so Unity gets the same message whether or not an ad played.
 */
package com.lorretia.avgchapters.episodestories.romance.admob;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.Queue;

public class InterstitialAdRepository {
    private String TAG = "Admob_InterstitialAdRepository";

    /**
     * Stops a second batch from starting while replies from the current one are still pending.
     */
    boolean mIsLoading = false;
    Queue<InterstitialAd> mAdList;

    /**
     * Number of replies still expected from the current batch; both success and failure decrement
     * it.
     */
    private int mLoadingCount = 0;

    private InterstitialAd mInterstitialAdShowing;

    private final static long RELOAD_TIMER_START_MILLISECONDS = 1000L;
    /**
     * Equals 900000 ms; the doubling 1000, 2000, 4000 … reaches 512000 and then stops at this cap.
     */
    private final static long RELOAD_TIMER_MAX_TIME_MILLISECONDS = 1000L * 15 * 60;
    private long reloadMilliseconds = RELOAD_TIMER_START_MILLISECONDS;

    /**
     * Static, so all instances share one main-looper handler and delayed loads run on the main
     * thread.
     */
    final private static Handler handler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private int mPreLoadCount;


    public InterstitialAdRepository(String adUnitId, int preloadCount) {
        mAdList = new LinkedList<>();
        mAdUnitId = adUnitId;
        mPreLoadCount = preloadCount;
    }

    private void ReloadAds() {
        // 每次想播放广告的时候，都尝试一次100%的补满
        reloadMilliseconds = RELOAD_TIMER_START_MILLISECONDS;
        delayLoad();
    }

    public void delayLoad() {
        // The current delay is used first and then doubled, so successive retries wait 1 s, 2 s, 4
        // s and so on.
        handler.postDelayed(() -> loadAds(), reloadMilliseconds);
        // double it
        reloadMilliseconds = Math.min(reloadMilliseconds * 2, RELOAD_TIMER_MAX_TIME_MILLISECONDS);
    }

    public void loadAds() {
        if (mIsLoading) {
            return;
        }

        // For example, a preload count of 3 with 1 ad queued gives 2 loads and a countdown of 2.
        mLoadingCount = mPreLoadCount - mAdList.size();
        // Nothing to load: no callback would ever clear the loading flag
        if (mLoadingCount <= 0) {
            return;
        }
        int i = mAdList.size();
        mIsLoading = true;
        while (i < mPreLoadCount) {
            InterstitialAd.load(UnityPlayer.currentActivity, mAdUnitId, new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            Log.d(TAG, "onAdLoaded");
                            // Only successes enter the queue; a failure just counts down and
                            // leaves a gap for handleAdLoaded to refill.
                            mAdList.offer(ad);
                            handleAdLoaded();
                        }


                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // Handle the error
                            Log.d(TAG, loadAdError.toString());
                            handleAdLoaded();
                        }
                    });
            i++;
        }
    }

    public boolean isReady() {
        return mAdList.size() > 0;
    }

    public void show() {
        if (!isReady()) {
            // With nothing queued it still sends handleUserEarnedReward, the same message a
            // dismissal sends.
            AdmobManager.GetInstance().handleUserEarnedReward();
            Log.d(TAG, "The rewarded ad wasn't ready yet.");
            return;
        }
        // The ad is taken off the queue before it is shown, so each ad is shown at most once.
        mInterstitialAdShowing = mAdList.poll();

        if (mInterstitialAdShowing == null) {
            AdmobManager.GetInstance().handleUserEarnedReward();
            Log.d(TAG, "The rewarded ad wasn't ready yet.");
            return;
        }
        mInterstitialAdShowing.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                mInterstitialAdShowing = null;
                // Both dismissal and failure reset the backoff and refill the queue before
                // notifying Unity.
                ReloadAds();
                AdmobManager.GetInstance().handleUserEarnedReward();
            }


            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mInterstitialAdShowing = null;
                ReloadAds();
                AdmobManager.GetInstance().handleUserEarnedReward();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Set the ad reference to null so you don't show the ad a second time.
                AdmobManager.GetInstance().handleAdShowedFullScreenContent();
                mInterstitialAdShowing = null;
            }
        });
        // Unity gets the mediation adapter class name before the ad appears.
        AdmobManager.GetInstance().handleCustomPlayCallback(mInterstitialAdShowing.getResponseInfo().getMediationAdapterClassName());
        mInterstitialAdShowing.show(UnityPlayer.currentActivity);
    }


    public void setPreloadCount(int count) {
        // Takes effect on the next loadAds; ads already queued above a lowered count are kept.
        mPreLoadCount = count;
    }

    private void handleAdLoaded() {
        mLoadingCount--;
        // When a batch ends short (for example, 2 of 3 loads failed), a delayed retry follows. The
        // delay is not reset here, so repeated failing batches back off up to 15 minutes.
        if (mLoadingCount <= 0) {
            mIsLoading = false;
            if (mAdList.size() < mPreLoadCount) {
                // 再塞一次
                delayLoad();
            }
        }
    }
}
