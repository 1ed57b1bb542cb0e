/*
 * Binds the customer display layout to typed fields. inflate builds the view tree from the layout
 * resource, and bind looks up the one required TextView under the root and wraps both. The root
 * must be a LinearLayout because bind casts it, and a missing text view ends in an exception that
 * names the resource.
 */
package com.weldevex.weldevexApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldevex.weldevexApp.R;

public final class ActivityCustomerDisplayBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView textViewCustomerDisplay;

    private ActivityCustomerDisplayBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView textViewCustomerDisplay) {
        this.rootView = rootView;
        this.textViewCustomerDisplay = textViewCustomerDisplay;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCustomerDisplayBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCustomerDisplayBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false keeps the returned view as the layout's own root
        // rather than the parent, so bind always receives that root; attaching is done by hand
        // just after.
        View root = inflater.inflate(R.layout.activity_customer_display, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null here or this call throws.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCustomerDisplayBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out of this labeled block with id still holding the ID that was
        // not found, and the code after the block turns that ID into the error message.
        missingId: {
            id = R.id.textViewCustomerDisplay;
            TextView textViewCustomerDisplay = ViewBindings.findChildViewById(rootView, id);
            if (textViewCustomerDisplay == null) {
                break missingId;
            }

            return new ActivityCustomerDisplayBinding((LinearLayout) rootView,
                    textViewCustomerDisplay);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the full resource name in the form
        // package:id/textViewCustomerDisplay.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
