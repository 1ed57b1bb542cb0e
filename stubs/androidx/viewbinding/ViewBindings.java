/*
 * Stand-in for androidx.viewbinding (not served by any registry): what the generated bindings
 * in com.weldevex.weldevexApp.databinding call.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public final class ViewBindings {
    private ViewBindings() {
    }

    /** The view with this id below rootView (rootView itself left out), or null. */
    @Nullable
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup parent = (ViewGroup) rootView;
        for (int i = 0; i < parent.getChildCount(); i++) {
            T view = parent.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
