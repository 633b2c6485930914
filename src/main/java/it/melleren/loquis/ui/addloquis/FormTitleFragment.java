/*
 * Title step of the add form: it shows the title field and a description text control, and in edit
 * mode it fills both from the shared SocialPoi.instance.
 */
package it.melleren.loquis.ui.addloquis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import it.melleren.loquis.R;
import it.melleren.loquis.components.TextControlView;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SocialPoi;

/**
 * Title step of the add form. Next forwards "gotoNextForm" through MellerenManager.
 */
public class FormTitleFragment extends Fragment {

    private AppCompatButton nextForm;
    TextControlView textControlView;
    SocialPoi socialPoi;
    EditText titleEditText;

    public FormTitleFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root=inflater.inflate(R.layout.fragment_form_title, container, false);

        nextForm=root.findViewById(R.id.nextForm);
        nextForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MellerenManager.getInstance().proxyNotify("gotoNextForm");
            }
        });

        titleEditText=root.findViewById(R.id.titleEditText);
        textControlView =root.findViewById(R.id.textControlView);
        // The description control's bin button is hidden on this step.
        textControlView.buttonBin.setVisibility(View.GONE);

        socialPoi=SocialPoi.instance;
        // Only an edited point prefills its description and localized name and hides the help; a
        // new point starts empty.
        if (socialPoi.editMode()) {
            textControlView.editText.setText(socialPoi.description);
            textControlView.hideHelp();
            titleEditText.setText(socialPoi.localized_name);
        }
        return root;
    }



}
