/*
 * Checks the activity's Unity-facing calls from start to destroy. Deep links, Firebase tokens and
 * pushes, device information, save files, storage paths, notch insets, free space, CDN lookups,
 * store review and URL sharing are each driven with shadowed system state. Each test then reads
 * the messages the app sent to Unity through AppStart's log capture. reset clears the statics and
 * SDK state that one test could leave for the next.
 */
package com.lorretia.avgchapters.episodestories.romance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.RemoteMessage;
import com.lorretia.avgchapters.episodestories.romance.admob.AdmobManager;
import com.lorretia.avgchapters.episodestories.romance.admob.GoogleMobileAdsConsentManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private static final String LINK = "NativeReceiver.SetDeepLink: ";
    private static final String TOKEN = "NativeReceiver.UpdateFireBaseToken: ";

    @Before
    public void reset() throws Exception {
        // The deferred link and the ad and consent singletons, including the one-time ads
        // initialization flag, are static; they are reset so each launch behaves like a new
        // process.
        AppLinkData.setDeferredLinkForTest(null);
        AppStart.setStatic(NotificationsPermissionControl.class, "isJumpSetting", false);
        AppStart.setStatic(AdmobManager.class, "_instance", null);
        AppStart.setStatic(GoogleMobileAdsConsentManager.class, "instance", null);
        Field called = AdmobManager.class.getDeclaredField("isMobileAdsInitializeCalled");
        called.setAccessible(true);
        ((AtomicBoolean) called.get(null)).set(false);
    }

    @Test
    public void startSendsTheViewLinksLastSegmentAndEmptyForAPlainLaunch() {
        AppStart.launch("romance://open/chapter7");
        AppStart.launch(null);
        // A VIEW link sends only its last path segment ("chapter7"), and a plain launch sends an
        // empty link.
        assertEquals(List.of(LINK + "chapter7", LINK), AppStart.unityMessages());
    }

    @Test
    public void linkWithoutSegmentDeferredLinkAndNewIntent() {
        AppLinkData.setDeferredLinkForTest(Uri.parse("https://x.example/chapter9"));
        UnityPlayerActivity a = AppStart.launch("romance://open");
        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("romance://open/chapter8"));
        instrumentation().callActivityOnNewIntent(a, next);
        AppStart.idle();
        assertSame(next, a.getIntent());
        assertEquals(List.of(LINK, LINK + "chapter9"), AppStart.unityMessages());
    }

    @Test
    public void lifecycleReachesThePlayerTheBannerAndIronSource() {
        UnityPlayerActivity a = AppStart.launch(null);
        // Initializing ads creates the banner view, so its pause, resume and destroy calls appear
        // in the log.
        AdmobManager.AN_Init("", "", 0);
        AppStart.idle();
        // Clearing the log leaves only the lifecycle calls that follow, so the list can be
        // compared whole.
        ShadowLog.clear();
        Instrumentation i = instrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnStart(a);
        i.callActivityOnResume(a);
        a.onWindowFocusChanged(false);
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        a.onLowMemory();
        i.callActivityOnDestroy(a);
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            // Keeps the tag and only the first word of each message, which is the call name.
            if (l.tag.matches("UnityPlayer|AdView|IronSource")) calls.add(l.tag + " " + l.msg.split(" ")[0]);
        }
        // The list fixes the order: the banner pauses before the player, resumes after it, and is
        // destroyed before it; the three memory callbacks yield two "lowMemory" entries.
        assertEquals(List.of("AdView pause", "UnityPlayer pause", "IronSource onPause", "UnityPlayer stop",
                "UnityPlayer start", "UnityPlayer resume", "AdView resume", "IronSource onResume",
                "UnityPlayer windowFocusChanged", "UnityPlayer configurationChanged", "UnityPlayer lowMemory",
                "UnityPlayer lowMemory", "AdView destroy", "UnityPlayer destroy"), calls);
    }

    @Test
    public void firebaseTokenIsKeptThenSentAndANewOneIsPushed() {
        UnityPlayerActivity a = AppStart.launch(null);
        String token = a.getSharedPreferences("firebase-messaging", 0).getString("token", null);
        // A launch alone sends only the empty link, not the token.
        assertEquals(List.of(LINK), AppStart.unityMessages());
        a.getFireBaseToken();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken(null);
        service.onNewToken(token);
        service.onNewToken("t2");
        // The null token sends nothing, and across the four calls the stored token is sent once,
        // followed by the new "t2".
        assertEquals(List.of(LINK, TOKEN + token, TOKEN + "t2"), AppStart.unityMessages());
    }

    @Test
    public void pushWithANotificationPostsItAndDataOnlyPostsNone() {
        AppStart.launch(null);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        // A data-only message posts no notification; only a message with a notification part posts
        // one, on the "default" channel.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("k", "v"), null));
        assertEquals(0, shadowOf(nm).size());
        service.onMessageReceived(new RemoteMessage("sender", Map.of(), new RemoteMessage.Notification("Chapter 8", "is out")));
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Chapter 8", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("is out", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", n.getChannelId());
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
    }

    @Test
    @Config(qualifiers = "fr-rFR-w360dp-h640dp-mdpi")
    public void deviceInfoDescribesTheDevice() throws Exception {
        UnityPlayerActivity a = AppStart.launch(null);
        // The 34-character id is cut to its first 30 characters in "uuid".
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef0123456789abcdef99");
        shadowOf(a.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Orange");
        network(a, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE", NetworkInfo.State.CONNECTED);
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
                new Signature[] {new Signature("0102"), new Signature("0304")};
        // Signature("0102") holds bytes {1, 2}; keySign is the Base64 of the SHA-1 of the first
        // signature only.
        String sign = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(new byte[] {1, 2}));
        // An LTE subtype is reported as "4G"; because the check compares toString, the keys must
        // also come out in this order.
        JSONObject expected = new JSONObject().put("systemVersion", Build.VERSION.RELEASE).put("model", Build.MODEL)
                .put("brand", Build.BRAND).put("screenWidth", 360).put("screenHeight", 640).put("versionName", "1.0")
                .put("versionCode", 1).put("uuid", "0123456789abcdef0123456789abcd").put("isp", "Orange")
                .put("netType", "4G").put("countryCode", "FRA").put("languageCode", "fra")
                .put("gaid", AdvertisingIdClient.getAdvertisingIdInfo(a).getId()).put("keySign", sign);
        assertEquals(expected.toString(), deviceInfo(a).toString());
    }

    @Test
    public void netTypeNamesEachKindOfNetworkAndUnknownIspIsLeftOut() throws Exception {
        UnityPlayerActivity a = AppStart.launch(null);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0123");
        network(a, ConnectivityManager.TYPE_WIFI, 0, "", NetworkInfo.State.CONNECTED);
        // Without an operator name the "isp" key is left out entirely.
        assertFalse(deviceInfo(a).has("isp"));
        assertEquals("WIFI", deviceInfo(a).get("netType"));
        network(a, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "EDGE", NetworkInfo.State.CONNECTED);
        // A known 2G subtype is shown with its number (EDGE is 2), while an unknown subtype named
        // "wcdma" is classed as 3G by its name.
        assertEquals("2G(2)", deviceInfo(a).get("netType"));
        network(a, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "wcdma", NetworkInfo.State.CONNECTED);
        assertEquals("3G(wcdma)", deviceInfo(a).get("netType"));
        network(a, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR", NetworkInfo.State.CONNECTED);
        assertEquals("NR", deviceInfo(a).get("netType"));
        network(a, ConnectivityManager.TYPE_WIFI, 0, "", NetworkInfo.State.CONNECTING);
        // A network that is still connecting counts as no network.
        assertEquals("NO NETWORK", deviceInfo(a).get("netType"));
    }

    @Test
    public void saveDataKeepsEveryKeyInOneJsonObject() throws Exception {
        ShadowEnvironment.addExternalDir("emulated");
        UnityPlayerActivity a = AppStart.launch(null);
        a.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                a.getApplicationInfo().uid, a.getPackageName(), AppOpsManager.MODE_ERRORED);
        a.saveData("chapter", "7");
        a.saveData("gold", "10");
        a.saveData("chapter", "8");
        // All keys share one JSON object, and writing "chapter" again overwrites the old value.
        assertEquals("{\"chapter\":\"8\",\"gold\":\"10\"}", a.loadSaveData());
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "RomanceFate_data.txt");
        Files.writeString(file.toPath(), "not json");
        // Unreadable content is discarded, so the next save starts a new object holding only the
        // new key.
        a.saveData("gold", "11");
        assertEquals("{\"gold\":\"11\"}", a.loadSaveData());
    }

    @Test
    public void sdPathFollowsPermissionAndLegacyStorageWritesBothFilesAndMigrates() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        UnityPlayerActivity a = AppStart.launch(null);
        // Without the write permission the path is the internal files directory, even on legacy
        // storage.
        assertEquals(a.getFilesDir().getPath(), a.getSDPath());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the permission but no mounted storage, the fixed "/sdcard" path is returned.
        assertEquals("/sdcard", a.getSDPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String sd = Environment.getExternalStorageDirectory().getPath();
        assertEquals(sd, a.getSDPath());
        File old = new File(sd + "/p17_save/data.txt");
        File docs = new File(sd + "/Documents/RomanceFate/RomanceFate_data.txt");
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), "{\"chapter\":\"3\"}");
        // Loading reads the old p17_save file and copies it into the Documents location.
        assertEquals("{\"chapter\":\"3\"}", a.loadSaveData());
        assertEquals("{\"chapter\":\"3\"}", Files.readString(docs.toPath()));
        a.saveData("gold", "5");
        // After the copy, each save is written to both files.
        assertEquals("{\"chapter\":\"3\",\"gold\":\"5\"}", Files.readString(old.toPath()));
        assertEquals("{\"chapter\":\"3\",\"gold\":\"5\"}", Files.readString(docs.toPath()));
    }

    @Test
    public void copyFileReportsAMissingSourceAndAnUnopenableDestination() throws Exception {
        File dir = AppStart.launch(null).getFilesDir();
        File src = new File(dir, "data.txt");
        assertThrows(IOException.class, () -> Tools.copyFile(src, new File(dir, "copy.txt")));
        Files.writeString(src.toPath(), "{}");
        assertThrows(IOException.class, () -> Tools.copyFile(src, new File(dir, "missing/copy.txt")));
    }

    @Test
    public void notchIsZeroWithoutACutoutAndTheSafeInsetsWithOne() {
        UnityPlayerActivity a = AppStart.launch(null);
        assertArrayEquals(new int[] {0, 0}, a.getNotchHeight());
        InsetsController insets = a.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(insets.getState(), true);
        // Only the safe insets matter here: top 96 and bottom 48 become {96, 48}; the cutout
        // rectangle itself does not feature in the result.
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 96, 0, 48), null, new Rect(120, 0, 240, 96), null, null));
        insets.onStateChanged(state);
        AppStart.idle();
        assertArrayEquals(new int[] {96, 48}, a.getNotchHeight());
    }

    @Test
    public void freeSpaceIsTheMiBAvailableOnTheDataPartition() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 800_000, 786_432);
        // With the shadow's 4096-byte blocks, 786,432 available blocks are 3,221,225,472 bytes,
        // which is 3072 MiB; the free-block count is not used.
        assertEquals(3072, AppStart.launch(null).getFreeSpace());
    }

    @Test
    public void parseCdnIpSendsTheFirstAddressOfTheHost() throws Exception {
        UnityPlayerActivity a = AppStart.launch(null);
        a.parseCDNIP("http://localhost/list");
        a.parseCDNIP("https://localhost/list");
        // Both schemes resolve the host and send its first address.
        String ip = "NativeReceiver.GetCdnIP: " + InetAddress.getAllByName("localhost")[0].getHostAddress();
        assertEquals(List.of(LINK, ip, ip), AppStart.unityMessages());
    }

    @Test
    public void parseCdnIpOfAnEmptyUrlSendsNothing() {
        AppStart.launch(null).parseCDNIP("");
        assertEquals(List.of(LINK), AppStart.unityMessages());
    }

    @Test
    public void storeReviewOpensTheStoreAndTheFlowReportsSuccess() {
        UnityPlayerActivity a = AppStart.launch(null);
        a.requestComment();
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        a.launchInAppGrade();
        AppStart.idle();
        // The in-app review flow reports success only after the looper runs.
        assertEquals(List.of(LINK, "NativeReceiver.LaunchInAppGradeSuccess: "), AppStart.unityMessages());
    }

    @Test
    public void requestCommentOpensTheWebPageWhenNoAppHandlesTheStore() {
        UnityPlayerActivity a = AppStart.launch(null);
        String web = "http://play.google.com/store/apps/details?id=" + a.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checks on, starting an intent that nothing resolves throws, so the market
        // link fails and the registered web page is opened instead.
        shadowOf(a.getApplication()).checkActivities(true);
        a.requestComment();
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareUrlOpensAChooserWhoseResultReportsSuccess() {
        UnityPlayerActivity a = AppStart.launch(null);
        a.shareUrl("https://x.example/c7", "Chapter 7", "Read it");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://x.example/c7", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Chapter 7", send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Read it", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A cancelled chooser is still reported as success ("1").
        shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(List.of(LINK, "NativeReceiver.SystemShareResult: 1"), AppStart.unityMessages());
    }

    private static Instrumentation instrumentation() {
        return ActivityThread.currentActivityThread().getInstrumentation();
    }

    private static void network(UnityPlayerActivity a, int type, int subtype, String name, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, subtype, true, state);
        // The subtype name is set separately, because the network-type tests depend on it as well
        // as on the number.
        info.setSubtype(subtype, name);
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private static JSONObject deviceInfo(UnityPlayerActivity a) throws Exception {
        a.getDeviceInfo();
        List<String> messages = AppStart.unityMessages();
        String last = messages.get(messages.size() - 1);
        // Fails with the actual message if the last one sent is not device info.
        assertTrue(last, last.startsWith("NativeReceiver.DeviceInfo: "));
        return new JSONObject(last.substring("NativeReceiver.DeviceInfo: ".length()));
    }
}
