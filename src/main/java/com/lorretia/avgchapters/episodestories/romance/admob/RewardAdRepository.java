/*
 * Preloads rewarded ads into a queue up to mPreLoadCount, plays them on demand, and passes each ad
 * event to Unity through AdmobManager. Loading starts only through delayLoad, which posts loadAds
 * to the main looper; loadAds then issues one RewardedAd.load per empty slot on the UI thread, and
 * handleAdLoaded counts the replies down. A batch that ends short schedules another delayLoad,
 * whose delay doubles from 1 s up to a 15 minute cap. A dismissed or failed ad calls ReloadAds to
 * reset that delay and refill the queue.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.Queue;

public class RewardAdRepository {
    private String TAG = "Admob_RewardAdRepository";

    /**
     * Set inside the UI-thread loop only when at least one load is issued, so a full queue does
     * not leave it set.
     */
    boolean mIsLoading = false;
    Queue<RewardedAd> mAdList;

    /**
     * Number of replies still pending in the current batch; a success and a failure each count as
     * one.
     */
    private int mLoadingCount = 0;

    private RewardedAd mRewardedAdShowing;

    private final static long RELOAD_TIMER_START_MILLISECONDS = 1000L;
    private final static long RELOAD_TIMER_MAX_TIME_MILLISECONDS = 1000L * 15 * 60;
    /**
     * Doubles after every delayLoad and returns to 1000 ms only through ReloadAds, after a shown
     * ad.
     */
    private long reloadMilliseconds = RELOAD_TIMER_START_MILLISECONDS;

    /**
     * Static and shared by all instances; delayed loads run on the main looper.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private int mPreLoadCount;


    public RewardAdRepository(String adUnitId, int preloadCount) {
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
        handler.postDelayed(() -> loadAds(), reloadMilliseconds);
        // double it
        reloadMilliseconds = Math.min(reloadMilliseconds * 2, RELOAD_TIMER_MAX_TIME_MILLISECONDS);
    }

    private void loadAds() {
        if (mIsLoading) {
            AdmobManager.GetInstance().DebugLog("Admob 广告正在后台加载中");
            return;
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Computed on the UI thread when the runnable runs; for example, a preload count
                // of 2 with an empty queue gives two loads and a countdown of 2.
                mLoadingCount = mPreLoadCount - mAdList.size();
                int i = mAdList.size();
                while (i < mPreLoadCount) {
                    mIsLoading = true;
                    AdmobManager.GetInstance().DebugLog("Admob 广告准备加载 i" + i);
                    RewardedAd.load(UnityPlayer.currentActivity, mAdUnitId, new AdRequest.Builder().build(),
                            new RewardedAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull RewardedAd ad) {
                                    AdmobManager.GetInstance().DebugLog("Admob 广告加载成功 reward =" + ad.getResponseInfo().getMediationAdapterClassName());
                                    // Only loaded ads join the queue; failures only count down,
                                    // and handleAdLoaded then decides whether to retry.
                                    mAdList.offer(ad);
                                    handleAdLoaded();
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // Handle the error
                                    AdmobManager.GetInstance().DebugLog("Admob 广告加载失败 error：" + loadAdError.toString());
                                    handleAdLoaded();
                                }
                            });
                    i++;
                }
            }
        });
    }

    public boolean isReady() {
        return mAdList.size() > 0;
    }


    public void show() {
        // With nothing queued it only logs, so Unity receives no message on this path, unlike the
        // null case below.
        if (!isReady()) {
            Log.d(TAG, "The rewarded ad wasn't ready yet.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Polled on the UI thread; if the queue emptied after the readiness check, the
                // null branch reports failure code 0.
                mRewardedAdShowing = mAdList.poll();

                if (mRewardedAdShowing == null) {
                    AdmobManager.GetInstance().handleAdFailedToShowFullScreenContent(0);
                    Log.d(TAG, "The rewarded ad wasn't ready yet.");
                    return;
                }

                mRewardedAdShowing.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        AdmobManager.GetInstance().DebugLog("Admob 广告关闭时调用");
                        AdmobManager.GetInstance().handleAdDismissedFullScreenContent();
                        // Resets the backoff and refills the slot that was just freed.
                        ReloadAds();
                        mRewardedAdShowing = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        AdmobManager.GetInstance().DebugLog("Admob 广告显示失败时调用 error =" + adError.getMessage());
                        // Called when ad fails to show.
                        AdmobManager.GetInstance().handleAdFailedToShowFullScreenContent(adError.getCode());
                        // The failed ad has already left the queue, so a reload is needed to
                        // replace it.
                        ReloadAds();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        AdmobManager.GetInstance().handleAdShowedFullScreenContent();
                        AdmobManager.GetInstance().DebugLog("Admob 广告显示时调用");
                    }
                });
                AdmobManager.GetInstance().DebugLog("Admob 播放广告 class=" + mRewardedAdShowing.getResponseInfo().getMediationAdapterClassName());
                // Unity gets the mediation adapter class name before the ad appears.
                AdmobManager.GetInstance().handleCustomPlayCallback(mRewardedAdShowing.getResponseInfo().getMediationAdapterClassName());
                // OnUserEarnedReward is sent only from this listener, separately from the
                // dismissal event, so an ad closed without an earned reward produces only
                // OnAdDismissedFullScreenContent.
                mRewardedAdShowing.show(UnityPlayer.currentActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        AdmobManager.GetInstance().DebugLog("Admob 广告观看完成");
                        AdmobManager.GetInstance().handleUserEarnedReward();
                    }
                });
            }
        });
    }


    public void setPreloadCount(int count) {
        // Used by the next loadAds; queued ads above a lowered count stay in the queue.
        mPreLoadCount = count;
    }

    private void handleAdLoaded() {
        mLoadingCount--;
        AdmobManager.GetInstance().DebugLog("Admob 单个广告加载结束 剩余加载数量 =" + mLoadingCount);
        // When every reply is in and the queue is still short (for example, 1 of 2 loads failed),
        // another delayLoad follows at the current, already doubled delay.
        if (mLoadingCount <= 0) {
            mIsLoading = false;
            AdmobManager.GetInstance().DebugLog("Admob 本次加载结束 当前广告数 =" + mAdList.size());
            if (mAdList.size() < mPreLoadCount) {
                // 再塞一次
                delayLoad();
            }
        }
    }
}
