/*
 * Binds the fragment_popup_playlists layout, rooted in a LinearLayout, to typed fields for a card,
 * a close control, a new-playlist button and a RecyclerView. inflate creates the tree and passes
 * its root to bind. bind looks up each required id in order and throws NullPointerException naming
 * the first absent one, so the private constructor only receives non-null views. The root itself
 * is exposed both through getRoot and as mainContent.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class FragmentPopupPlaylistsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView closeButton;

  /**
   * Same object as rootView; bind takes it from the root cast rather than from an id lookup.
   */
  @NonNull
  public final LinearLayout mainContent;

  @NonNull
  public final AppCompatButton newPlaylistButton;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentPopupPlaylistsBinding(@NonNull LinearLayout rootView,
      @NonNull CardView cardView, @NonNull ImageView closeButton,
      @NonNull LinearLayout mainContent, @NonNull AppCompatButton newPlaylistButton,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.closeButton = closeButton;
    this.mainContent = mainContent;
    this.newPlaylistButton = newPlaylistButton;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPopupPlaylistsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPopupPlaylistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so that the layout root is returned; a true attachToParent
    // then adds it to parent, which must be non-null in that case.
    View root = inflater.inflate(R.layout.fragment_popup_playlists, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPopupPlaylistsBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup so that, after a break, it identifies the view that was
    // not found; the lookups after it are skipped.
    missingId: {
      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.closeButton;
      // Declared as ImageView, so any ImageView subclass with this id binds, while a view of
      // another class throws ClassCastException here.
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // The root needs no lookup; a root that is not a LinearLayout makes this cast throw
      // ClassCastException before the later ids are checked.
      LinearLayout mainContent = (LinearLayout) rootView;

      id = R.id.newPlaylistButton;
      AppCompatButton newPlaylistButton = ViewBindings.findChildViewById(rootView, id);
      if (newPlaylistButton == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentPopupPlaylistsBinding((LinearLayout) rootView, cardView, closeButton,
          mainContent, newPlaylistButton, recyclerView);
    }
    // Builds the message from the resource name of the failing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
