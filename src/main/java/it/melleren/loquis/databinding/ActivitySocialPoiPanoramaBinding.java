/*
 * Binds the activity_social_poi_panorama layout to four typed children under a RelativeLayout
 * root. The children are a ConstraintLayout, a nested RelativeLayout, a button and a Street View
 * panorama view from Google Play services maps. The inflate overloads build the tree and pass its
 * root to bind. bind requires all four children and throws a NullPointerException naming the first
 * one it cannot find.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.StreetViewPanoramaView;

import it.melleren.loquis.R;

public final class ActivitySocialPoiPanoramaBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ConstraintLayout layout;
    /**
     * A separate RelativeLayout found below the root, not the root itself. The lookup searches the
     * root's descendants, so the root's own id cannot satisfy it.
     */
    @NonNull
    public final RelativeLayout layoutProgress;
    @NonNull
    public final AppCompatButton next;
    /**
     * Binding only locates this view. The lifecycle calls that StreetViewPanoramaView needs
     * forwarded from its host, such as onCreate and onResume, are left to the code that uses this
     * binding.
     */
    @NonNull
    public final StreetViewPanoramaView streetviewpanorama;

    private ActivitySocialPoiPanoramaBinding(@NonNull RelativeLayout rootView,
            @NonNull ConstraintLayout layout, @NonNull RelativeLayout layoutProgress,
            @NonNull AppCompatButton next,
            @NonNull StreetViewPanoramaView streetviewpanorama) {
        this.rootView = rootView;
        this.layout = layout;
        this.layoutProgress = layoutProgress;
        this.next = next;
        this.streetviewpanorama = streetviewpanorama;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySocialPoiPanoramaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySocialPoiPanoramaBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_social_poi_panorama, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The lookup order is layout, layoutProgress, next, then streetviewpanorama. If both
     * layoutProgress and next are absent, only layoutProgress is named.
     */
    @NonNull
    public static ActivitySocialPoiPanoramaBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below, which reports its resource name.
        int id;
        missingId: {
            id = R.id.layout;
            ConstraintLayout layout = ViewBindings.findChildViewById(rootView, id);
            if (layout == null) {
                break missingId;
            }

            id = R.id.layoutProgress;
            RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
            if (layoutProgress == null) {
                break missingId;
            }

            id = R.id.next;
            AppCompatButton next = ViewBindings.findChildViewById(rootView, id);
            if (next == null) {
                break missingId;
            }

            id = R.id.streetviewpanorama;
            StreetViewPanoramaView streetviewpanorama = ViewBindings.findChildViewById(rootView,
                    id);
            if (streetviewpanorama == null) {
                break missingId;
            }

            // The cast requires the root given to bind to be a RelativeLayout, otherwise
            // ClassCastException is thrown here.
            return new ActivitySocialPoiPanoramaBinding((RelativeLayout) rootView, layout,
                    layoutProgress, next, streetviewpanorama);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
