/*
 * Connects a Unity game to Google Mobile Ads. Static AN_ methods forward to one lazily created
 * AdmobManager, which gathers UMP consent, starts the Mobile Ads SDK once, and then creates the
 * reward, interstitial and banner repositories. AN_Init must run first, because the SDK completion
 * listener builds the repositories from the ad unit ids and preload count it stores. The
 * repositories call back into this instance, whose handle methods pass ad events to the Unity
 * object "AndroidAdmobManager" through UnitySendMessage. The repository fields stay null until
 * initialization completes, so until then readiness checks report false and the banner calls do
 * nothing.
 */
package com.lorretia.avgchapters.episodestories.romance.admob;

import android.util.Log;

import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdmobManager {

    public final String TAG = "AdmobManager";
    private BannerAdRepository bannerAdRepository;
    private RewardAdRepository rewardedAdRepo;

    private InterstitialAdRepository interstitialAdRepo;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Static and atomic, so MobileAds.initialize runs at most once per process, however many times
     * init or its consent callback reach initializeMobileAdsSdk.
     */
    private final static AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Set by AN_Init and read only inside the SDK completion listener, so values passed by a later
     * AN_Init, after the repositories exist, do not change them.
     */
    private static String rewardAdUnitId;
    private static String interstitialAdUnitId;
    private static int preLoadCount;
    private static AdmobManager _instance;

    /**
     * Creates the single instance on first use; every static entry point and repository callback
     * goes through here, so they all share the same repository fields.
     */
    public static AdmobManager GetInstance() {
        if (_instance == null) {
            _instance = new AdmobManager();
        }
        return _instance;
    }

    /**
     * Stores the configuration before init because the repositories are built from these statics
     * later, after consent and SDK startup. For example, AN_Init("", id, 2) preloads two
     * interstitials and leaves rewarded ads unloaded.
     */
    public static void AN_Init(String rewardAdUnitId, String interstitialAdUnitId, int preLoadCount) {
        AdmobManager.rewardAdUnitId = rewardAdUnitId;
        AdmobManager.interstitialAdUnitId = interstitialAdUnitId;
        AdmobManager.preLoadCount = preLoadCount;
        GetInstance().init();
    }

    public static void AN_LoadRewardAds() {
        GetInstance().loadRewardAds();
    }

    public static void AN_LoadInterstitialAds() {
        GetInstance().loadInterstitialAds();
    }

    public static void AN_ShowRewardedAd() {
        GetInstance().showRewardAd();
    }

    public static void AN_ShowInterstitialAd() {
        GetInstance().showInterstitialAd();
    }

    //------------横幅广告---
    public static void AN_ShowBannerAd() {
        // The repository exists only after SDK initialization completes, so earlier calls are
        // dropped; status 0 asks the banner to show and starts its first load if needed.
        if (GetInstance().bannerAdRepository != null) {
            GetInstance().bannerAdRepository.showBanner(0);
        }
    }

    public static void AN_HideBannerAd() {
        // Status 1 hides the banner; if it has not loaded yet, this only records the hidden state.
        if (GetInstance().bannerAdRepository != null) {
            GetInstance().bannerAdRepository.showBanner(1);
        }
    }

    /**
     * Returns false until SDK init has created the reward repository, then true while at least one
     * preloaded ad is queued.
     */
    public static boolean AN_IsRewardedAdReady() {
        return GetInstance().RewardAdIsReady();
    }

    //-----是否广告加载完毕----
    public static boolean AN_IsInterstitialAdReady() {
        return GetInstance().InterstitialAdIsReady();
    }

    public static void AN_ShowMediationTestSuite() {
        MediationTestSuite.launch(UnityPlayer.currentActivity);
    }

    public static void AN_SetConsent(Boolean userHasGiveConsent) {
        // Passes the consent choice to the Unity Ads SDK under the "gdpr.consent" metadata key; it
        // only takes effect after commit.
        MetaData gdprMetaData = new MetaData(UnityPlayer.currentActivity);
        gdprMetaData.set("gdpr.consent", userHasGiveConsent);
        gdprMetaData.commit();
    }

    // 初始化admob ---------------------
    public void init() {
        // Posts to the UI thread so the consent flow can use the current activity.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "初始化admob");
                googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(UnityPlayer.currentActivity.getApplicationContext());
                googleMobileAdsConsentManager.gatherConsent(
                        UnityPlayer.currentActivity,
                        consentError -> {
                            if (consentError != null) {
                                // Consent not obtained in current session.
                                Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                            }

                            // Runs whether or not consentError is set, so a failed consent flow
                            // still starts the SDK when requests are allowed.
                            if (googleMobileAdsConsentManager.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }

                            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                                // Let Unity know that privacy content has to be offered.
                                Log.w(TAG, "需要显示隐私政策相关的内容");
                                // Only notifies Unity; the form itself is shown later, when
                                // AN_ShowPrivacyContent is called.
                                CheckPrivacyContent();
                            }
                        });

                // Checked right after gatherConsent is started as well as in its callback, so the
                // SDK can start at once if requests are already allowed; the atomic flag turns
                // whichever check comes second into a no-op.
                if (googleMobileAdsConsentManager.canRequestAds()) {
                    initializeMobileAdsSdk();
                }
            }
        });
    }

    //初始化admob mob
    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value: the first caller sees false and proceeds, and
        // every later caller sees true and returns.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        MobileAds.initialize(UnityPlayer.currentActivity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                // Adapter states are only reported through DebugLog; a NOT_READY adapter does not
                // stop the repositories below from being created.
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    if (status == null) {
                        continue;
                    }
                    switch (status.getInitializationState()) {
                        case NOT_READY:
                            // The adapter initialization did not complete.
                            DebugLog("Admob Adapter: " + adapterClass + " not ready. , description =" + status.getDescription());
                            break;
                        case READY:
                            // The adapter was successfully initialized.
                            DebugLog("Admob Adapter: " + adapterClass + " is initialized.");
                            break;
                    }
                }

                // Repositories are created even for an empty ad unit id, so readiness checks still
                // work, but no load starts. Rewarded loading begins after delayLoad's first 1000
                // ms delay, while interstitials load at once.
                rewardedAdRepo = new RewardAdRepository(rewardAdUnitId, preLoadCount);
                if (!rewardAdUnitId.isEmpty()) {
                    rewardedAdRepo.delayLoad();
                }

                interstitialAdRepo = new InterstitialAdRepository(interstitialAdUnitId, preLoadCount);
                if (!interstitialAdUnitId.isEmpty()) {
                    interstitialAdRepo.loadAds();
                }

                // The banner view is created and attached here, but it is not loaded until the
                // first AN_ShowBannerAd.
                bannerAdRepository = new BannerAdRepository();
            }
        });
    }

    private void CheckPrivacyContent() {
        UnityPlayer.UnitySendMessage("AndroidAdmobManager", "CheckPrivacyContent", "");
    }

    public static void AN_ShowPrivacyContent() {
        // ShowPrivacyComplete is sent in both outcomes of the callback, so Unity gets a completion
        // even when the form reports an error.
        UserMessagingPlatform.showPrivacyOptionsForm(
                UnityPlayer.currentActivity,
                formError -> {
                    if (formError != null) {
                        Log.w(GetInstance().TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                    ShowPrivacyComplete();
                });
    }

    private static void ShowPrivacyComplete() {
        UnityPlayer.UnitySendMessage("AndroidAdmobManager", "ShowPrivacyComplete", "");
    }


    //加载广告
    public void loadRewardAds() {
        // Precondition: AN_Init must have completed SDK startup, because the repository fields are
        // assigned only in the completion listener.
        rewardedAdRepo.delayLoad();
    }

    public void loadInterstitialAds() {
        interstitialAdRepo.loadAds();
    }

    //显示广告
    public void showRewardAd() {
        rewardedAdRepo.show();
    }

    public void showInterstitialAd() {
        interstitialAdRepo.show();
    }


    //是否广告加载准备完毕
    public boolean RewardAdIsReady() {
        // Null-checked because readiness may be polled before the SDK completion listener has
        // built the repository.
        if (rewardedAdRepo == null) {
            return false;
        }
        return rewardedAdRepo.isReady();
    }

    public boolean InterstitialAdIsReady() {
        if (interstitialAdRepo == null) {
            return false;
        }
        return interstitialAdRepo.isReady();
    }

    public void DebugLog(String log) {
        UnityDebug(log);
    }

    //播放关闭事件
    public void handleAdDismissedFullScreenContent() {
        UnityPlayer.UnitySendMessage("AndroidAdmobManager", "OnAdDismissedFullScreenContent", "");
    }

    public void handleAdFailedToShowFullScreenContent(int code) {
        // The error code is sent as decimal text, so code 3 arrives in Unity as "3";
        // RewardAdRepository sends 0 when its queue is empty at show time.
        UnityPlayer.UnitySendMessage("AndroidAdmobManager", "OnAdFailedToShowFullScreenContent", code + "");
    }

    public void handleAdShowedFullScreenContent() {
        UnityPlayer.UnitySendMessage("AndroidAdmobManager", "OnAdShowedFullScreenContent", "");
    }

    public void handleCustomPlayCallback(String response) {
        // Carries the mediation adapter class name of the ad about to be shown; both full-screen
        // repositories send it just before show.
        UnityPlayer.UnitySendMessage("AndroidAdmobManager", "OnCustomPlayCallback", response);
    }

    //事件
    public void handleUserEarnedReward() {
        UnityPlayer.UnitySendMessage("AndroidAdmobManager", "OnUserEarnedReward", "");
    }

    public void handleUserInterstitialEarnedReward() {
        // Unlike the other events, this targets a GameObject named
        // "HandleUserInterstitialEarnedReward".
        UnityPlayer.UnitySendMessage("HandleUserInterstitialEarnedReward", "OnUserEarnedReward", "");
    }

    public void UnityDebug(String log) {
        // All DebugLog output, including the repositories' load progress, goes to Unity's
        // OnDebugLog rather than to logcat.
        UnityPlayer.UnitySendMessage("AndroidAdmobManager", "OnDebugLog", log);
    }

    public AdView GetBannerAdView() {
        // Returns null until SDK init has created the banner repository.
        if (bannerAdRepository != null) {
            if (bannerAdRepository.bannerAdView != null) {
                return bannerAdRepository.bannerAdView;
            }
        }
        return null;
    }
}
