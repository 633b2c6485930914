/*
 * Registers a user with email and password through two calls to registerWithEmail. The first call
 * sends the email, the password, the referrer and a null pin. If it succeeds, askPin shows a pin
 * dialog. That dialog sends a second call with the email and password read again from the form,
 * the pin, and an empty referrer. A successful second call shows a confirmation whose OK button
 * finishes the host activity. Both error paths turn LoginApi's shared lastErrorCode into a string
 * resource name and show that string, with a fixed message as fallback.
 */
package it.melleren.loquis.ui.prelogin;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.melleren.loquis.R;
import it.melleren.loquis.api.LoginApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.utils.StringHelper;

public class RegisterFragment extends Fragment {

    AppCompatButton buttonRegister;

    /**
     * The fields are read again when the pin is submitted. Edits made to the form between the two
     * calls therefore go into the second request.
     */
    TextView editEmail;
    TextView editPassword;
    TextView editReferrer;

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_register, container, false);


        editEmail = rootView.findViewById(R.id.editEmail);
        editPassword = rootView.findViewById(R.id.editPassword);
        editReferrer = rootView.findViewById(R.id.editReferrer);
        buttonRegister = rootView.findViewById(R.id.buttonRegister);

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String email = editEmail.getText().toString();
                String password = editPassword.getText().toString();
                String referredBy = editReferrer.getText().toString();


                // The null pin marks the first call. The same method with a pin completes the
                // registration in askPin.
                LoginApi.getInstance().registerWithEmail(RegisterFragment.this.getActivity(), email, password, null, referredBy, new ServiceCompletionHandler() {
                    @Override
                    public void onSuccess(String msg) {

                      // The pin dialog opens only after the first call succeeds; there is no other
                      // path to it.
                      askPin();

                    }
                    @Override
                    public void onError(int code, String msg) {

                        // Nothing is shown once the user has left the screen.
                        if (getActivity() == null)
                            return;
                        // The error comes from a field on the LoginApi singleton, not from this
                        // callback's code or msg. It holds whatever the most recent call left
                        // there.
                        if (LoginApi.getInstance().lastErrorCode!=null) {

                            // Resource names can't contain hyphens, so a code such as "a-b" is
                            // looked up as "a_b".
                            String errorCode = LoginApi.getInstance().lastErrorCode.replace("-","_");
                            String message = StringHelper.getStringResourceByName(getActivity(), errorCode);
                            Alert.show(RegisterFragment.this.getActivity(), message);

                        }
                        else {
                            // Fallback when LoginApi has no error code to map.
                            String message = getString(R.string.somethingWrong);
                            Alert.show(RegisterFragment.this.getActivity(), message);
                        }

                    }
                });

            }
        });

        return rootView;

    }


    /**
     * Second registration step: collects the pin and repeats the registration call with it.
     */
    void askPin() {

        // Unlike the recovery dialogs, this one has no title.
        AlertDialog dialogView = new MaterialAlertDialogBuilder(getActivity(), R.style.LoquisMaterialAlertDialog).setView(R.layout.dialog_pin).show();

        final EditText editPin = dialogView.findViewById(R.id.editPin);

        AppCompatButton buttonSubmit = dialogView.findViewById(R.id.buttonSubmit);
        AppCompatButton buttonCancel = dialogView.findViewById(R.id.buttonCancel);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String pin = editPin.getText().toString();

                String email = editEmail.getText().toString();
                String password = editPassword.getText().toString();

                // The referrer is sent as an empty string here. The value typed in the form is
                // used only by the first call.
                LoginApi.getInstance().registerWithEmail(RegisterFragment.this.getActivity(), email, password, pin, "", new ServiceCompletionHandler() {
                    @Override
                    public void onSuccess(String msg) {

                        // Any exception while building or showing the confirmation is caught and
                        // dropped. In that case registration has succeeded, but no message appears
                        // and the activity stays open.
                        try {
                            AlertDialog alertDialog = new AlertDialog.Builder(RegisterFragment.this.getActivity()).create();
                            alertDialog.setTitle(R.string.app_name);

                            String message = getString(R.string.RegistrationOk);
                            alertDialog.setMessage(message);

                            String okLabel = getString(R.string.Ok);
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, okLabel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                            // Finishing the host activity ends the registration
                                            // screen, and this fragment with it.
                                            RegisterFragment.this.getActivity().finish();
                                        }
                                    });

                            alertDialog.show();

                        }
                        catch (Exception e) {

                        }

                    }

                    @Override
                    public void onError(int code, String msg) {

                        // Hyphens become underscores, as after the first call, so the code matches
                        // a string resource name.
                        if (LoginApi.getInstance().lastErrorCode!=null) {

                            String message = StringHelper.getStringResourceByName(getActivity(), LoginApi.getInstance().lastErrorCode.replace("-","_"));
                            Alert.show(RegisterFragment.this.getActivity(), message);

                        }
                        else {
                            // Without a server error code, a failure at this step is shown as a
                            // wrong pin.
                            String message = getString(R.string.INVALID_PIN);
                            Alert.show(RegisterFragment.this.getActivity(), message);
                        }
                    }
                });

            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialogView.dismiss();

            }
        });

        // Lets the pin field take focus on touch, so typing can start at once.
        editPin.setFocusableInTouchMode(true);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


}
