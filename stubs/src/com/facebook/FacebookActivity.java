package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.login.LoginManager;

/**
 * Part of the Facebook login stand-in: the login screen. It shows nothing and at once returns the
 * token its intent carries (RESULT_OK) or, with none, a cancel. It must be declared in the manifest
 * to be started; under Robolectric a test can instead hand the started intent back as the result.
 */
public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean loggedIn = getIntent().hasExtra(LoginManager.EXTRA_TOKEN);
        setResult(loggedIn ? RESULT_OK : RESULT_CANCELED, getIntent());
        finish();
    }
}
