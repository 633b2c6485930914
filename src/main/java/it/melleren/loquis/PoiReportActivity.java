/*
 * Lets the user report a problem with the current point of interest. The user picks a reason from
 * ListDataManager's contribution subjects, writes a text and submits it through ContributionsApi.
 * Tapping the reason field opens a single-choice dialog, and the chosen index is kept in
 * reasonIndex. That choice also enables the next button, whose handler builds the request from the
 * current POI's description id, the typed text and the chosen subject's id. On success a dialog
 * closes the screen; on failure it only tells the user, so they can try again.
 */
package it.melleren.loquis;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.switchmaterial.SwitchMaterial;

import it.melleren.loquis.api.ContributionsApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.TextControlView;
import it.melleren.loquis.model.ContributionSubject;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class PoiReportActivity extends AppCompatActivity {
    final MellerenManager   geoManager = MellerenManager.getInstance();

    TextControlView             textControlView;
    SwitchMaterial              switchUserInfo;
    AppCompatButton             nextButton;
    EditText                    reasonEditText;
    ArrayList<String>           reasonList;

    /**
     * -1 means no reason has been picked yet. Otherwise this is a position in both reasonItems and
     * contributionSubjects, because both are built in the same order from the same list.
     */
    int reasonIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_report);

        setTitle(R.string.Improve);

        getSupportActionBar().setBackgroundDrawable( this.getDrawable(R.color.colorBackground) );

        // ==========================================================================
        // User control
        // ==========================================================================

        textControlView = findViewById(R.id.textControlView);
        switchUserInfo = findViewById(R.id.swUserInfo);

        textControlView .hideHelp();
        textControlView.buttonHelp.setVisibility(View.INVISIBLE);

        // ==========================================================================
        // Next
        // ==========================================================================

        nextButton = findViewById( R.id.next );
        // Stays disabled until a reason is picked in the dialog.
        nextButton.setEnabled(false);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Catches any path that reaches submit without a chosen reason, before the index
                // is used on the list.
                if (reasonIndex == -1) {
                    Alert.show(PoiReportActivity.this, getString(R.string.somethingWrong));

                    return;
                }

                try {
                    // The index is looked up in the live list. If that list has changed since
                    // onCreate, a failed lookup is caught below and shown through alertFail.
                    ContributionSubject con =  ListDataManager.getInstance().contributionSubjects.get(reasonIndex);
                    JSONObject jBulk = new JSONObject();
                    jBulk.put( "locale_id", geoManager.currentPoi.poiDescId );
                    jBulk.put( "content", textControlView.editText.getText().toString() );
                    jBulk.put( "subject_id", con.id );

                    ContributionsApi.getInstance().submit( PoiReportActivity.this, jBulk, new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String response) {
                            alertOk();
                        }

                        @Override
                        public void onError(int code, String message) {
                            alertFail();
                        }
                    });
                } catch (Exception e) {
                    alertFail();
                }
            }
        });



        // ==========================================================================
        // Reasons
        // ==========================================================================

        reasonEditText = findViewById(R.id.reasonEditText);
        // No keyboard is shown, because the field only displays the picked reason and serves as
        // the trigger for the dialog.
        reasonEditText.setShowSoftInputOnFocus(false);

        reasonList = new ArrayList<>();
        for (ContributionSubject con : ListDataManager.getInstance().contributionSubjects)
            reasonList.add( con.name );

        // setSingleChoiceItems needs an array, so the names are copied in list order, which keeps
        // item positions equal to list positions.
        CharSequence reasonItems[] = new CharSequence[reasonList.size()];
        int i=0;
        for(String item : reasonList) { reasonItems[i] = item; i++; }

        reasonEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The dialog opens only when the field gains focus. Both picking a reason and
                // cancelling clear the focus, so the next tap can gain focus again and reopen the
                // dialog.
                if (!hasFocus) return;

                AlertDialog.Builder builder = new AlertDialog.Builder( PoiReportActivity.this );
                builder.setTitle( R.string.ReportReason);
                // -1 means no item is preselected, even if a reason was picked before.
                builder.setSingleChoiceItems(reasonItems, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        nextButton.setEnabled(true);
                        reasonEditText.setText( reasonItems[item].toString() );
                        reasonEditText.clearFocus();

                        dialog.dismiss();
                        reasonIndex = item;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        reasonEditText.clearFocus();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }




    /**
     * Outside taps do not dismiss this dialog. Its OK button dismisses it and then finishes the
     * screen.
     */
    void alertOk() {
        final AlertDialog alertDialog = new AlertDialog.Builder(PoiReportActivity.this).create();
        alertDialog.setCanceledOnTouchOutside( false);
        alertDialog.setTitle( R.string.app_name );
        alertDialog.setMessage( getString( R.string.Success ));

        alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, getString( R.string.Ok ), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        alertDialog.show();
    }

    /**
     * OK only dismisses the dialog, so the chosen reason and text stay in place for another
     * submit.
     */
    void alertFail() {
        final AlertDialog alertDialog = new AlertDialog.Builder(PoiReportActivity.this).create();
        alertDialog.setCanceledOnTouchOutside( false);
        alertDialog.setTitle( R.string.app_name );
        alertDialog.setMessage( getString( R.string.somethingWrong ));

        alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, getString( R.string.Ok ), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

}
