package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for play-services-auth's GoogleSignInClient. The sign-in intent opens
 * {@link SignInActivity}, the stand-in sign-in screen, carrying the account that the run or test
 * picked ({@link GoogleSignIn#setTestAccount}): its e-mail and, when asked for, an ID token
 * {@code "id-token-for:" + email}. No account means the user cancels.
 */
public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(context, SignInActivity.class);
        String email = GoogleSignIn.testAccount();
        if (email != null) {
            intent.putExtra(GoogleSignIn.EXTRA_ACCOUNT, true);
            if (options.requestEmail) {
                intent.putExtra(GoogleSignIn.EXTRA_EMAIL, email);
            }
            if (options.serverClientId != null) {
                intent.putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-for:" + email);
            }
        }
        return intent;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
