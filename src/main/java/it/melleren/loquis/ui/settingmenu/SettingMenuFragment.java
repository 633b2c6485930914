/*
 * Fills the settings list and turns each of its three rows into a tap that starts a separate
 * settings activity. The fragment keeps no state and reads no result back, so after the user
 * returns from a screen the list is the same as before.
 */
package it.melleren.loquis.ui.settingmenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.melleren.loquis.LanguageActivity;
import it.melleren.loquis.NotificationSettingsActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.SettingMapActivity;

/**
 * Content of SettingMenuActivity: a row for each settings screen (language, notifications, map).
 * The release line is shown by the activity itself, under this list.
 */
public class SettingMenuFragment extends Fragment {

    /**
     * Fragments are re-created through a public constructor with no arguments, so nothing can be
     * passed in here.
     */
    public SettingMenuFragment() {
        // required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_setting_menu, container, false);
        root.findViewById(R.id.settingLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() supplies the Context for the Intent; clicks arrive only while the
                // view is on screen.
                startActivity(new Intent(getActivity(), LanguageActivity.class));
            }
        });
        root.findViewById(R.id.settingNotifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NotificationSettingsActivity.class));
            }
        });
        root.findViewById(R.id.settingMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingMapActivity.class));
            }
        });
        return root;
    }
}
