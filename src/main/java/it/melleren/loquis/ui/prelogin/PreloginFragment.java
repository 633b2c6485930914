/*
 * Runs the pre-login screen, where each button either hands off to the host or starts a flow in
 * this fragment. Facebook, Google and skip taps go to loginListener, and the logo tap goes to
 * loquisLoginListener. The register button starts RegisterActivity. Password recovery uses two
 * dialogs in a fixed order. askEmail stores the typed address in the email field and calls
 * resetEmail with no password or pin. On success, askPasswordPin calls resetEmail again with that
 * stored address, the new password and the pin. The fragment never assigns its two listener
 * fields; the host must set them before any button is tapped.
 */
package it.melleren.loquis.ui.prelogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.melleren.loquis.R;
import it.melleren.loquis.RegisterActivity;
import it.melleren.loquis.adapter.LoginListener;
import it.melleren.loquis.adapter.LoquisLoginListener;
import it.melleren.loquis.api.LoginApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.ServiceCompletionHandler;

public class PreloginFragment extends Fragment {

    /**
     * The Facebook, Google and skip handlers call this without a null check, so it must be set
     * before the view can be clicked.
     */
    public LoginListener loginListener;
    /**
     * Used only by the logo tap. It is separate from loginListener, so a host may need to set
     * both.
     */
    public LoquisLoginListener loquisLoginListener;

    ImageButton buttonFacebook;
    ImageButton buttonGoogle;
    ImageView buttonLoquis;

    /**
     * Written by askEmail's submit handler and read by askPasswordPin when it sends the final
     * reset. The second dialog therefore depends on the first having run in the same fragment
     * instance.
     */
    String email;

    private LoquisSettings settings;

    public PreloginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    AppCompatButton buttonSkip;
    AppCompatButton buttonRegister;
    AppCompatButton buttonPasswordRecover;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pre_login, container, false);

        settings = LoquisSettings.getInstance();

        buttonSkip = rootView.findViewById(R.id.buttonSkip);
        buttonRegister = rootView.findViewById(R.id.buttonRegister);
        buttonPasswordRecover = rootView.findViewById(R.id.buttonPasswordRecover);

        buttonGoogle = rootView.findViewById(R.id.buttonGoogle);
        buttonFacebook = rootView.findViewById(R.id.buttonFacebook);
        buttonLoquis = rootView.findViewById(R.id.buttonLoquis);

        buttonFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginListener.onFacebookLoginRequired();
            }
        });
        buttonGoogle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginListener.onGoogleLoginRequired();
            }
        });
        buttonSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginListener.onSkipLogin();
            }
        });
        // Starts the two-step recovery. Only askEmail is opened here; askPasswordPin is reached
        // only from askEmail's success callback.
        buttonPasswordRecover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                askEmail();
            }
        });
        buttonLoquis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                loquisLoginListener.onLoquisLoginRequired();


            }
        });
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The activity is launched from the host activity's context, so the new screen
                // stacks above it and the fragment stays in place.
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                startActivity(intent);


            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Second recovery step: collects the pin and the new password twice, then sends them together
     * with the address saved by askEmail.
     */
    void askPasswordPin() {

        // The dialog is shown before its views are looked up, because an AlertDialog installs its
        // content view only when it is created or shown. Looking the views up earlier would return
        // null.
        AlertDialog dialogView = new MaterialAlertDialogBuilder(getActivity(), R.style.LoquisMaterialAlertDialog).setView(R.layout.dialog_password_pin).setTitle(R.string.RecoverPassword).show();

        final EditText editPin = dialogView.findViewById(R.id.editPin);
        final EditText editPassword = dialogView.findViewById(R.id.editPassword);
        final EditText editPasswordConfirm = dialogView.findViewById(R.id.editPasswordConfirm);

        AppCompatButton buttonSubmit = dialogView.findViewById(R.id.buttonSubmit);
        AppCompatButton buttonCancel = dialogView.findViewById(R.id.buttonCancel);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String pin = editPin.getText().toString();
                String password = editPassword.getText().toString();
                String passwordConfirm = editPasswordConfirm.getText().toString();

                // An exact string comparison is the only local check. On a mismatch, an alert
                // appears, no request is sent and the dialog stays open for another try. An empty
                // pin or password is passed through unchanged.
                if (!password.equals(passwordConfirm)) {
                    String msg = getString(R.string.PasswordsDoNotMatch);
                    Alert.show(PreloginFragment.this.getActivity(), msg);

                }
                else {

                    // Any error code from this call is reported as an invalid pin, so the code and
                    // message from the server are not shown.
                    LoginApi.getInstance().resetEmail(PreloginFragment.this.getActivity(), email, password, pin, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String msg) {
                            // The dialog is closed only on success, so after a failed attempt the
                            // user can correct the pin without retyping everything.
                            dialogView.dismiss();
                            String message = PreloginFragment.this.getString(R.string.PasswordChanged);
                            Alert.show(PreloginFragment.this.getActivity(), message);

                        }
                        @Override
                        public void onError(int code, String msg) {
                            String message = PreloginFragment.this.getString(R.string.INVALID_PIN);
                            Alert.show(PreloginFragment.this.getActivity(),  message);
                        }
                    });

                }

            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialogView.dismiss();

            }
        });

        // Lets the pin field take focus from a touch, so typing can start without another tap.
        editPin.setFocusableInTouchMode(true);

    }

    /**
     * First recovery step: asks for the address and requests a reset for it. A successful reply
     * chains into askPasswordPin.
     */
    void askEmail() {

        AlertDialog dialogView = new MaterialAlertDialogBuilder(getActivity(), R.style.LoquisMaterialAlertDialog).setView(R.layout.dialog_email).setTitle(R.string.RecoverPassword).show();

        final EditText editEmail = dialogView.findViewById(R.id.editEmail);
        AppCompatButton buttonSubmit = dialogView.findViewById(R.id.buttonSubmit);
        AppCompatButton buttonCancel = dialogView.findViewById(R.id.buttonCancel);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The address is saved to the field before the request, untrimmed and unvalidated,
                // so the second step reuses exactly what was typed here.
                email = editEmail.getText().toString();

                    // Passing null for both password and pin is what separates this request from
                    // the one in askPasswordPin, which fills both.
                    LoginApi.getInstance().resetEmail(PreloginFragment.this.getActivity(), email, null, null, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String msg) {
                            // The email dialog is dismissed before the pin dialog opens, so only
                            // one recovery dialog is on screen at a time.
                            dialogView.dismiss();

                            askPasswordPin();

                        }
                        @Override
                        public void onError(int code, String msg) {
                            // Every failure, whatever its code, shows the same bad-credentials
                            // message, and the dialog stays open.
                            String message = PreloginFragment.this.getString(R.string.BAD_CREDENTIALS);
                            Alert.show(PreloginFragment.this.getActivity(), message);
                        }
                    });


            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialogView.dismiss();

            }
        });

        editEmail.setFocusableInTouchMode(true);

    }


}
