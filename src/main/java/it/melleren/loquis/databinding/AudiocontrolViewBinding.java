/*
 * Binds the audiocontrol_view layout to six typed children under a LinearLayout root: three image
 * buttons, an image view, a seek bar and a text view. The inflate overload that takes a parent
 * builds the tree with that parent's layout params and adds it only when attachToParent is true.
 * bind then finds all six children by id and returns a complete binding, or throws a
 * NullPointerException naming the first one missing.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class AudiocontrolViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton buttonPlay;
    @NonNull
    public final ImageButton buttonRecord;
    @NonNull
    public final ImageButton buttonStop;
    @NonNull
    public final ImageView imageWave;
    @NonNull
    public final SeekBar seekBar;
    @NonNull
    public final TextView textTimer;

    private AudiocontrolViewBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton buttonPlay, @NonNull ImageButton buttonRecord,
            @NonNull ImageButton buttonStop, @NonNull ImageView imageWave,
            @NonNull SeekBar seekBar, @NonNull TextView textTimer) {
        this.rootView = rootView;
        this.buttonPlay = buttonPlay;
        this.buttonRecord = buttonRecord;
        this.buttonStop = buttonStop;
        this.imageWave = imageWave;
        this.seekBar = seekBar;
        this.textTimer = textTimer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AudiocontrolViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing attachToParent true with a null parent fails at addView, so callers attaching the
     * view must supply the container.
     */
    @NonNull
    public static AudiocontrolViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.audiocontrol_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run buttonPlay, buttonRecord, buttonStop, imageWave, seekBar, then textTimer. If
     * only imageWave and textTimer are missing, id holds the imageWave id when the block is left,
     * so only that view appears in the message.
     */
    @NonNull
    public static AudiocontrolViewBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below, which reports its resource name.
        int id;
        missingId: {
            id = R.id.buttonPlay;
            ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlay == null) {
                break missingId;
            }

            id = R.id.buttonRecord;
            ImageButton buttonRecord = ViewBindings.findChildViewById(rootView, id);
            if (buttonRecord == null) {
                break missingId;
            }

            id = R.id.buttonStop;
            ImageButton buttonStop = ViewBindings.findChildViewById(rootView, id);
            if (buttonStop == null) {
                break missingId;
            }

            id = R.id.imageWave;
            ImageView imageWave = ViewBindings.findChildViewById(rootView, id);
            if (imageWave == null) {
                break missingId;
            }

            id = R.id.seekBar;
            // The result is cast to SeekBar at this assignment, so a different view class under
            // this id fails with ClassCastException before the null check.
            SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
            if (seekBar == null) {
                break missingId;
            }

            id = R.id.textTimer;
            TextView textTimer = ViewBindings.findChildViewById(rootView, id);
            if (textTimer == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded; the cast requires the root handed to bind
            // to be a LinearLayout.
            return new AudiocontrolViewBinding((LinearLayout) rootView, buttonPlay, buttonRecord,
                    buttonStop, imageWave, seekBar, textTimer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
