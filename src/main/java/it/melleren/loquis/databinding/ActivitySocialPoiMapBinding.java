/*
 * Binds the activity_social_poi_map layout to six typed children under a RelativeLayout root: a
 * card, a button, a search view, a tab layout, an image and a text view. Both inflate overloads
 * end in bind, which resolves each child by id in a fixed order. bind either returns a fully
 * filled binding or throws a NullPointerException for the first id it cannot find. The binding
 * holds only references to those views and adds no behaviour of its own.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import it.melleren.loquis.R;

public final class ActivitySocialPoiMapBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final CardView cardSearch;
    @NonNull
    public final AppCompatButton next;
    @NonNull
    public final SearchView search;
    @NonNull
    public final TabLayout tabs;
    @NonNull
    public final ImageView targetImage;
    @NonNull
    public final TextView title;

    private ActivitySocialPoiMapBinding(@NonNull RelativeLayout rootView,
            @NonNull CardView cardSearch, @NonNull AppCompatButton next,
            @NonNull SearchView search, @NonNull TabLayout tabs, @NonNull ImageView targetImage,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.cardSearch = cardSearch;
        this.next = next;
        this.search = search;
        this.tabs = tabs;
        this.targetImage = targetImage;
        this.title = title;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySocialPoiMapBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true the parent must be non-null, since addView is called on it;
     * inflation itself always leaves the view detached.
     */
    @NonNull
    public static ActivitySocialPoiMapBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_social_poi_map, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySocialPoiMapBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below, which reports its resource name.
        int id;
        missingId: {
            // The layout id is card_search while the field is cardSearch, so a rename in the
            // layout has to be matched by this id, not by the field name.
            id = R.id.card_search;
            CardView cardSearch = ViewBindings.findChildViewById(rootView, id);
            if (cardSearch == null) {
                break missingId;
            }

            id = R.id.next;
            AppCompatButton next = ViewBindings.findChildViewById(rootView, id);
            if (next == null) {
                break missingId;
            }

            id = R.id.search;
            // The result is cast to the declared type at this assignment, so a view of another
            // class under this id fails with ClassCastException here, before the null check runs.
            SearchView search = ViewBindings.findChildViewById(rootView, id);
            if (search == null) {
                break missingId;
            }

            id = R.id.tabs;
            TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.targetImage;
            ImageView targetImage = ViewBindings.findChildViewById(rootView, id);
            if (targetImage == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only after all six lookups succeed; the cast requires the root passed to
            // bind to be a RelativeLayout.
            return new ActivitySocialPoiMapBinding((RelativeLayout) rootView, cardSearch, next,
                    search, tabs, targetImage, title);
        }
        // The message carries the full resource name of the first missing id. For example, if
        // cardSearch and next are found but search is not, the message names search.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
