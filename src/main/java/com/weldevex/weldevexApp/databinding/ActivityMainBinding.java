/*
 * Binds the main layout to typed fields for its root LinearLayout, two menu buttons, the URL text
 * field and its confirm button. inflate builds the tree and hands its root to bind. bind checks
 * each child ID in turn, stops at the first one missing and throws, so a returned binding always
 * has every field set.
 */
package com.weldevex.weldevexApp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldevex.weldevexApp.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final Button menuCache;

  @NonNull
  public final Button menuGeneral;

  @NonNull
  public final EditText urlApp;

  @NonNull
  public final Button urlAppValid;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout main,
      @NonNull Button menuCache, @NonNull Button menuGeneral, @NonNull EditText urlApp,
      @NonNull Button urlAppValid) {
    this.rootView = rootView;
    this.main = main;
    this.menuCache = menuCache;
    this.menuGeneral = menuGeneral;
    this.urlApp = urlApp;
    this.urlAppValid = urlAppValid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root; when attaching is wanted it is
    // done by hand on the next lines.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // main is the root itself rather than a separate child, so main and rootView refer to the
      // same view. The cast fails if the layout's root is not a LinearLayout.
      LinearLayout main = (LinearLayout) rootView;

      // Lookups run in a fixed order, so when several views are missing the message names only the
      // first one; for example menuCache is reported before url_app.
      id = R.id.menuCache;
      Button menuCache = ViewBindings.findChildViewById(rootView, id);
      if (menuCache == null) {
        break missingId;
      }

      id = R.id.menuGeneral;
      Button menuGeneral = ViewBindings.findChildViewById(rootView, id);
      if (menuGeneral == null) {
        break missingId;
      }

      id = R.id.url_app;
      EditText urlApp = ViewBindings.findChildViewById(rootView, id);
      if (urlApp == null) {
        break missingId;
      }

      id = R.id.url_app_valid;
      Button urlAppValid = ViewBindings.findChildViewById(rootView, id);
      if (urlAppValid == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, main, menuCache, menuGeneral, urlApp,
          urlAppValid);
    }
    // id holds the last value assigned before the break, which is the ID whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
