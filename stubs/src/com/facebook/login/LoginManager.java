package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager, a sign-in service that is not rebuilt. Login opens
 * {@link FacebookActivity}, the stand-in login screen, for a result with the Login request code,
 * carrying the token of the account that the run or test picked: {@link #setTestAccount(String)}
 * or the system property {@code stubs.facebook.account} (an e-mail address; empty means the user
 * cancels), by default {@code tester@example.com}; the token is {@code "access-token-for:" + email}.
 * The result, handed to the CallbackManager, becomes the current AccessToken and the callback's
 * success, or its cancel.
 */
public class LoginManager {
    /** System property naming the e-mail of the account that logs in (empty: cancel). */
    public static final String ACCOUNT_PROPERTY = "stubs.facebook.account";
    public static final String EXTRA_TOKEN = "com.facebook.login.ACCESS_TOKEN";

    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile String testAccount;
    private static volatile boolean testAccountSet;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Picks the e-mail of the account that logs in next; null means the user cancels. */
    public static void setTestAccount(String email) {
        testAccount = email;
        testAccountSet = true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        String email = testAccountSet ? testAccount : System.getProperty(ACCOUNT_PROPERTY, "tester@example.com");
        if (email != null && !email.isEmpty()) {
            intent.putExtra(EXTRA_TOKEN, "access-token-for:" + email);
        }
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return true;
        }
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        if (token == null) {
            callback.onError(new FacebookException("Login result carries no access token"));
            return true;
        }
        AccessToken accessToken = new AccessToken(token);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
