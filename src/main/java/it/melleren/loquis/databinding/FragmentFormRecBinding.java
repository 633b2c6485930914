/*
 * Inflates or wraps the recording form layout and keeps final references to ten views: record,
 * pause, stop and play controls, a wave image, a seek bar, three text views and a next button.
 * inflate builds the tree from R.layout.fragment_form_rec and forwards it to bind. bind resolves
 * the ten ids one after another and throws on the first that is absent, so the instance either has
 * every reference or is never created. Callers read and wire these views through the public fields
 * and take the view to display from getRoot.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentFormRecBinding implements ViewBinding {
  /**
   * The same object passed to bind; all ten public fields are its descendants.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton buttonPause;

  /**
   * Typed AppCompatButton, unlike the ImageButton pause, record and stop fields, so the layout
   * must use a matching class under this id.
   */
  @NonNull
  public final AppCompatButton buttonPlay;

  @NonNull
  public final ImageButton buttonRecord;

  @NonNull
  public final ImageButton buttonStop;

  @NonNull
  public final ImageView imageWave;

  @NonNull
  public final AppCompatButton nextForm;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTimer;

  @NonNull
  public final TextView textTimerDuration;

  private FragmentFormRecBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton buttonPause, @NonNull AppCompatButton buttonPlay,
      @NonNull ImageButton buttonRecord, @NonNull ImageButton buttonStop,
      @NonNull ImageView imageWave, @NonNull AppCompatButton nextForm, @NonNull SeekBar seekBar,
      @NonNull TextView textStatus, @NonNull TextView textTimer,
      @NonNull TextView textTimerDuration) {
    this.rootView = rootView;
    this.buttonPause = buttonPause;
    this.buttonPlay = buttonPlay;
    this.buttonRecord = buttonRecord;
    this.buttonStop = buttonStop;
    this.imageWave = imageWave;
    this.nextForm = nextForm;
    this.seekBar = seekBar;
    this.textStatus = textStatus;
    this.textTimer = textTimer;
    this.textTimerDuration = textTimerDuration;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormRecBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached form of inflate: the root has no parent and no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormRecBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. addView below attaches only when asked, and that path
    // throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.fragment_form_rec, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormRecBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Ten lookups, in the order written. A layout missing both buttonStop and textTimer reports
    // buttonStop only, and textTimer is not checked until that is present.
    missingId: {
      id = R.id.buttonPause;
      ImageButton buttonPause = ViewBindings.findChildViewById(rootView, id);
      if (buttonPause == null) {
        break missingId;
      }

      id = R.id.buttonPlay;
      AppCompatButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.nextForm;
      AppCompatButton nextForm = ViewBindings.findChildViewById(rootView, id);
      if (nextForm == null) {
        break missingId;
      }

      id = R.id.seekBar;
      // A view under this id must be a SeekBar or a subclass, otherwise the assignment throws
      // ClassCastException.
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.textTimer;
      TextView textTimer = ViewBindings.findChildViewById(rootView, id);
      if (textTimer == null) {
        break missingId;
      }

      id = R.id.textTimerDuration;
      // Last of the ten. textTimer and textTimerDuration are separate ids and separate lookups, so
      // neither stands in for the other.
      TextView textTimerDuration = ViewBindings.findChildViewById(rootView, id);
      if (textTimerDuration == null) {
        break missingId;
      }

      // Reached only with all ten references non-null. The root cast fails with ClassCastException
      // if bind got a non-RelativeLayout view.
      return new FragmentFormRecBinding((RelativeLayout) rootView, buttonPause, buttonPlay,
          buttonRecord, buttonStop, imageWave, nextForm, seekBar, textStatus, textTimer,
          textTimerDuration);
    }
    // id is whatever the failing lookup assigned last, so the message names that view and not a
    // later one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
