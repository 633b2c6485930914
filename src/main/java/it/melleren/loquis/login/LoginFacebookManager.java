/*
 * Keeps one process-wide instance that runs a Facebook login and then the app's own server login.
 * initialize must run before getInstance returns anything but null. login creates a new
 * CallbackManager, registers a callback with the SDK LoginManager, and starts the read-permission
 * login. On success the token goes to LoginApi.registerUser and then to ProfileApi.me, and each
 * outcome is reported to loginListener.
 */
package it.melleren.loquis.login;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.melleren.loquis.adapter.LoginListener;
import it.melleren.loquis.api.LoginApi;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.Arrays;
import java.util.List;

public class LoginFacebookManager {
    /**
     * Null until the first initialize call, and replaced by each later one.
     */
    private static LoginFacebookManager instance;

    /**
     * Requested by logInWithReadPermissions on every login call.
     */
    private final List<String> permissions = Arrays.asList("email", "public_profile");
    /**
     * Turns true only after both the registration and the profile call succeed. logout clears it.
     */
    public boolean nowLogged = false;
    public Context context;
    /**
     * A new one is created for each login call and set back to null in every SDK callback, so it
     * is non-null only while a login is pending.
     */
    public CallbackManager facebookCallbackManager;
    /**
     * Assigned outside this class. The callbacks call it without a null check, so it must be set
     * before any login result arrives.
     */
    public LoginListener loginListener;

    public static final int FACEBOOK_SIGNIN = 96;

    // Costruttore
    private LoginFacebookManager() {}

    /**
     * Inizializzazione del LoginFacebookManager
     * @param ctx  context da utilizzare
     */
    static public LoginFacebookManager initialize(Context ctx) {
        // Each call builds a fresh instance, so earlier state such as nowLogged and loginListener
        // is dropped.
        instance = new LoginFacebookManager();
        instance.context = ctx;
        return instance;
    }

    /**
     * Restituisce il riferimento al singleton del LoginFacebookManager
     * @return riferimento al singleton del LoginFacebookManager
     */
    public static LoginFacebookManager getInstance() {
        return instance;
    }


    /**
     * Login su FaceBook
     * @param ctx attività chiamante
     */
    public void login(final Context ctx) {
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Reads the token the SDK now holds, not the one carried in loginResult.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                // Login FaceBook riuscito: registrazione sul server e lettura del profilo
                LoginApi.getInstance().registerUser(ctx, accessToken.getToken(), "facebook", new ServiceCompletionHandler() {
                    @Override
                    public void onSuccess(String result) {
                        // nowLogged becomes true only after both server calls succeed. Server
                        // errors leave it false and are reported as login errors.
                        ProfileApi.getInstance().me(ctx, new ServiceCompletionHandler() {
                            @Override
                            public void onSuccess(String result) {
                                // The listener runs before the flag is set, so nowLogged still
                                // reads false inside onFacebookLoginSuccess on a first login.
                                loginListener.onFacebookLoginSuccess();
                                nowLogged = true;
                            }

                            @Override
                            public void onError(int statusCode, String message) {
                                loginListener.onFacebookLoginError(new FacebookException(message));
                            }
                        });
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        loginListener.onFacebookLoginError(new FacebookException(message));
                    }
                });
                // Runs as soon as registerUser has been started, not after it completes, so the
                // server calls may still be pending here.
                facebookCallbackManager = null;
            }

            @Override
            public void onCancel() {
                // E' stata cancellata l'autenticazione Facebook
                loginListener.onFacebookLoginCancel();
                facebookCallbackManager = null;
            }

            @Override
            public void onError(FacebookException error) {
                // Si è verificato un errore in Facebook
                loginListener.onFacebookLoginError(error);
                facebookCallbackManager = null;
            }
        });
        // ctx must be an Activity; any other Context throws ClassCastException at this cast, after
        // the callback has already been registered.
        LoginManager.getInstance().logInWithReadPermissions((Activity) ctx, permissions);
    }

    /**
     * Logout di Facebook
     */
    public void logout() {
        try {
            // Any exception from the SDK logout is ignored, so nowLogged is still reset below.
            LoginManager.getInstance().logOut();
        } catch (Exception ignored) {
        }
        nowLogged = false;
    }
}
