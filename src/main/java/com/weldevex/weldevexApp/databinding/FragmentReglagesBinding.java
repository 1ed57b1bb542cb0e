/*
 * Wraps the settings fragment layout in a binding that holds only its FrameLayout root. bind looks
 * up no child views, so it cannot fail on a missing ID, only on a null root or a root of another
 * type.
 */
package com.weldevex.weldevexApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.weldevex.weldevexApp.R;

public final class FragmentReglagesBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private FragmentReglagesBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentReglagesBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentReglagesBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false makes the returned view the layout's root. Parent is only used for layout
        // parameters here, and it must be non-null when attaching.
        View root = inflater.inflate(R.layout.fragment_reglages, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentReglagesBinding bind(@NonNull View rootView) {
        // The check is made even though the parameter is marked @NonNull, because the annotation
        // does not stop a null at run time.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The cast throws ClassCastException if the root is not a FrameLayout.
        return new FragmentReglagesBinding((FrameLayout) rootView);
    }
}
