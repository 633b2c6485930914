package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

/**
 * A view binding type which allows you to reference the inflated contents of the
 * <pre>R.layout.where_row</pre> XML file.
 * <p>
 * To get an instance of this class, call {@link WhereRowBinding#inflate(LayoutInflater)}, or
 * {@link WhereRowBinding#inflate(LayoutInflater, ViewGroup, boolean)}, or
 * {@link WhereRowBinding#bind(View)}.
 * <p>
 * While this class implements {@link ViewBinding}, the {@link ViewBinding#getRoot()} method
 * returns the root element of the corresponding layout file (which may be any
 * {@link android.view.ViewGroup} subclass, rather than a {@link RelativeLayout}.
 */
public final class WhereRowBinding implements ViewBinding {
  /**
   * Binding for where_row: a root RelativeLayout holding a divider and a name text view.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Plain View type, so whatever widget carries this id is accepted.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView name;

  private WhereRowBinding(@NonNull RelativeLayout rootView, @NonNull View divider,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.divider = divider;
    this.name = name;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WhereRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WhereRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. With attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.where_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * divider is checked before name, so with both absent only divider is reported.
   */
  @NonNull
  public static WhereRowBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a RelativeLayout.
      return new WhereRowBinding((RelativeLayout) rootView, divider, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
