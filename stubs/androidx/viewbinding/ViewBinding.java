/*
 * Stand-in for androidx.viewbinding (not served by any registry): what the generated bindings
 * in com.weldevex.weldevexApp.databinding call.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
