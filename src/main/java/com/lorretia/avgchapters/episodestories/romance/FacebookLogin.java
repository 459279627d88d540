/*
 * Bridges Facebook login to the game, reporting to the NativeReceiver object as
 * FacebookLoginResult. Success sends "0#userId#token", and cancel or error sends "1#" with no
 * detail. initLogin must run first: it creates the callback manager that handleActivityResult
 * feeds and registers the callback that reports the outcome. signIn reports a stored unexpired
 * token at once; otherwise it starts the public_profile login from the game activity.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class FacebookLogin {

    CallbackManager callbackManager = null;

    public void initLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        signInSuccess(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        UnityPlayer.UnitySendMessage("NativeReceiver", "FacebookLoginResult", "1#");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        UnityPlayer.UnitySendMessage("NativeReceiver", "FacebookLoginResult", "1#");
                    }
                });
    }

    public void signIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token leads to a fresh login dialog, not a silent refresh.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if(isLoggedIn) {
            signInSuccess(accessToken.getUserId(), accessToken.getToken());
        }else{
            LoginManager.getInstance().logInWithReadPermissions(UnityPlayerActivity.self, Arrays.asList("public_profile"));
        }
    }

    public void signInSuccess(String openID, String token) {
        UnityPlayer.UnitySendMessage("NativeReceiver", "FacebookLoginResult", "0#" + openID + "#" + token);
    }

    public void signOut() {
        LoginManager.getInstance().logOut();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Throws if initLogin has not run, because callbackManager is still null.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
