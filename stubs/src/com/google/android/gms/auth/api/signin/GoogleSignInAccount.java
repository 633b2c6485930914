package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for play-services-auth's GoogleSignInAccount: the signed-in account, with its ID token
 * and e-mail address when the sign-in asked for them (else null).
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
