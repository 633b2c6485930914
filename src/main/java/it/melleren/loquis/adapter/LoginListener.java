/*
 * Callbacks for login state changes and for each step of Facebook and Google sign-in; the error
 * callbacks carry each SDK's own exception type.
 */
package it.melleren.loquis.adapter;

import com.facebook.FacebookException;
import com.google.android.gms.common.api.ApiException;

public interface LoginListener {
    void onLoggedIn();
    void onLoggedOut();
    void onSkipLogin();
    void onFacebookLoginRequired();
    void onFacebookLoginSuccess();
    void onFacebookLoginCancel();
    void onFacebookLoginError(FacebookException e);


    void onGoogleLoginRequired();
    void onGoogleLoginSuccess();
    void onGoogleLoginError(ApiException e);
    void onGoogleLoginCancel();

}
