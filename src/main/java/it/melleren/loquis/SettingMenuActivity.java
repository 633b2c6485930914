/*
 * Hosts the settings menu: shows a release label built from the settings' version and build, and
 * places a SettingMenuFragment in the frameLayout container. On first creation a new fragment is
 * added. After the activity is re-created, the fragment manager has already restored the old
 * fragment, so that one is looked up instead and no second copy is added.
 */
package it.melleren.loquis;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.ui.settingmenu.SettingMenuFragment;

public class SettingMenuActivity extends AppCompatActivity {

    public static int REQUESTCODE=76;
    TextView release;
    SettingMenuFragment settingMenuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingmenu);

        LoquisSettings settings=LoquisSettings.getInstance();
        release=findViewById(R.id.release);
        // For example, version 3 and build 12 give the label "Release 3.12".
        release.setText("Release "+ settings.version+"."+settings.build);

        if (savedInstanceState == null) {
            settingMenuFragment=new SettingMenuFragment();
        } else {
            settingMenuFragment=(SettingMenuFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        }
        getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBackground));
        if (savedInstanceState == null) {
            replaceFragment(settingMenuFragment);
        }
        setTitle(R.string.Settings);
    }

    /**
     * Uses add rather than replace, so it is called only on first creation, while the container is
     * still empty.
     */
    void replaceFragment(Fragment someFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout, someFragment); // give your fragment container id in first parameter
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
