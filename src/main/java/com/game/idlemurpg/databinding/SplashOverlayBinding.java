/*
 * Binds the splash_overlay layout. The FrameLayout root doubles as the splashOverlay field, and
 * the SplashVideoView child is found by ID. bind checks only that child and throws a
 * NullPointerException naming it when it is absent.
 */
package com.game.idlemurpg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.game.idlemurpg.R;
import com.game.idlemurpg.SplashVideoView;

public final class SplashOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout splashOverlay;

  @NonNull
  public final SplashVideoView splashVideo;

  private SplashOverlayBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout splashOverlay,
      @NonNull SplashVideoView splashVideo) {
    this.rootView = rootView;
    this.splashOverlay = splashOverlay;
    this.splashVideo = splashVideo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.splash_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashOverlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    FrameLayout splashOverlay = (FrameLayout) rootView;

    int id;
    missingId: {
      id = R.id.splash_video;
      // The video view is the only child that is looked up; if it is missing, the search ends here
      // and id names splash_video.
      SplashVideoView splashVideo = ViewBindings.findChildViewById(rootView, id);
      if (splashVideo == null) {
        break missingId;
      }

      return new SplashOverlayBinding((FrameLayout) rootView, splashOverlay, splashVideo);
    }
    // Only a missing splash_video leads here; its ID is turned into a resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
