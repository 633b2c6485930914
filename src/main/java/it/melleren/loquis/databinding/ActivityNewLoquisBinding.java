/*
 * Binds the activity_new_loquis layout, whose RelativeLayout root holds a tab strip, a ViewPager2,
 * and a progress overlay with a bar and message text. bind resolves those five descendants by id
 * in order and throws, naming the first one missing; inflate just creates the tree and calls bind.
 * No field holds the root itself, so getRoot() is the only handle on the top view.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.R;

public final class ActivityNewLoquisBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView textLoaderMessage;

  @NonNull
  public final ViewPager2 viewpager;

  private ActivityNewLoquisBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout layoutProgress, @NonNull ProgressBar progressBar,
      @NonNull TabLayout tabs, @NonNull TextView textLoaderMessage, @NonNull ViewPager2 viewpager) {
    this.rootView = rootView;
    this.layoutProgress = layoutProgress;
    this.progressBar = progressBar;
    this.tabs = tabs;
    this.textLoaderMessage = textLoaderMessage;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching.
   */
  @NonNull
  public static ActivityNewLoquisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewLoquisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout root rather than parent,
    // which is what bind expects.
    View root = inflater.inflate(R.layout.activity_new_loquis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if textLoaderMessage is absent, layoutProgress, progress_bar and tabs are found, id
   * is set to R.id.textLoaderMessage, the block breaks, and viewpager is never searched for.
   */
  @NonNull
  public static ActivityNewLoquisBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be reported by its resource name.
    int id;
    missingId: {
      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.textLoaderMessage;
      TextView textLoaderMessage = ViewBindings.findChildViewById(rootView, id);
      if (textLoaderMessage == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager2 viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      return new ActivityNewLoquisBinding((RelativeLayout) rootView, layoutProgress, progressBar,
          tabs, textLoaderMessage, viewpager);
    }
    // The message appends the resource name, so a missing view shows up as its declared id rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
