/*
 * Binds the web app layout, whose root is a ConstraintLayout, to typed fields. inflate creates the
 * tree from the layout resource, and bind finds the WebView beneath that root. The root is exposed
 * twice, through getRoot and through main, because bind passes the same cast view for both.
 */
package com.weldevex.weldevexApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldevex.weldevexApp.R;

public final class ActivityWebAppBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The same object as rootView, kept as a separate public field under the layout's main ID.
     */
    @NonNull
    public final ConstraintLayout main;

    /** Application Web */
    @NonNull
    public final WebView webAppView;

    private ActivityWebAppBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout main,
            @NonNull WebView webAppView) {
        this.rootView = rootView;
        this.main = main;
        this.webAppView = webAppView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWebAppBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWebAppBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating unattached makes the returned view the layout's own root. Adding it to parent
        // afterwards gives the same result as attaching, while bind always receives the same kind
        // of input.
        View root = inflater.inflate(R.layout.activity_web_app, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWebAppBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            ConstraintLayout main = (ConstraintLayout) rootView;

            id = R.id.webAppView;
            // The search runs under rootView. A null result leaves id set to the webAppView ID,
            // which the error message then uses.
            WebView webAppView = ViewBindings.findChildViewById(rootView, id);
            if (webAppView == null) {
                break missingId;
            }

            return new ActivityWebAppBinding((ConstraintLayout) rootView, main, webAppView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here instead of storing null means every returned binding holds a non-null
        // WebView.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
