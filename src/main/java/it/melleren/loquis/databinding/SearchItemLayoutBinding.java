/*
 * Binds the search_item_layout layout, which exposes no child views, only its FrameLayout root
 * through getRoot. inflate creates the tree and passes it to bind, which wraps the root without
 * any lookups.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import it.melleren.loquis.R;

public final class SearchItemLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private SearchItemLayoutBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchItemLayoutBinding bind(@NonNull View rootView) {
    // This is the only check bind makes: a null root throws with the message "rootView". No child
    // lookup can fail.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout throws a ClassCastException here.
    return new SearchItemLayoutBinding((FrameLayout) rootView);
  }
}
