/*
 * Lets the user edit map settings held in the shared LoquisSettings instance: an interval choice,
 * a GPS mode choice, and whether the map shows only followed items. Each radio group is first
 * checked from the stored value by child position. Each later change writes back the chosen
 * button's tag, parsed as an integer, so a button's position in its group and its tag must agree.
 * Toggling the checkbox also asks MellerenManager to send "reloadMapRequired" so the map is
 * rebuilt.
 */
package it.melleren.loquis;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LoquisSettings;

public class SettingMapActivity extends AppCompatActivity  {

    private CheckBox checkFollowed;
    private RadioGroup radioGroupInterval;
    private RadioGroup radioGroupGpsMode;
    private final LoquisSettings settings = LoquisSettings.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingmap);
        setTitle(R.string.MapSetting);
        radioGroupInterval = findViewById(R.id.radioGroupInterval);
        radioGroupGpsMode = findViewById(R.id.radioGroupGpsMode);
        ((RadioButton)radioGroupInterval.getChildAt(settings.getInterval())).setChecked(true);
        getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBackground));
        ((RadioButton)radioGroupGpsMode.getChildAt(settings.getGpsMode())).setChecked(true);
        radioGroupInterval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton tempButton = group.findViewById(checkedId);
                String tag = (String) tempButton.getTag();
                // The tag must be a numeric string; a tag of "1" stores interval 1, and a
                // non-numeric tag makes parseInt throw NumberFormatException.
                settings.setInterval(Integer.parseInt(tag));
            }
        });
        radioGroupGpsMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The mode number comes from the button's tag, not its id or position, matching
                // how the interval group is saved.
                RadioButton tempButton = findViewById(checkedId);
                String tag = (String) tempButton.getTag();
                settings.setGpsMode(Integer.parseInt(tag));
            }
        });
        checkFollowed = findViewById(R.id.checkFollowed);
        // The box is set before its listener is attached, so restoring the saved state neither
        // saves it again nor triggers a map reload.
        checkFollowed.setChecked(settings.mapOnlyShowFollowed);
        checkFollowed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setMapOnlyShowFollowed(isChecked);
                MellerenManager.getInstance().proxyNotify("reloadMapRequired");
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
