/*
 * Binds the activity_main layout to typed fields. inflate builds the view tree and hands its root
 * to bind, which finds the WebView and the splash overlay container by ID and wraps the container
 * in its own SplashOverlayBinding. If any required view is absent, bind throws a
 * NullPointerException naming it, so callers get either every field set or no binding at all.
 */
package com.game.idlemurpg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.game.idlemurpg.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView murpgview;

  @NonNull
  public final SplashOverlayBinding splashOverlayContainer;

  /**
   * Private, so the only way to get an instance is through bind, which has already checked that
   * each view exists.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull WebView murpgview,
      @NonNull SplashOverlayBinding splashOverlayContainer) {
    this.rootView = rootView;
    this.murpgview = murpgview;
    this.splashOverlayContainer = splashOverlayContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets the right layout params. Attaching is done by
    // hand below so bind always receives the root. When attachToParent is true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its ID in id before the lookup. A break therefore leaves id holding the
    // first ID not found: if murpgview exists but splash_overlay_container does not, id ends as
    // R.id.splash_overlay_container.
    missingId: {
      id = R.id.murpgview;
      WebView murpgview = ViewBindings.findChildViewById(rootView, id);
      if (murpgview == null) {
        break missingId;
      }

      id = R.id.splash_overlay_container;
      View splashOverlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (splashOverlayContainer == null) {
        break missingId;
      }
      // The nested bind checks the container's own children and throws for any of them that is
      // missing.
      SplashOverlayBinding binding_splashOverlayContainer = SplashOverlayBinding.bind(splashOverlayContainer);

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, murpgview,
          binding_splashOverlayContainer);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its resource name
    // for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
