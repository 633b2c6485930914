/*
 * Hosts the prelogin fragment and answers its callbacks for skipping login, Google, Facebook and
 * email/password login. Google and Facebook results return through onActivityResult, which
 * forwards them to the login managers and then checks their nowLogged flags. Every successful path
 * ends in onLoggedIn. That method opens MainActivity unless the screen was started with the
 * "presented" extra, starts onboarding once for a newly created user, and finishes. Any audio
 * still playing is stopped when the screen is created.
 */
package it.melleren.loquis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.melleren.loquis.adapter.LoginListener;
import it.melleren.loquis.adapter.LoquisLoginListener;
import it.melleren.loquis.api.LoginApi;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.login.LoginFacebookManager;
import it.melleren.loquis.login.LoginGoogleManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.ui.onboarding.OnboardingContainerActivity;
import it.melleren.loquis.ui.prelogin.PreloginFragment;

import java.util.Date;

public class PreLoginActivity extends AppCompatActivity implements LoginListener, LoquisLoginListener {

    PreloginFragment preloginFragment;
    /**
     * True when the caller asked, through the "presented" extra, for no MainActivity to be started
     * on skip or login. The screen then just finishes back to its caller.
     */
    boolean          presented = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            // Without extras getExtras returns null and the call throws, so the catch keeps the
            // default of false.
            presented = getIntent().getExtras().getBoolean("presented");
        } catch (Exception e) {
            presented = false;
        }

        preloginFragment = (PreloginFragment) getSupportFragmentManager().findFragmentById(R.id.preloginFragment);
        // The fragment must exist in the layout under this id. It reports its button actions
        // through these two listeners.
        preloginFragment.loginListener = this;
        preloginFragment.loquisLoginListener = this;

        // =============================
        // Fermo tutti quello che suona
        // =============================
        try {
            // The shared player may be missing or fail to stop; either case is ignored so the
            // screen still opens.
            if (AudioPlayerView.player.isPlaying())
                AudioPlayerView.player.stopx();
        } catch(Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The Google sign-in result Intent is turned into a task and passed to
            // LoginGoogleManager.postLogin.
            if (requestCode == LoginGoogleManager.GOOGLE_SIGNIN) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                LoginGoogleManager.getInstance().postLogin(PreLoginActivity.this, task);
            }

            // Results with Facebook's login request code are handed to the Facebook callback
            // manager.
            if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
                LoginFacebookManager.getInstance().facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }

            // Login riuscito qualsiasi sia il metodo
            if (LoginFacebookManager.getInstance().nowLogged || LoginGoogleManager.getInstance().nowLogged ) {
                LoginFacebookManager.getInstance().nowLogged = false;
                LoginGoogleManager.getInstance().nowLogged = false;

                onLoggedIn();
            }

        } catch (Exception e) {
        }
    }

    // ====================================================================================
    // LoginListener implementation
    // ====================================================================================

    @Override
    public void onSkipLogin() {
        // Skipping stores both the flag and the time of the skip, then closes this screen.
        if (presented == false) {
            Intent intent = new Intent(this.getApplicationContext(),MainActivity.class);
            startActivity(intent);
        }
        LoquisSettings.getInstance().setSkipLogin(true);
        LoquisSettings.getInstance().setSkipLastLoginDate( new Date() );

        finish();
    }

    @Override
    public void onLoggedIn() {
        if (presented == false) {
            Intent intent = new Intent(this.getApplicationContext(),MainActivity.class);
            startActivity(intent);
        }
        // A login that made the user runs the whole onboarding over the screen it returns to, once:
        // LoginApi only ever sets the flag.
        if (LoginApi.getInstance().isNewUser) {
            LoginApi.getInstance().isNewUser = false;
            startActivity(new Intent(this, OnboardingContainerActivity.class));
        }

        // finish comes after any startActivity calls here, so the next screen and onboarding are
        // already launched when this one closes.
        finish();
    }

    @Override
    public void onLoggedOut() {

    }

    // ====================================================================================
    // LoquisLoginListener implementation
    // ====================================================================================

    @Override
    public void onLoquisLoginRequired() {
        askLogin();
    }

    // ====================================================================================
    // Google login
    // ====================================================================================

    @Override
    public void onGoogleLoginRequired() {
        // Starts Google sign-in from this activity; its result comes back through onActivityResult
        // with GOOGLE_SIGNIN.
        LoginGoogleManager.initialize(this);
        LoginGoogleManager.getInstance().login(this);
    }

    @Override
    public void onGoogleLoginCancel() {

    }

    @Override
    public void onGoogleLoginSuccess() {
        // onLoggedIn calls finish, but the rest of this method still runs, so the analytics event
        // is logged and the skip flag cleared afterwards.
        onLoggedIn();

        // ================================================================================
        // Firebase Analytics Event
        // ================================================================================

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance( this );

        // UTENTE
        //
        Bundle params = new Bundle();
        UserManager userManager = UserManager.getInstance();

        params.putString( "device_id", userManager.vendorId() );
        // user_id is added only when UserManager reports a logged user; device_id and provider are
        // always sent.
        if (userManager.logged())
            params.putString( "user_id", String.valueOf(userManager.userId()));
        params.putString( "provider", "google" );

        firebaseAnalytics.logEvent( "newLogin", params );

        LoquisSettings.getInstance().setSkipLogin(false);
    }

    @Override
    public void onGoogleLoginError(ApiException e) {
        Alert.show( this, " Google SignIn error ("+e.getStatusCode()+")");
    }

    // ====================================================================================
    // Facebook login
    // ====================================================================================

    @Override
    public void onFacebookLoginRequired() {
        LoginFacebookManager.initialize( this );

        // This activity is given to the manager as its listener before login starts.
        LoginFacebookManager.getInstance().loginListener = this;
        LoginFacebookManager.getInstance().login(this);
    }


    @Override
    public void onFacebookLoginSuccess() {
        // Unlike the Google path, the skip flag is cleared before onLoggedIn runs.
        LoquisSettings.getInstance().setSkipLogin(false);
        onLoggedIn();
    }

    @Override
    public void onFacebookLoginCancel() {
        Alert.show(this,"Facebook Login cancelled");
    }

    @Override
    public void onFacebookLoginError(FacebookException error) {
        Alert.show(this,"Facebook Login error:" + error.getLocalizedMessage());
    }

    // ====================================================================================
    // Internal Login routines
    // ====================================================================================

    void askLogin() {
        AlertDialog   dialogView;

        // The views inside a custom AlertDialog layout exist only after show, so show comes before
        // the findViewById calls below.
        dialogView = new MaterialAlertDialogBuilder(this, R.style.LoquisMaterialAlertDialog)
            .setView(R.layout.dialog_login).show();

        EditText editEmail      = dialogView.findViewById(R.id.editEmail);
        EditText editPwd        = dialogView.findViewById(R.id.editPassword);
        AppCompatButton buttonSubmit   = dialogView.findViewById(R.id.buttonSubmit);
        AppCompatButton buttonCancel   = dialogView.findViewById(R.id.buttonCancel);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = editEmail.getText().toString();
                String password = editPwd.getText().toString();

                // Login takes two steps: a credential check, then a profile fetch with
                // ProfileApi.me. Only when both succeed is the skip flag cleared, onLoggedIn
                // called and the dialog closed.
                LoginApi.getInstance().loginWithCredential(PreLoginActivity.this, email, password, new ServiceCompletionHandler() {
                    @Override
                    public void onSuccess(String response) {
                        ProfileApi.getInstance().me(PreLoginActivity.this, new ServiceCompletionHandler() {
                            @Override
                            public void onSuccess(String response) {
                                // An exception here is only logged, and the dialog stays open.
                                try {
                                    LoquisSettings.getInstance().setSkipLogin(false);
                                    onLoggedIn();
                                    dialogView.dismiss();
                                } catch (Exception e) {
                                    LLog.log(e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                // A profile error shows its message and leaves the dialog open.
                                Alert.show(PreLoginActivity.this, "Profile error (" + code + "): " + message);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Every credential failure shows the same bad-credentials text whatever
                        // the code, and the dialog stays open for another try.
                        String msg = getString( R.string.BAD_CREDENTIALS );
                        Alert.show( PreLoginActivity.this, msg);
                    }
                });
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView.dismiss();
            }
        });

        editEmail.setFocusableInTouchMode(true);
    }
}
