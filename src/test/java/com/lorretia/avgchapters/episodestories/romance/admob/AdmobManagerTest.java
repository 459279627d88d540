/*
 * Robolectric tests that drive AdmobManager only through its static AN_ calls, then check ad
 * readiness, banner views and the messages recorded for Unity, read back from
 * AppStart.unityMessages(). setUp resets both singletons, the SDK-init flag and the privacy flag,
 * then launches a fresh activity, so every test starts uninitialised. Delayed loads and retries
 * run on the main looper. Tests move time forward with advance() and assert the exact millisecond
 * at which a load happens.
 */
package com.lorretia.avgchapters.episodestories.romance.admob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;
import com.lorretia.avgchapters.episodestories.romance.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdmobManagerTest {
    /**
     * Prefix of every message addressed to AndroidAdmobManager; the expected lists keep it, so
     * each entry matches the full recorded message.
     */
    private static final String M = "AndroidAdmobManager.";
    private static final String PLAY = M + "OnCustomPlayCallback: com.google.android.gms.ads.StandInAdapter";
    private static final String SHOWED = M + "OnAdShowedFullScreenContent: ";
    private static final String EARNED = M + "OnUserEarnedReward: ";
    private Activity activity;

    /** What the app sent to AndroidAdmobManager, without the debug log. */
    private static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (String s : AppStart.unityMessages()) {
            // Order is kept, so assertions check the exact callback sequence; debug-log lines are
            // left out because they would break list equality.
            if (s.startsWith(M) && !s.startsWith(M + "OnDebugLog")) out.add(s);
        }
        return out;
    }

    /** Rewarded load requests made so far (the repository tells Unity of each one). */
    private static long rewardLoads() {
        // Counts every recorded message holding the marker, without the prefix filter, so the
        // total is cumulative since the log was last cleared.
        return (AppStart.unityMessages()).stream().filter(s -> s.contains("准备加载")).count();
    }

    private static void advance(long ms) {
        // idleFor runs each main-looper task whose due time falls inside the window, so a task due
        // at exactly 1000 ms runs on advance(1000) but not on advance(999).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void setUp() throws Exception {
        AppStart.setStatic(AdmobManager.class, "_instance", null);
        // The flag is a static AtomicBoolean; if it stayed true, the next test's init would skip
        // the SDK initialisation and add no banner.
        Field f = AdmobManager.class.getDeclaredField("isMobileAdsInitializeCalled");
        f.setAccessible(true);
        ((AtomicBoolean) f.get(null)).set(false);
        AppStart.setStatic(GoogleMobileAdsConsentManager.class, "instance", null);
        // Off by default, so only the test that turns it on expects a CheckPrivacyContent message.
        ConsentInformation.setPrivacyOptionsRequired(false);
        activity = AppStart.launch(null);
    }

    /**
     * With privacy options required, init reports CheckPrivacyContent and nothing else. The
     * interstitial is ready after one idle, while the rewarded load is due 1 s later.
     */
    @Test
    public void initGathersConsentInitialisesOnceLoadsAndAddsBanner() throws Exception {
        ConsentInformation.setPrivacyOptionsRequired(true);
        AdmobManager.AN_Init("reward", "inter", 1);
        AppStart.idle();
        assertEquals(List.of(M + "CheckPrivacyContent: "), sent());
        assertTrue(AdmobManager.AN_IsInterstitialAdReady());
        assertFalse(AdmobManager.AN_IsRewardedAdReady());
        advance(1000);
        assertTrue(AdmobManager.AN_IsRewardedAdReady());
        // MobileAds is reached twice per init; only one SDK init, so one banner.
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<View> banners = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) banners.add(content.getChildAt(i));
        }
        assertEquals(1, banners.size());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) banners.get(0).getLayoutParams()).gravity);
    }

    /**
     * Showing before the rewarded ad is ready sends nothing. Once it is ready, one show sends
     * play, showed, earned and dismissed in that order and empties the queue.
     */
    @Test
    public void rewardedShowsEarnsAndRefills() throws Exception {
        AdmobManager.AN_Init("reward", "inter", 1);
        AppStart.idle();
        AdmobManager.AN_ShowRewardedAd();
        assertEquals(List.of(), sent());
        advance(1000);
        assertTrue(AdmobManager.AN_IsRewardedAdReady());
        AdmobManager.AN_ShowRewardedAd();
        assertEquals(List.of(PLAY, SHOWED, EARNED, M + "OnAdDismissedFullScreenContent: "), sent());
        assertFalse(AdmobManager.AN_IsRewardedAdReady());
        // The init load doubled the delay to 2 s; the shown ad resets it to 1 s.
        advance(1000);
        assertTrue(AdmobManager.AN_IsRewardedAdReady());
    }

    /**
     * An interstitial show sends no dismissed message. With the queue empty, a further show still
     * sends EARNED alone, so the reward does not depend on having an ad.
     */
    @Test
    public void interstitialShowsThenRewardsOnClose() throws Exception {
        AdmobManager.AN_Init("reward", "inter", 1);
        AppStart.idle();
        assertTrue(AdmobManager.AN_IsInterstitialAdReady());
        AdmobManager.AN_ShowInterstitialAd();
        assertEquals(List.of(PLAY, SHOWED, EARNED), sent());
        assertFalse(AdmobManager.AN_IsInterstitialAdReady());
        // Clearing the log makes sent() return only what the second show records.
        ShadowLog.clear();
        AdmobManager.AN_ShowInterstitialAd();
        assertEquals(List.of(EARNED), sent());
        AdmobManager.AN_LoadInterstitialAds();
        AppStart.idle();
        assertTrue(AdmobManager.AN_IsInterstitialAdReady());
    }

    /**
     * A show and a hide issued before the queued work runs leave the banner INVISIBLE once idle,
     * so the later call wins. After that, each call changes visibility without an idle.
     */
    @Test
    public void bannerShowsAndHidesAndAHideWhileLoadingWins() throws Exception {
        AdmobManager.AN_Init("reward", "inter", 1);
        AppStart.idle();
        View banner = AdmobManager.GetInstance().GetBannerAdView();
        AdmobManager.AN_ShowBannerAd();
        AdmobManager.AN_HideBannerAd();
        AppStart.idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        AdmobManager.AN_ShowBannerAd();
        assertEquals(View.VISIBLE, banner.getVisibility());
        AdmobManager.AN_HideBannerAd();
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    /**
     * Needs no AN_Init; the form's result comes back as ShowPrivacyComplete after one idle.
     */
    @Test
    public void privacyContentShowsFormThenCompletes() throws Exception {
        AdmobManager.AN_ShowPrivacyContent();
        AppStart.idle();
        assertEquals(List.of(M + "ShowPrivacyComplete: "), sent());
    }

    /**
     * The suite is opened by starting an activity with this action, seen without idling.
     */
    @Test
    public void mediationTestSuiteOpens() {
        AdmobManager.AN_ShowMediationTestSuite();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.ads.mediationtestsuite.LAUNCH", started.getAction());
    }

    /**
     * The flag is stored as the string "true" or "false" under gdpr.consent, and a second call
     * overwrites the first.
     */
    @Test
    public void setConsentCommitsItsArgument() {
        AdmobManager.AN_SetConsent(false);
        assertEquals("false", activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE)
                .getString("gdpr.consent", null));
        AdmobManager.AN_SetConsent(true);
        assertEquals("true", activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE)
                .getString("gdpr.consent", null));
    }

    @Test
    public void shortLoadsRetryAfterDoublingDelaysCappedAt15Minutes() throws Exception {
        // An empty rewarded id makes init skip rewarded loading, even after 10 s.
        AdmobManager.AN_Init("", "inter", 1);
        AppStart.idle();
        advance(10_000);
        assertEquals(0, rewardLoads());
        // After this call the first load comes 1 s later, and successive loads follow at doubling
        // waits: 1, 2, 4 … 512 s, then 900 s, because doubling 512 gives 1024 s, above the
        // 15-minute cap.
        AdmobManager.AN_LoadRewardAds();
        long n = 0;
        for (long s : new long[] {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 900, 900}) {
            // Each step checks one millisecond short of the wait (no new load) and then the exact
            // wait (exactly one more).
            advance(s * 1000 - 1);
            assertEquals(n, rewardLoads());
            advance(1);
            assertEquals(++n, rewardLoads());
        }
    }

    /**
     * A preload count of 2 makes init issue two rewarded loads within 1 s.
     */
    @Test
    public void queuesFillToPreloadCountOnly() throws Exception {
        AdmobManager.AN_Init("reward", "inter", 2);
        advance(1000);
        assertEquals(2, rewardLoads());
        // With both slots filled, a further load request starts nothing, even after a minute.
        AdmobManager.AN_LoadRewardAds();
        advance(60_000);
        assertEquals(2, rewardLoads());
        // Only two interstitials were loaded, so the third show sends EARNED without play or
        // showed.
        for (int i = 0; i < 3; i++) AdmobManager.AN_ShowInterstitialAd();
        assertEquals(List.of(PLAY, SHOWED, EARNED, PLAY, SHOWED, EARNED, EARNED), sent());
    }

    /**
     * Before AN_Init the banner calls do nothing and readiness reports false. GetInstance still
     * returns an instance, whose banner view is null.
     */
    @Test
    public void callsBeforeInitAreDropped() throws Exception {
        AdmobManager.AN_ShowBannerAd();
        AdmobManager.AN_HideBannerAd();
        assertFalse(AdmobManager.AN_IsRewardedAdReady());
        assertFalse(AdmobManager.AN_IsInterstitialAdReady());
        AppStart.idle();
        assertNull(AdmobManager.GetInstance().GetBannerAdView());
        assertEquals(List.of(), sent());
    }
}
