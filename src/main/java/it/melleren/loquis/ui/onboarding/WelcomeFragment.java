/*
 * Shows a welcome screen whose username label is filled once, at inflation, from the UserManager
 * singleton; the welcome text view is looked up but left as the layout defines it.
 */
package it.melleren.loquis.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.melleren.loquis.R;
import it.melleren.loquis.model.UserManager;

public class WelcomeFragment extends Fragment {

    TextView textWelcome;
    TextView textUsername;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_welcome, container, false);
        textWelcome = view.findViewById(R.id.textWelcome);
        textUsername = view.findViewById(R.id.textUsername);
        // The name is read only here, so a change in UserManager after the view exists does not
        // reach the label until the view is rebuilt.
        String username = UserManager.getInstance().username();
        textUsername.setText(username);
        return view;
    }
}
