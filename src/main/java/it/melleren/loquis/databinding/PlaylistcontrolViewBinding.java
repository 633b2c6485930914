/*
 * Binds the playlistcontrol_view layout, whose root is a LinearLayout, to its eight required
 * children: four image buttons, a wave image, a seek bar and two text views. inflate creates the
 * tree and calls bind. bind checks each ID in turn and constructs the binding only when every
 * child exists; otherwise it throws and names the first missing ID. The fields are final and are
 * set once.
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

public final class PlaylistcontrolViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonForward;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final ImageButton buttonRewind;

  @NonNull
  public final ImageButton buttonShuffle;

  @NonNull
  public final ImageView imageWave;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView textCount;

  @NonNull
  public final TextView textTitle;

  /**
   * Private so that instances come only from bind, which guarantees every argument is non-null.
   */
  private PlaylistcontrolViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonForward, @NonNull ImageButton buttonPlay,
      @NonNull ImageButton buttonRewind, @NonNull ImageButton buttonShuffle,
      @NonNull ImageView imageWave, @NonNull SeekBar seekBar, @NonNull TextView textCount,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonForward = buttonForward;
    this.buttonPlay = buttonPlay;
    this.buttonRewind = buttonRewind;
    this.buttonShuffle = buttonShuffle;
    this.imageWave = imageWave;
    this.seekBar = seekBar;
    this.textCount = textCount;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistcontrolViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached tree with no parent layout parameters; the caller must add getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistcontrolViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater size the root for that container. Attaching stays false, so
    // the returned view is the LinearLayout root that bind expects.
    View root = inflater.inflate(R.layout.playlistcontrol_view, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistcontrolViewBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its ID.
    int id;
    // The checks run in declaration order, from buttonForward to textTitle. If buttonShuffle and
    // seekBar are both missing, id is R.id.buttonShuffle when the block is left, and seekBar is
    // never checked.
    missingId: {
      id = R.id.buttonForward;
      ImageButton buttonForward = ViewBindings.findChildViewById(rootView, id);
      if (buttonForward == null) {
        break missingId;
      }

      id = R.id.buttonPlay;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.buttonRewind;
      ImageButton buttonRewind = ViewBindings.findChildViewById(rootView, id);
      if (buttonRewind == null) {
        break missingId;
      }

      id = R.id.buttonShuffle;
      ImageButton buttonShuffle = ViewBindings.findChildViewById(rootView, id);
      if (buttonShuffle == null) {
        break missingId;
      }

      id = R.id.imageWave;
      ImageView imageWave = ViewBindings.findChildViewById(rootView, id);
      if (imageWave == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.textCount;
      TextView textCount = ViewBindings.findChildViewById(rootView, id);
      if (textCount == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // bind requires the root to be a LinearLayout; a different root type throws a
      // ClassCastException here after all lookups pass.
      return new PlaylistcontrolViewBinding((LinearLayout) rootView, buttonForward, buttonPlay,
          buttonRewind, buttonShuffle, imageWave, seekBar, textCount, textTitle);
    }
    // For example, a missing seek bar is reported as "it.melleren.loquis:id/seekBar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
