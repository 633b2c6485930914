package it.melleren.loquis.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import it.melleren.loquis.R;
import it.melleren.loquis.model.LLog;

/**
 * Static helpers for showing a bottom toast, an Ok-only popup, or a prompt that leads to the
 * location settings.
 */
public class Alert {


    /**
     * Mostra un messino temporaneo in basso
     *
     * @param activity  La vostra activty
     * @param testo  Ci inserite il testo cosi lo vede il gonzo
     */
    public static void show(Activity activity, String testo){
        try {
            // Any exception while building or showing the toast is swallowed below, so a missing
            // layout or view means no message appears.
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast,  null);

            // set a message
            TextView text = layout.findViewById(R.id.textView);
            text.setText(testo);

            // Toast...
            Toast toast = new Toast(activity.getApplicationContext());
            // Anchored at the bottom, 40 pixels above the edge. LENGTH_LONG keeps it on screen
            // longer than the short default.
            toast.setGravity(Gravity.BOTTOM, 0, 40);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }catch(Exception e){ }
    }


    /**
     * Mostra un popup con un pulsante Ok per uscire
     *
     * @param activity  La vostra activty
     * @param testo  Ci inserite il testo cosi lo vede il gonzo
     */
    public static void alert(Activity activity, String testo) {
        try {
            // The dialog is created first and configured afterwards, so the button is attached
            // with setButton rather than on the builder.
            AlertDialog alert = new AlertDialog.Builder(activity)
                    .create();
            alert.setTitle(R.string.app_name);
            alert.setMessage(testo);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Ok only closes the popup; the caller gets no callback.
                            dialog.dismiss();
                        }
                    });
            alert.show();
        }catch(Exception e){ }
    }


    /**
     * Ask the user to enable location, opening the location settings
     *
     * @param context  La vostra activty
     */
    public static void alertNoLocation(final Activity context){

        LLog.log("no permission");
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(context.getString(R.string.LOQUIS));

        // Setting Dialog Message
        alertDialog.setMessage(context.getString(R.string.NSLocationWhenInUseUsageDescription));

        // On pressing Ok button
        alertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                // Opens the system location settings; the user returns to the app by themselves.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog.
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Showing Alert Message

        Dialog alert = alertDialog.create();
        // A touch outside does not close it; the back key still can, since only touch-outside
        // cancelling is turned off.
        alert.setCanceledOnTouchOutside(false);
        alert.show();

    }


}
