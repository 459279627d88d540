/*
 * Creates one fixed-size banner AdView, attaches it at the bottom centre of the current activity's
 * content, and loads it only when a show is first requested. bannerState holds the last show or
 * hide request, so a load that finishes after a hide leaves the banner invisible.
 */
package com.lorretia.avgchapters.episodestories.romance.admob;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.unity3d.player.UnityPlayer;

public class BannerAdRepository {

    private final String bannerAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public AdView bannerAdView;

    /**
     * Set only in onAdLoaded; a failed load leaves it false, so the next show request tries the
     * load again.
     */
    private boolean isReady = false;
    // 0 = Show , 1 == Hide
    private int bannerState = 1;


    public BannerAdRepository() {
        Init(bannerAdUnitId);
    }

    public void Init(String adUnits) {
        bannerAdView = new AdView(UnityPlayer.currentActivity);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setAdUnitId(adUnits);
        // Keeps focus from reaching the ad's child views.
        bannerAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // Attached at construction, while bannerState is still 1, so the view is already in the
        // layout before any ad is requested.
        UnityPlayer.currentActivity.addContentView(bannerAdView, adParams);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("BannerAd", "banner广告加载完成");
                isReady = true;

                // Applies the last request made while the load was in flight; for example,
                // showBanner(0) then showBanner(1) before loading ends leaves the banner
                // INVISIBLE.
                if (bannerState == 0) {
                    bannerAdView.setVisibility(View.VISIBLE);
                } else {
                    bannerAdView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError err_code) {
                Log.i("BannerAd", "banner广告加载失败, err_code:" + err_code.toString());
            }

            @Override
            public void onAdOpened() {
                Log.i("BannerAd", "banner广告被打开");
            }
        });
    }


    public void showBanner(int status) {
        bannerState = status;
        // Before the first successful load, a hide only records the state and each show issues a
        // new loadAd. After loading, requests just toggle visibility, and INVISIBLE keeps the
        // view's space in the layout.
        if (!isReady) {
            if (status == 0) {
                AdRequest bannerAdRequest = new AdRequest.Builder().build();
                bannerAdView.loadAd(bannerAdRequest);
            }
        } else {
            if (status == 0) {
                bannerAdView.setVisibility(View.VISIBLE);
            } else {
                // 如果为隐藏
                bannerAdView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
