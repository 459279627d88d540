/*
 * Drives Google sign-in for the game. initLogin builds a client that requests an ID token and the
 * email, and signIn launches its sign-in screen from the game activity. handleActivityResult turns
 * the returned task into a GoogleLoginResult message to NativeReceiver. initLogin must come first,
 * since the client is created there. Success is sent as "0#accountId#idToken", and failure as "1#"
 * followed by the status code.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class GoogleLogin {
    private GoogleSignInClient mGoogleSignInClient;

    public void initLogin() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(UnityPlayerActivity.self, gso);
    }

    public void signIn() {
        GoogleSignIn.getLastSignedInAccount(UnityPlayerActivity.self);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Request code 300 marks this sign-in when the result returns to the activity.
        UnityPlayerActivity.self.startActivityForResult(signInIntent,300);
    }

    public void signOut() {
        // The outcome is only logged; the game receives no message on sign-out.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(UnityPlayerActivity.self, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.v("Romance","谷歌登出成功");
                    }
                });
    }


    public void handleActivityResult(Task<GoogleSignInAccount> task)
    {
        try{
            // getResult throws ApiException when sign-in did not succeed, which sends control to
            // the failure branch with its status code.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Log.v("Romance","signInResult:openId=" + account.getId());
            // Only whether an ID token exists is logged, never the token itself.
            Log.v("Romance","signInResult:token=" + (account.getIdToken() != null ? "<redacted>" : "null"));
            Log.v("Romance","signInResult:email=" + account.getEmail());
            Log.v("Romance","signInResult:photo=" + account.getPhotoUrl());
            Log.v("Romance","signInResult:scope=" + account.getRequestedScopes());

            UnityPlayer.UnitySendMessage("NativeReceiver", "GoogleLoginResult", "0#" + account.getId() + "#" + account.getIdToken());
        } catch (ApiException e) {
            Log.w("Romance","signInResult:failed code=" + e.getStatusCode() + ",message = " + e.getMessage());
            UnityPlayer.UnitySendMessage("NativeReceiver", "GoogleLoginResult", "1#" + e.getStatusCode());
        }
    }
}
