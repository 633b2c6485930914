/*
 * Collects the optional link, publish date and expiry date of the item being composed, and moves
 * to the next step through a "gotoNextForm" notification. Dates are picked in DatePicker dialogs
 * that open when the keyboard-less date fields gain focus. The dialog classes are static and have
 * no reference to the fragment, so they talk to it through static fields: the two EditText
 * references and the two Date values. A picked publish date is set to the start of its day and an
 * expiry date to 23:59:59. In edit mode the fields are prefilled from SocialPoi.instance and the
 * dates parsed from yyyy-MM-dd strings.
 */
package it.melleren.loquis.ui.addloquis;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import it.melleren.loquis.R;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.SocialPoi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;


public class FormOptionalsFragment extends Fragment
{

    /**
     * Used only by the publish-date clear button to ignore repeated taps.
     */
    private long lastClickTime = 0;
    private AppCompatButton nextForm;
    EditText linkEditText;
    EditText publishEditText;
    EditText expireEditText;
    ImageButton clearPublishEditText;
    ImageButton clearExpireEditText;

    /**
     * Static copies of the date fields so the static picker dialogs can write into them; they
     * point at the views of the most recently created instance.
     */
    public static EditText _publishEditText;
    public static EditText _expireEditText;
    /**
     * Chosen dates read by other code; null means no date is set.
     */
    public static Date _publishDate;
    public static Date _expireDate;

    SocialPoi socialPoi;

    public FormOptionalsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_form_optionals, container, false);

        // This fragment adds no items to the options menu.
        setHasOptionsMenu(false);

        // Listener del [next] button
        nextForm = v.findViewById(R.id.nextForm);
        nextForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MellerenManager.getInstance().proxyNotify("gotoNextForm");
            }
        });

        // ************************************
        // Link, Date, Expire
        // ************************************
        linkEditText = v.findViewById(R.id.linkEditText);

        publishEditText = v.findViewById(R.id.publishEditText);
        expireEditText = v.findViewById(R.id.expireEditText);
        _publishEditText =publishEditText;
        _expireEditText=expireEditText;
        publishEditText.setShowSoftInputOnFocus(false);
        expireEditText.setShowSoftInputOnFocus(false);
        clearExpireEditText = v.findViewById(R.id.clearExpireEditText);
        clearPublishEditText = v.findViewById(R.id.clearPublishEditText);
        clearPublishEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View isView) {
                // Taps within 1000 ms of the previous clear are ignored. Clearing empties the
                // text and resets _publishDate.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                publishEditText.setText("");
                _publishDate = null;
            }
        });
        clearExpireEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View isView) {
                // Clears the text and resets _expireDate.
                expireEditText.setText("");
                _expireDate = null;
            }
        });


        publishEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    DialogFragment newFragment = new publishDatePickerFragment();
                    // The pickers extend the framework android.app.DialogFragment, so they must be
                    // shown with the activity's framework FragmentManager, not the androidx one.
                    newFragment.show(getActivity().getFragmentManager(), "Select date");
                }
            }
        });
        expireEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    DialogFragment newFragment = new expireDatePickerFragment();
                    newFragment.show(getActivity().getFragmentManager(), "Select date");
                }
            }
        });


        // Se sono in edit (solo formLoquis)
        socialPoi = SocialPoi.instance;
        if(socialPoi.editMode()==true) {
            linkEditText.setText(socialPoi.link);
            // These fields show the raw stored strings, whereas the pickers write a
            // locale-formatted date.
            publishEditText.setText(socialPoi.date_start);
            expireEditText.setText(socialPoi.date_end);

            // Init date
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // A null or non-matching date_start makes the publish date the current moment,
                // while the text field keeps the raw string; a parsed date lands at local
                // midnight.
                _publishDate = f.parse(socialPoi.date_start);
            }
            catch (Exception e) {
                _publishDate = new Date();
            }
            try {
                // On failure _expireDate is reset to null.
                _expireDate = f.parse(socialPoi.date_end);
            }
            catch (Exception e) {
                _expireDate = null;
            }
        }

        return v;
    }

    public static class publishDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Crea e restituisce una nuova istanza di DatePickerDialog
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // La data selezionata sarà utilizzata per impostare la data in editText
            Calendar c = Calendar.getInstance();
            // Milliseconds are not reset, so the result keeps the millisecond of the moment the
            // Calendar was created. Example: picking 5 March gives 5 March 00:00:00 plus that
            // millisecond.
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            _publishDate = c.getTime();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The shown text uses the default locale's medium date style.
            String localizedStrDate = DateFormat.getDateInstance().format(_publishDate);
            _publishEditText.setText(localizedStrDate);
            // Clearing focus lets a later tap on the field regain focus and reopen the picker.
            _publishEditText.clearFocus();
        }
    }


    public static class expireDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Crea e restituisce una nuova istanza di DatePickerDialog
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // La data selezionata sarà utilizzata per impostare la data in editText
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // End of day, so the expiry covers the whole selected date.
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            // Now passing data to view
            _expireDate = c.getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Date
            String strDate = DateFormat.getDateInstance().format(_expireDate);
            _expireEditText.setText(strDate);
            // Clearing focus lets a later tap on the field reopen the picker.
            _expireEditText.clearFocus();
        }
    }

}
