package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Part of the Google sign-in stand-in: the sign-in screen. It shows nothing and at once returns the
 * account its intent carries (RESULT_OK) or, with none, a cancel. It must be declared in the
 * manifest to be started; under Robolectric a test can instead hand the started intent back as the
 * result.
 */
public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean signedIn = getIntent().getBooleanExtra(GoogleSignIn.EXTRA_ACCOUNT, false);
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED, getIntent());
        finish();
    }
}
