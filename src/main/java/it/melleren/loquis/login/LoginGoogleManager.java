package it.melleren.loquis.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import it.melleren.loquis.R;
import it.melleren.loquis.adapter.LoginListener;
import it.melleren.loquis.api.LoginApi;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;

/**
 * Singleton for Google sign-in. It starts the sign-in activity, then registers the ID token on the
 * server and loads the profile.
 */
public class LoginGoogleManager {
    // Istanza singleton
    private static LoginGoogleManager instance;

    // Definizioni
    public  final static int GOOGLE_SIGNIN = 95;

    // Dati
    public boolean nowLogged = false;
    public Context context;
    public GoogleSignInClient mGoogleSignInClient;
    private LoginListener loginListener;

    /**
     * Inizializzazione dell'istanza
     * @param ctx Il context da utilizzare
     * @return    L'istanze del LoginGoogleManager
     */
    static public LoginGoogleManager initialize(Context ctx) {
        // Each call replaces the singleton and its client. getInstance returns null before the
        // first call.
        instance = new LoginGoogleManager();
        instance.context = ctx;
        String google_sign_in_key_web = ctx.getString(R.string.google_sign_in_key_web);
         // Requesting an ID token with the web key makes the account carry the token that
         // postLogin sends to the server.
         GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(google_sign_in_key_web)
                 .requestEmail()
                 .build();

        instance.mGoogleSignInClient = GoogleSignIn.getClient(ctx, gso);
        return instance;
    }

    /**
     * Restituisce il riferimento al singleton del LoginGoogleManager
     * @return riferimento al singleton del LoginGoogleManager
     */
    public static LoginGoogleManager getInstance() {
        return instance;
    }


    /**
     * Costruttore
     */
    private LoginGoogleManager() {
    }


    /**
     * Logout di Google
     */
    public void logout() {
        try {
            if (mGoogleSignInClient != null)
                mGoogleSignInClient.signOut();

        } catch (Exception ignored) {
        }
        nowLogged = false;
    }


    /**
     * Login su Google
     * @param ctx attività chiamante
     */
    public void login(final Context ctx) {
        try {
            // ctx must be an Activity implementing LoginListener. Any failure here, including a
            // failed cast, is swallowed and no sign-in starts.
            loginListener = (LoginListener) ctx;
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            ((Activity) ctx).startActivityForResult(signInIntent, GOOGLE_SIGNIN);
        } catch (Exception ignored) {
        }
    }

    /**
     * login dopo tutte le attività
     * @param ctx     context chiamante
     * @param task    risultato del login Google
     */
    public void postLogin(final Context ctx, Task<GoogleSignInAccount> task) {
        // Expects the result of the GOOGLE_SIGNIN request. loginListener is assigned only in
        // login, so calling this first leaves it null. Each use sits inside a try that absorbs the
        // error.
        try {
            // Handle the result.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            UserManager.getInstance();
            String idToken = account.getIdToken();

            // nowLogged turns true only after registration and the profile call both succeed.
            // Server errors are passed to the listener as errors.
            LoginApi.getInstance().registerUser(ctx, idToken, "google", new ServiceCompletionHandler() {
                @Override
                public void onSuccess(String result) {
                    ProfileApi.getInstance().me(ctx, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                loginListener.onGoogleLoginSuccess();
                                nowLogged = true;
                            } catch (Exception ex) {
                                LLog.log(ex.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onError(int statusCode, String message) {
                            // Fine dell'operazione : errore
                            notifyLoginError(statusCode, message);
                        }
                    });
                }

                @Override
                public void onError(int statusCode, String message) {
                    // Fine dell'operazione : errore
                    notifyLoginError(statusCode, message);
                }
            });
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // 12501: login annullato dall'utente
            try {
                // Every other status is passed to the listener as an error along with the
                // exception.
                if (e.getStatusCode() == 12501) {
                    loginListener.onGoogleLoginCancel();
                } else {
                    loginListener.onGoogleLoginError(e);
                }
            } catch (Exception ex) {
                // Fine dell'operazione : errore
            }
        }
    }

    private void notifyLoginError(int statusCode, String message) {
        try {
            loginListener.onGoogleLoginError(new ApiException(new Status(statusCode, message)));
        } catch (Exception ex) {
            LLog.log(ex.getLocalizedMessage());
        }
    }
}
