// Stand-in for the Facebook SDK's AppLinkData, which cannot ask Facebook for this install's
// deferred deep link: the fetch answers null unless a test set a link with setDeferredLinkForTest.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

public class AppLinkData {
    private static volatile Uri deferredTargetUri;
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) { this.targetUri = targetUri; }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /** For a test's own call only: the install's deferred link target, or null for none. */
    public static void setDeferredLinkForTest(Uri targetUri) { deferredTargetUri = targetUri; }

    /** Answers later on the main thread, as the fetch is asynchronous. */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        if (!FacebookSdk.isInitialized()) throw new FacebookException("The Facebook SDK is not initialized");
        Uri uri = deferredTargetUri;
        AppLinkData data = uri == null ? null : new AppLinkData(uri);
        new Handler(Looper.getMainLooper()).post(() -> handler.onDeferredAppLinkDataFetched(data));
    }

    public Uri getTargetUri() { return targetUri; }

    @Override
    public String toString() { return "AppLinkData{targetUri=" + targetUri + "}"; }
}
