// Stand-in for the Facebook SDK's LoginManager. Login starts the login screen (ACTION_LOGIN) for a
// result under request code 64206; that screen's result, fed through a CallbackManager, sets the
// current AccessToken and reaches the callback registered on that manager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** Request extra: the requested read permissions (String ArrayList). */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    /** Result extras: the user id and token (Strings), and optionally the expiry (epoch ms, long). */
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_EXPIRES_AT = "com.facebook.login.EXPIRES_AT";
    private static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {}

    public static LoginManager getInstance() { return INSTANCE; }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.registerHandler(REQUEST_CODE, (resultCode, data) -> deliver(callback, resultCode, data));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }

    private static void deliver(FacebookCallback<LoginResult> callback, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (resultCode != Activity.RESULT_OK || userId == null || token == null) {
            callback.onError(new FacebookException("Login failed: result code " + resultCode
                    + (resultCode == Activity.RESULT_OK ? " without user id or token" : "")));
            return;
        }
        AccessToken accessToken = new AccessToken(token, userId, data.getLongExtra(EXTRA_EXPIRES_AT, Long.MAX_VALUE));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
