/*
 * Wraps the inflated fragment_poi layout so callers reach each of its views through typed final
 * fields instead of repeated id lookups. inflate builds the view tree from the layout resource and
 * hands its root to bind. bind looks up every required child by id in a fixed order and, only when
 * all are found, passes them to the private constructor, which stores them. A missing view stops
 * binding with a NullPointerException naming the first absent id, so a constructed instance never
 * holds a null field. The root must be a CoordinatorLayout, and it is also exposed as mainContent.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

/**
 * Instances come only from bind because the constructor is private, so every field refers to a
 * view found in the tree rooted at rootView; the fields are final and keep pointing at those same
 * views.
 */
public final class FragmentPoiBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; mainContent is filled with this same object, so
   * the two fields are always identical.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppCompatButton buttonAdd;

  @NonNull
  public final TextView buttonAuthor;

  @NonNull
  public final TextView buttonChannel;

  @NonNull
  public final ImageButton buttonDirection;

  @NonNull
  public final TextView buttonKm;

  @NonNull
  public final AppCompatButton buttonLike;

  @NonNull
  public final ImageView buttonLikeIcon;

  @NonNull
  public final TextView buttonLikes;

  @NonNull
  public final ImageButton buttonMore;

  @NonNull
  public final ImageButton buttonPlay;

  @NonNull
  public final TextView buttonReadMore;

  @NonNull
  public final AppCompatButton buttonReport;

  @NonNull
  public final AppCompatButton buttonShare;

  @NonNull
  public final AppCompatButton buttonWrite;

  @NonNull
  public final LinearLayout buttonbar;

  @NonNull
  public final CardView cardAuthor;

  @NonNull
  public final CardView cardPhoto;

  @NonNull
  public final TextView channelLabel;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView disclaimerView;

  @NonNull
  public final FragmentContainerView fragmentContainerView;

  @NonNull
  public final ImageView imageAuthor;

  @NonNull
  public final ImageView imageLoquis;

  @NonNull
  public final TextView labelDescription;

  @NonNull
  public final RelativeLayout layoutComments;

  @NonNull
  public final RelativeLayout layoutProgress;

  @NonNull
  public final RelativeLayout layoutTrend;

  @NonNull
  public final TextView link;

  /**
   * Not found by id lookup: bind fills it with rootView itself cast to CoordinatorLayout, so it
   * equals getRoot().
   */
  @NonNull
  public final CoordinatorLayout mainContent;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final RecyclerView recycleViewComments;

  @NonNull
  public final RecyclerView recycleViewTrend;

  @NonNull
  public final RelativeLayout rlRowcomments;

  @NonNull
  public final RelativeLayout rlRowtrend;

  @NonNull
  public final RelativeLayout row1;

  @NonNull
  public final RelativeLayout row2;

  @NonNull
  public final TextView seeallComments;

  @NonNull
  public final TextView seeallTrend;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView textComments;

  @NonNull
  public final TextView textTrend;

  /**
   * Called only from bind after every lookup succeeded. The argument list in bind must follow this
   * parameter order exactly, because many parameters share a type such as TextView, and a swap
   * would still compile while wiring the wrong view to a field.
   */
  private FragmentPoiBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppCompatButton buttonAdd, @NonNull TextView buttonAuthor,
      @NonNull TextView buttonChannel, @NonNull ImageButton buttonDirection,
      @NonNull TextView buttonKm, @NonNull AppCompatButton buttonLike,
      @NonNull ImageView buttonLikeIcon, @NonNull TextView buttonLikes,
      @NonNull ImageButton buttonMore, @NonNull ImageButton buttonPlay,
      @NonNull TextView buttonReadMore, @NonNull AppCompatButton buttonReport,
      @NonNull AppCompatButton buttonShare, @NonNull AppCompatButton buttonWrite,
      @NonNull LinearLayout buttonbar, @NonNull CardView cardAuthor, @NonNull CardView cardPhoto,
      @NonNull TextView channelLabel, @NonNull TextView description,
      @NonNull TextView disclaimerView, @NonNull FragmentContainerView fragmentContainerView,
      @NonNull ImageView imageAuthor, @NonNull ImageView imageLoquis,
      @NonNull TextView labelDescription, @NonNull RelativeLayout layoutComments,
      @NonNull RelativeLayout layoutProgress, @NonNull RelativeLayout layoutTrend,
      @NonNull TextView link, @NonNull CoordinatorLayout mainContent, @NonNull TextView name,
      @NonNull ImageView photo, @NonNull RecyclerView recycleViewComments,
      @NonNull RecyclerView recycleViewTrend, @NonNull RelativeLayout rlRowcomments,
      @NonNull RelativeLayout rlRowtrend, @NonNull RelativeLayout row1, @NonNull RelativeLayout row2,
      @NonNull TextView seeallComments, @NonNull TextView seeallTrend, @NonNull TextView status,
      @NonNull TextView textComments, @NonNull TextView textTrend) {
    this.rootView = rootView;
    this.buttonAdd = buttonAdd;
    this.buttonAuthor = buttonAuthor;
    this.buttonChannel = buttonChannel;
    this.buttonDirection = buttonDirection;
    this.buttonKm = buttonKm;
    this.buttonLike = buttonLike;
    this.buttonLikeIcon = buttonLikeIcon;
    this.buttonLikes = buttonLikes;
    this.buttonMore = buttonMore;
    this.buttonPlay = buttonPlay;
    this.buttonReadMore = buttonReadMore;
    this.buttonReport = buttonReport;
    this.buttonShare = buttonShare;
    this.buttonWrite = buttonWrite;
    this.buttonbar = buttonbar;
    this.cardAuthor = cardAuthor;
    this.cardPhoto = cardPhoto;
    this.channelLabel = channelLabel;
    this.description = description;
    this.disclaimerView = disclaimerView;
    this.fragmentContainerView = fragmentContainerView;
    this.imageAuthor = imageAuthor;
    this.imageLoquis = imageLoquis;
    this.labelDescription = labelDescription;
    this.layoutComments = layoutComments;
    this.layoutProgress = layoutProgress;
    this.layoutTrend = layoutTrend;
    this.link = link;
    this.mainContent = mainContent;
    this.name = name;
    this.photo = photo;
    this.recycleViewComments = recycleViewComments;
    this.recycleViewTrend = recycleViewTrend;
    this.rlRowcomments = rlRowcomments;
    this.rlRowtrend = rlRowtrend;
    this.row1 = row1;
    this.row2 = row2;
    this.seeallComments = seeallComments;
    this.seeallTrend = seeallTrend;
    this.status = status;
    this.textComments = textComments;
    this.textTrend = textTrend;
  }

  /**
   * Returns the root given to bind; no lookup happens at call time.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPoiBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and stays detached, so
    // the caller is responsible for adding getRoot() to a view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPoiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root rather than the
    // parent; a non-null parent still supplies the root's layout params. Attaching is done
    // separately below so that bind receives the layout root.
    View root = inflater.inflate(R.layout.fragment_poi, parent, false);
    // A true attachToParent requires a non-null parent, otherwise parent.addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a lookup fails the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose tree contains the fragment_poi views; rootView must be a
   * CoordinatorLayout, or the casts below throw ClassCastException.
   */
  @NonNull
  public static FragmentPoiBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed and can be reported below.
    int id;
    // Each lookup assigns id first and breaks out on null. The code after the block is reached
    // only through a break, because the success path returns from inside it.
    missingId: {
      id = R.id.buttonAdd;
      // findChildViewById is generic, so its result is cast to the declared type on assignment; a
      // view with this id but of another class throws ClassCastException instead of yielding null.
      AppCompatButton buttonAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdd == null) {
        break missingId;
      }

      id = R.id.buttonAuthor;
      TextView buttonAuthor = ViewBindings.findChildViewById(rootView, id);
      if (buttonAuthor == null) {
        break missingId;
      }

      id = R.id.buttonChannel;
      TextView buttonChannel = ViewBindings.findChildViewById(rootView, id);
      if (buttonChannel == null) {
        break missingId;
      }

      id = R.id.buttonDirection;
      ImageButton buttonDirection = ViewBindings.findChildViewById(rootView, id);
      if (buttonDirection == null) {
        break missingId;
      }

      // Example: if no buttonKm view exists, the four earlier lookups succeed, id is set to
      // R.id.buttonKm, the null check breaks out, and the message names buttonKm. Later ids are
      // never checked, so each failure reports only the first missing view.
      id = R.id.buttonKm;
      TextView buttonKm = ViewBindings.findChildViewById(rootView, id);
      if (buttonKm == null) {
        break missingId;
      }

      id = R.id.buttonLike;
      AppCompatButton buttonLike = ViewBindings.findChildViewById(rootView, id);
      if (buttonLike == null) {
        break missingId;
      }

      id = R.id.buttonLikeIcon;
      ImageView buttonLikeIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonLikeIcon == null) {
        break missingId;
      }

      id = R.id.buttonLikes;
      TextView buttonLikes = ViewBindings.findChildViewById(rootView, id);
      if (buttonLikes == null) {
        break missingId;
      }

      id = R.id.buttonMore;
      ImageButton buttonMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonMore == null) {
        break missingId;
      }

      id = R.id.buttonPlay;
      ImageButton buttonPlay = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlay == null) {
        break missingId;
      }

      id = R.id.buttonReadMore;
      TextView buttonReadMore = ViewBindings.findChildViewById(rootView, id);
      if (buttonReadMore == null) {
        break missingId;
      }

      id = R.id.buttonReport;
      AppCompatButton buttonReport = ViewBindings.findChildViewById(rootView, id);
      if (buttonReport == null) {
        break missingId;
      }

      id = R.id.buttonShare;
      AppCompatButton buttonShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonShare == null) {
        break missingId;
      }

      id = R.id.buttonWrite;
      AppCompatButton buttonWrite = ViewBindings.findChildViewById(rootView, id);
      if (buttonWrite == null) {
        break missingId;
      }

      id = R.id.buttonbar;
      LinearLayout buttonbar = ViewBindings.findChildViewById(rootView, id);
      if (buttonbar == null) {
        break missingId;
      }

      // Layout ids written with underscores, such as card_author, are stored in fields named in
      // camelCase, such as cardAuthor.
      id = R.id.card_author;
      CardView cardAuthor = ViewBindings.findChildViewById(rootView, id);
      if (cardAuthor == null) {
        break missingId;
      }

      id = R.id.cardPhoto;
      CardView cardPhoto = ViewBindings.findChildViewById(rootView, id);
      if (cardPhoto == null) {
        break missingId;
      }

      id = R.id.channelLabel;
      TextView channelLabel = ViewBindings.findChildViewById(rootView, id);
      if (channelLabel == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.disclaimerView;
      TextView disclaimerView = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerView == null) {
        break missingId;
      }

      id = R.id.fragment_container_view;
      FragmentContainerView fragmentContainerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerView == null) {
        break missingId;
      }

      id = R.id.imageAuthor;
      ImageView imageAuthor = ViewBindings.findChildViewById(rootView, id);
      if (imageAuthor == null) {
        break missingId;
      }

      id = R.id.imageLoquis;
      ImageView imageLoquis = ViewBindings.findChildViewById(rootView, id);
      if (imageLoquis == null) {
        break missingId;
      }

      id = R.id.labelDescription;
      TextView labelDescription = ViewBindings.findChildViewById(rootView, id);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.id.layout_comments;
      RelativeLayout layoutComments = ViewBindings.findChildViewById(rootView, id);
      if (layoutComments == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.layout_trend;
      RelativeLayout layoutTrend = ViewBindings.findChildViewById(rootView, id);
      if (layoutTrend == null) {
        break missingId;
      }

      id = R.id.link;
      TextView link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      // Needs no lookup or null check because it is the root itself. The cast throws
      // ClassCastException if the root is another type, and that happens before the remaining ids
      // are checked.
      CoordinatorLayout mainContent = (CoordinatorLayout) rootView;

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.recycle_view_comments;
      RecyclerView recycleViewComments = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewComments == null) {
        break missingId;
      }

      id = R.id.recycle_view_trend;
      RecyclerView recycleViewTrend = ViewBindings.findChildViewById(rootView, id);
      if (recycleViewTrend == null) {
        break missingId;
      }

      id = R.id.rl_rowcomments;
      RelativeLayout rlRowcomments = ViewBindings.findChildViewById(rootView, id);
      if (rlRowcomments == null) {
        break missingId;
      }

      id = R.id.rl_rowtrend;
      RelativeLayout rlRowtrend = ViewBindings.findChildViewById(rootView, id);
      if (rlRowtrend == null) {
        break missingId;
      }

      id = R.id.row1;
      RelativeLayout row1 = ViewBindings.findChildViewById(rootView, id);
      if (row1 == null) {
        break missingId;
      }

      id = R.id.row2;
      RelativeLayout row2 = ViewBindings.findChildViewById(rootView, id);
      if (row2 == null) {
        break missingId;
      }

      id = R.id.seeallComments;
      TextView seeallComments = ViewBindings.findChildViewById(rootView, id);
      if (seeallComments == null) {
        break missingId;
      }

      id = R.id.seeallTrend;
      TextView seeallTrend = ViewBindings.findChildViewById(rootView, id);
      if (seeallTrend == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.textComments;
      TextView textComments = ViewBindings.findChildViewById(rootView, id);
      if (textComments == null) {
        break missingId;
      }

      // Last required lookup; passing it means every view the constructor needs has been found.
      id = R.id.textTrend;
      TextView textTrend = ViewBindings.findChildViewById(rootView, id);
      if (textTrend == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null, so the constructor never receives
      // a null argument; rootView is cast again here for the root field.
      return new FragmentPoiBinding((CoordinatorLayout) rootView, buttonAdd, buttonAuthor,
          buttonChannel, buttonDirection, buttonKm, buttonLike, buttonLikeIcon, buttonLikes,
          buttonMore, buttonPlay, buttonReadMore, buttonReport, buttonShare, buttonWrite, buttonbar,
          cardAuthor, cardPhoto, channelLabel, description, disclaimerView, fragmentContainerView,
          imageAuthor, imageLoquis, labelDescription, layoutComments, layoutProgress, layoutTrend,
          link, mainContent, name, photo, recycleViewComments, recycleViewTrend, rlRowcomments,
          rlRowtrend, row1, row2, seeallComments, seeallTrend, status, textComments, textTrend);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message, which
    // is more readable than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
