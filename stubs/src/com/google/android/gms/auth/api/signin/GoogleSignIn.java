package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-auth's GoogleSignIn, a sign-in service that is not rebuilt. The
 * account that signs in is a setting: {@link #setTestAccount(String)} or the system property
 * {@code stubs.google.account} (an e-mail address; empty means the user cancels), by default
 * {@code tester@example.com}. The result intent is read back into that account.
 */
public final class GoogleSignIn {
    /** System property naming the e-mail of the account that signs in (empty: cancel). */
    public static final String ACCOUNT_PROPERTY = "stubs.google.account";

    static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.ACCOUNT";
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
    static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";
    /** The status code Play services gives when the user backs out of sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static volatile String testAccount;
    private static volatile boolean testAccountSet;

    private GoogleSignIn() {
    }

    /** Picks the e-mail of the account that signs in next; null means the user cancels. */
    public static void setTestAccount(String email) {
        testAccount = email;
        testAccountSet = true;
    }

    static String testAccount() {
        String email = testAccountSet ? testAccount : System.getProperty(ACCOUNT_PROPERTY, "tester@example.com");
        return email == null || email.isEmpty() ? null : email;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** The account in a sign-in result, or an ApiException (12501) when the user cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.getBooleanExtra(EXTRA_ACCOUNT, false)) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled")));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN)));
    }
}
