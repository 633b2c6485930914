/*
 * Inflates or wraps the channel step of the form layout and keeps final references to its channel
 * text field, draft and publish buttons, a channel list, and the two RelativeLayouts and text
 * around that list. inflate builds the tree from R.layout.fragment_form_loquis_channel and passes
 * it to bind. bind resolves seven views by id, stops at the first missing one, and otherwise casts
 * the root and builds the instance. Snake-case ids such as layout_mychannels and rl_rowmychannels
 * map onto camel-case fields such as layoutMychannels and rlRowmychannels.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentFormLoquisChannelBinding implements ViewBinding {
  /**
   * The view handed to bind, narrowed to RelativeLayout; it is distinct from the two nested
   * RelativeLayout fields below.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText channelEditText;

  @NonNull
  public final AppCompatButton draftForm;

  /**
   * Bound from R.id.layout_mychannels; a RelativeLayout nested under the root, not the root
   * itself.
   */
  @NonNull
  public final RelativeLayout layoutMychannels;

  @NonNull
  public final AppCompatButton publishForm;

  @NonNull
  public final RecyclerView recycleViewMychannels;

  /**
   * Bound from R.id.rl_rowmychannels; a second nested RelativeLayout, found by its own id and
   * independent of layoutMychannels.
   */
  @NonNull
  public final RelativeLayout rlRowmychannels;

  @NonNull
  public final TextView textMyChannels;

  private FragmentFormLoquisChannelBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText channelEditText, @NonNull AppCompatButton draftForm,
      @NonNull RelativeLayout layoutMychannels, @NonNull AppCompatButton publishForm,
      @NonNull RecyclerView recycleViewMychannels, @NonNull RelativeLayout rlRowmychannels,
      @NonNull TextView textMyChannels) {
    this.rootView = rootView;
    this.channelEditText = channelEditText;
    this.draftForm = draftForm;
    this.layoutMychannels = layoutMychannels;
    this.publishForm = publishForm;
    this.recycleViewMychannels = recycleViewMychannels;
    this.rlRowmychannels = rlRowmychannels;
    this.textMyChannels = textMyChannels;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormLoquisChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut that leaves the inflated root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormLoquisChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only uses parent for layout params here. Attachment depends solely on
    // attachToParent, and a true flag with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_form_loquis_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormLoquisChannelBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Seven lookups in the order written. When several views are missing, the error names only the
    // earliest, for example draftForm ahead of textMyChannels.
    missingId: {
      id = R.id.channelEditText;
      EditText channelEditText = ViewBindings.findChildViewById(rootView, id);
      if (channelEditText == null) {
        break missingId;
      }

      id = R.id.draftForm;
      AppCompatButton draftForm = ViewBindings.findChildViewById(rootView, id);
      if (draftForm == null) {
        break missingId;
      }

      id = R.id.layout_mychannels;
      // The lookup searches only descendants of rootView. With both layout ids present it returns
      // the view carrying layout_mychannels, whatever its position.
      RelativeLayout layoutMychannels = ViewBindings.findChildViewById(rootView, id);
      if (layoutMychannels == null) {
        break missingId;
      }

      id = R.id.publishForm;
      AppCompatButton publishForm = ViewBindings.findChildViewById(rootView, id);
      if (publishForm == null) {
        break missingId;
      }

      id = R.id.recycle_view_mychannels;
      // The field name follows the id recycle_view_mychannels as written, and the view must be a
      // RecyclerView or the assignment throws ClassCastException.
      RecyclerView recycleViewMychannels = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewMychannels == null) {
        break missingId;
      }

      id = R.id.rl_rowmychannels;
      RelativeLayout rlRowmychannels = ViewBindings.findChildViewById(rootView, id);
      if (rlRowmychannels == null) {
        break missingId;
      }

      id = R.id.textMyChannels;
      TextView textMyChannels = ViewBindings.findChildViewById(rootView, id);
      if (textMyChannels == null) {
        break missingId;
      }

      // All seven references are non-null here. The root cast throws ClassCastException if bind
      // got something other than a RelativeLayout.
      return new FragmentFormLoquisChannelBinding((RelativeLayout) rootView, channelEditText,
          draftForm, layoutMychannels, publishForm, recycleViewMychannels, rlRowmychannels,
          textMyChannels);
    }
    // getResourceName gives the full "package:type/entry" form, for example
    // "it.melleren.loquis:id/draftForm".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
