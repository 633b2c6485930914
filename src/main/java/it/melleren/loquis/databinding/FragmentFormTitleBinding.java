/*
 * Inflates or wraps the title form layout and keeps final references to its title text field, a
 * TextControlView and a next button. inflate builds the tree from R.layout.fragment_form_title and
 * always hands it to bind. bind resolves the three ids in order, throws on the first missing, and
 * otherwise casts the root and constructs the instance. Nothing here changes after construction,
 * so all three fields stay tied to the tree that getRoot returns.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;
import it.melleren.loquis.components.TextControlView;

public final class FragmentFormTitleBinding implements ViewBinding {
  /**
   * The view given to bind, narrowed to RelativeLayout; the three public fields are looked up
   * beneath it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton nextForm;

  /**
   * Declared as the custom TextControlView class, so the layout must place that class or a
   * subclass under this id.
   */
  @NonNull
  public final TextControlView textControlView;

  @NonNull
  public final EditText titleEditText;

  private FragmentFormTitleBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton nextForm, @NonNull TextControlView textControlView,
      @NonNull EditText titleEditText) {
    this.rootView = rootView;
    this.nextForm = nextForm;
    this.textControlView = textControlView;
    this.titleEditText = titleEditText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, leaving the root free for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFormTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflater from attaching, and parent only supplies layout params.
    // The explicit addView does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_form_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormTitleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the error.
    int id;
    // Order is nextForm, textControlView, titleEditText. With textControlView and titleEditText
    // both absent, only textControlView is named in the error.
    missingId: {
      id = R.id.nextForm;
      AppCompatButton nextForm = ViewBindings.findChildViewById(rootView, id);
      if (nextForm == null) {
        break missingId;
      }

      id = R.id.textControlView;
      TextControlView textControlView = ViewBindings.findChildViewById(rootView, id);
      if (textControlView == null) {
        break missingId;
      }

      id = R.id.titleEditText;
      EditText titleEditText = ViewBindings.findChildViewById(rootView, id);
      if (titleEditText == null) {
        break missingId;
      }

      // All three lookups succeeded by this point. The unchecked root cast throws
      // ClassCastException if bind was given a view of another type.
      return new FragmentFormTitleBinding((RelativeLayout) rootView, nextForm, textControlView,
          titleEditText);
    }
    // The resource name comes from the id of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
