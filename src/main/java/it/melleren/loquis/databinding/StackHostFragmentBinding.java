package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import it.melleren.loquis.R;

/**
 * A view binding type which allows you to reference the inflated contents of the
 * <pre>R.layout.stack_host_fragment</pre> XML file.
 * <p>
 * To get an instance of this class, call {@link StackHostFragmentBinding#inflate(LayoutInflater)}, or
 * {@link StackHostFragmentBinding#inflate(LayoutInflater, ViewGroup, boolean)}, or
 * {@link StackHostFragmentBinding#bind(View)}.
 * <p>
 * While this class implements {@link ViewBinding}, the {@link ViewBinding#getRoot()} method
 * returns the root element of the corresponding layout file (which may be any
 * {@link android.view.ViewGroup} subclass, rather than a {@link FragmentContainerView}.
 */
public final class StackHostFragmentBinding implements ViewBinding {
  /**
   * The layout's root is itself the container, so rootView and containerStackHost hold the same
   * view.
   */
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView containerStackHost;

  private StackHostFragmentBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView containerStackHost) {
    this.rootView = rootView;
    this.containerStackHost = containerStackHost;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent.
   */
  @NonNull
  public static StackHostFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StackHostFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. Attaching happens below only when asked, and then parent must
    // be non-null.
    View root = inflater.inflate(R.layout.stack_host_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StackHostFragmentBinding bind(@NonNull View rootView) {
    // The annotation is not enforced at run time, so null is rejected here by name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not a FragmentContainerView.
    FragmentContainerView containerStackHost = (FragmentContainerView) rootView;

    return new StackHostFragmentBinding((FragmentContainerView) rootView, containerStackHost);
  }
}
