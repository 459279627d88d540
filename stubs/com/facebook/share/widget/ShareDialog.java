// Stand-in for the Facebook SDK's ShareDialog. show starts the share screen (ACTION_SHARE, with a
// link's URL as the intent data) for a result under request code 64207; that result, fed through
// a CallbackManager, reaches the callback registered on that manager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    /** Result extra: the id of the created post (String), if the share screen returns one. */
    public static final String EXTRA_POST_ID = "com.facebook.share.POST_ID";
    private static final int REQUEST_CODE = 64207;
    private final Activity activity;

    public ShareDialog(Activity activity) { this.activity = activity; }

    public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> callback) {
        manager.registerHandler(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("Share failed: result code " + resultCode));
            }
        });
    }

    public void show(ShareContent content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE, content.getContentUrl()), REQUEST_CODE);
    }
}
