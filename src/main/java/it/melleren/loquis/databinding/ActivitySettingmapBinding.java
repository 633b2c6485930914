/*
 * Binds the activity_settingmap layout to typed references. inflate builds the view tree from that
 * layout, then bind looks up sixteen child views by id under the root. bind passes them, with the
 * root cast to RelativeLayout, to the private constructor. Instances come only from inflate or
 * bind, and every public field is final, so the references stay fixed to the views found at bind
 * time. A missing view stops binding with a NullPointerException naming the first absent id, so a
 * partly filled binding is never returned.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class ActivitySettingmapBinding implements ViewBinding {
    /**
     * Root of the inflated layout, kept private and reached only through getRoot; its
     * RelativeLayout type comes from the cast in bind.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final CheckBox checkFollowed;
    @NonNull
    public final RadioButton gps10Km;
    @NonNull
    public final RadioButton gps1Meter;
    @NonNull
    public final RadioButton gpsBest;
    @NonNull
    public final RadioButton min1;
    @NonNull
    public final RadioButton min2;
    @NonNull
    public final RadioButton min3;
    @NonNull
    public final RadioButton min4;
    @NonNull
    public final RadioButton min5;
    @NonNull
    public final RadioGroup radioGroupGpsMode;
    @NonNull
    public final RadioGroup radioGroupInterval;
    @NonNull
    public final RadioButton sec30;
    @NonNull
    public final TextView textGps;
    @NonNull
    public final TextView textGpsMessage;
    @NonNull
    public final TextView textInterval;
    @NonNull
    public final TextView textIntervalMessage;

    /**
     * Private, so bind is the only way to build one, and it passes each view only after that
     * view's lookup succeeded; the constructor itself does no checks and only stores the
     * references.
     */
    private ActivitySettingmapBinding(@NonNull RelativeLayout rootView,
            @NonNull CheckBox checkFollowed, @NonNull RadioButton gps10Km,
            @NonNull RadioButton gps1Meter, @NonNull RadioButton gpsBest,
            @NonNull RadioButton min1, @NonNull RadioButton min2,
            @NonNull RadioButton min3, @NonNull RadioButton min4,
            @NonNull RadioButton min5, @NonNull RadioGroup radioGroupGpsMode,
            @NonNull RadioGroup radioGroupInterval, @NonNull RadioButton sec30,
            @NonNull TextView textGps, @NonNull TextView textGpsMessage,
            @NonNull TextView textInterval, @NonNull TextView textIntervalMessage) {
        this.rootView = rootView;
        this.checkFollowed = checkFollowed;
        this.gps10Km = gps10Km;
        this.gps1Meter = gps1Meter;
        this.gpsBest = gpsBest;
        this.min1 = min1;
        this.min2 = min2;
        this.min3 = min3;
        this.min4 = min4;
        this.min5 = min5;
        this.radioGroupGpsMode = radioGroupGpsMode;
        this.radioGroupInterval = radioGroupInterval;
        this.sec30 = sec30;
        this.textGps = textGps;
        this.textGpsMessage = textGpsMessage;
        this.textInterval = textInterval;
        this.textIntervalMessage = textIntervalMessage;
    }

    /**
     * Narrows the ViewBinding return type from View to RelativeLayout, so callers can use
     * layout-specific methods without a cast; it returns the same object bind received.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root gets no layout params from a
     * container.
     */
    @NonNull
    public static ActivitySettingmapBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is always passed as false, so a non-null parent only supplies layout params.
     * Attaching happens separately through addView when attachToParent is true, which needs a
     * non-null parent because addView is called on it directly. Either way the new root goes
     * through bind, so a layout lacking any required id fails here.
     */
    @NonNull
    public static ActivitySettingmapBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_settingmap, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up the required views in a fixed order, keeping the id of the current lookup in id.
     * For example, if checkFollowed is found but gps10Km is not, id still holds the gps10Km id
     * when the block is left. The exception then names that view, and the later lookups are never
     * tried. Only the first missing view is reported, even if several are absent.
     */
    @NonNull
    public static ActivitySettingmapBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below, which reports its resource name.
        int id;
        // The labeled block lets each failed lookup jump past the return straight to the error
        // code with break, instead of nesting sixteen ifs.
        missingId: {
            id = R.id.checkFollowed;
            CheckBox checkFollowed = ViewBindings.findChildViewById(rootView, id);
            if (checkFollowed == null) {
                break missingId;
            }

            id = R.id.gps10Km;
            RadioButton gps10Km = ViewBindings.findChildViewById(rootView, id);
            if (gps10Km == null) {
                break missingId;
            }

            id = R.id.gps1Meter;
            RadioButton gps1Meter = ViewBindings.findChildViewById(rootView, id);
            if (gps1Meter == null) {
                break missingId;
            }

            id = R.id.gpsBest;
            RadioButton gpsBest = ViewBindings.findChildViewById(rootView, id);
            if (gpsBest == null) {
                break missingId;
            }

            id = R.id.min1;
            RadioButton min1 = ViewBindings.findChildViewById(rootView, id);
            if (min1 == null) {
                break missingId;
            }

            id = R.id.min2;
            RadioButton min2 = ViewBindings.findChildViewById(rootView, id);
            if (min2 == null) {
                break missingId;
            }

            id = R.id.min3;
            RadioButton min3 = ViewBindings.findChildViewById(rootView, id);
            if (min3 == null) {
                break missingId;
            }

            id = R.id.min4;
            RadioButton min4 = ViewBindings.findChildViewById(rootView, id);
            if (min4 == null) {
                break missingId;
            }

            id = R.id.min5;
            RadioButton min5 = ViewBindings.findChildViewById(rootView, id);
            if (min5 == null) {
                break missingId;
            }

            id = R.id.radioGroupGpsMode;
            RadioGroup radioGroupGpsMode = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupGpsMode == null) {
                break missingId;
            }

            id = R.id.radioGroupInterval;
            RadioGroup radioGroupInterval = ViewBindings.findChildViewById(rootView, id);
            if (radioGroupInterval == null) {
                break missingId;
            }

            id = R.id.sec30;
            RadioButton sec30 = ViewBindings.findChildViewById(rootView, id);
            if (sec30 == null) {
                break missingId;
            }

            id = R.id.textGps;
            TextView textGps = ViewBindings.findChildViewById(rootView, id);
            if (textGps == null) {
                break missingId;
            }

            id = R.id.textGpsMessage;
            TextView textGpsMessage = ViewBindings.findChildViewById(rootView, id);
            if (textGpsMessage == null) {
                break missingId;
            }

            id = R.id.textInterval;
            TextView textInterval = ViewBindings.findChildViewById(rootView, id);
            if (textInterval == null) {
                break missingId;
            }

            id = R.id.textIntervalMessage;
            TextView textIntervalMessage = ViewBindings.findChildViewById(rootView, id);
            if (textIntervalMessage == null) {
                break missingId;
            }

            // Reached only when all sixteen lookups succeeded. The cast throws ClassCastException
            // if the root passed in is not a RelativeLayout, which bind does not check beforehand.
            return new ActivitySettingmapBinding((RelativeLayout) rootView, checkFollowed, gps10Km,
                    gps1Meter, gpsBest, min1, min2, min3, min4, min5, radioGroupGpsMode,
                    radioGroupInterval, sec30, textGps, textGpsMessage, textInterval,
                    textIntervalMessage);
        }
        // getResourceName turns the numeric id into its full package:type/entry name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
