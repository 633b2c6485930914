/*
 * Binds the activity_language layout's save button, message text and recycler view to typed
 * fields, found by bind either on a tree made by inflate or on one supplied by the caller; bind
 * throws if any of the three is absent, so a constructed instance never has a null field.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class ActivityLanguageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton buttonSave;

  @NonNull
  public final TextView message;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Private, so instances come only from bind after all three views were found.
   */
  private ActivityLanguageBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton buttonSave, @NonNull TextView message,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.buttonSave = buttonSave;
    this.message = message;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the LayoutParams here; attaching, if requested, happens on the next line,
    // and it needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLanguageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonSave;
      AppCompatButton buttonSave = ViewBindings.findChildViewById(rootView, R.id.buttonSave);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, R.id.message);
      if (message == null) {
        break missingId;
      }

      // The resource id is recycler_view while the field is recyclerView; renaming the id in the
      // layout means changing this lookup too.
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recycler_view);
      if (recyclerView == null) {
        break missingId;
      }

      return new ActivityLanguageBinding((RelativeLayout) rootView, buttonSave, message,
          recyclerView);
    }
    // Converts the id of the first missing view into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
