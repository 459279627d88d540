// Stand-in for Google Sign-In's GoogleSignIn, which cannot reach Google here. The account comes
// from the sign-in screen's result data (EXTRA_ID, EXTRA_ID_TOKEN, EXTRA_EMAIL) and is remembered
// as the last signed-in account until a client signs out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Request extras: the server client id an ID token is asked for (String), and whether the
     * email is asked for (boolean). */
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.REQUEST_EMAIL";
    /** Result extras (Strings): the account id, required for success, its ID token and email. */
    public static final String EXTRA_ID = "com.google.android.gms.auth.ID";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.ID_TOKEN";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL";
    private static final int SIGN_IN_CANCELLED = 12501;
    private static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return lastAccount; }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) return Task.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL));
        lastAccount = account;
        return Task.forResult(account);
    }

    static void forgetAccount() { lastAccount = null; }
}
