/*
 * Binds the activity_settingmenu layout, whose root is a CoordinatorLayout, to two typed children,
 * frameLayout and release. The inflate overloads build the view tree and pass it to bind. bind
 * finds both children by id and throws a NullPointerException naming the first one that is absent.
 */
package it.melleren.loquis.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.melleren.loquis.R;

public final class ActivitySettingmenuBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final FrameLayout frameLayout;
    @NonNull
    public final TextView release;

    private ActivitySettingmenuBinding(@NonNull CoordinatorLayout rootView,
            @NonNull FrameLayout frameLayout, @NonNull TextView release) {
        this.rootView = rootView;
        this.frameLayout = frameLayout;
        this.release = release;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingmenuBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true requires a non-null parent, because addView is called on it. Inflation
     * itself never attaches, so the parent's layout params are applied without the view being
     * added twice.
     */
    @NonNull
    public static ActivitySettingmenuBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_settingmenu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * frameLayout is checked before release, so if both are missing the message names frameLayout
     * only.
     */
    @NonNull
    public static ActivitySettingmenuBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below, which reports its resource name.
        int id;
        missingId: {
            id = R.id.frameLayout;
            FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
            if (frameLayout == null) {
                break missingId;
            }

            id = R.id.release;
            TextView release = ViewBindings.findChildViewById(rootView, id);
            if (release == null) {
                break missingId;
            }

            // The cast fails with ClassCastException when bind is given a root that is not a
            // CoordinatorLayout.
            return new ActivitySettingmenuBinding((CoordinatorLayout) rootView, frameLayout,
                    release);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
