/*
 * Binds the audioplayer_view layout to seven typed children under a RelativeLayout root. The
 * children are two image buttons, a card, an image view, a linear layout, a progress bar and a
 * text view. Both inflate overloads pass the new tree to bind, which looks the children up by id
 * in a fixed order. bind either builds the binding with all seven or throws a NullPointerException
 * naming the first missing id. Fields are final, so the references never change after binding.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class AudioplayerViewBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageButton buttonNext;
    @NonNull
    public final ImageButton buttonPlay;
    @NonNull
    public final CardView card;
    @NonNull
    public final ImageView imageView;
    /**
     * A LinearLayout below the root, held separately from the RelativeLayout that getRoot returns.
     */
    @NonNull
    public final LinearLayout layoutPlayer;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView textView;

    private AudioplayerViewBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageButton buttonNext, @NonNull ImageButton buttonPlay,
            @NonNull CardView card, @NonNull ImageView imageView,
            @NonNull LinearLayout layoutPlayer, @NonNull ProgressBar progressBar,
            @NonNull TextView textView) {
        this.rootView = rootView;
        this.buttonNext = buttonNext;
        this.buttonPlay = buttonPlay;
        this.card = card;
        this.imageView = imageView;
        this.layoutPlayer = layoutPlayer;
        this.progressBar = progressBar;
        this.textView = textView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AudioplayerViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * inflate never attaches during inflation; when attachToParent is true, addView runs on
     * parent, which must then be non-null.
     */
    @NonNull
    public static AudioplayerViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.audioplayer_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Order of lookups is buttonNext, buttonPlay, card, image_view, layoutPlayer, progress_bar,
     * text_view. For example, a layout lacking both card and text_view is reported as missing
     * card.
     */
    @NonNull
    public static AudioplayerViewBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below, which reports its resource name.
        int id;
        missingId: {
            id = R.id.buttonNext;
            ImageButton buttonNext = ViewBindings.findChildViewById(rootView, id);
            if (buttonNext == null) {
                break missingId;
            }

            id = R.id.buttonPlay;
            ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
            if (buttonPlay == null) {
                break missingId;
            }

            id = R.id.card;
            CardView card = ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            // The ids mix camelCase, as in buttonNext and layoutPlayer, with snake_case, as in
            // image_view, progress_bar and text_view. The fields are all camelCase, so the layout
            // must match these ids, not the field names.
            id = R.id.image_view;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.layoutPlayer;
            LinearLayout layoutPlayer = ViewBindings.findChildViewById(rootView, id);
            if (layoutPlayer == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.text_view;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            // The cast requires the root passed to bind to be a RelativeLayout and throws
            // ClassCastException otherwise.
            return new AudioplayerViewBinding((RelativeLayout) rootView, buttonNext, buttonPlay,
                    card, imageView, layoutPlayer, progressBar, textView);
        }
        // id holds the lookup that failed, and getResourceName expands it to its full
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
