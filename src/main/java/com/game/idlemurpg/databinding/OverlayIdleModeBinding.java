/*
 * Binds the overlay_idle_mode layout, which has a FrameLayout root holding a progress spinner, a
 * tap-hint text and a title text. inflate creates the tree and hands it to bind, which looks up
 * the three children by ID, checking the spinner, then the hint, then the title. A missing child
 * stops the search and causes a NullPointerException naming that resource, so a returned binding
 * has all three fields set.
 */
package com.game.idlemurpg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.game.idlemurpg.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class OverlayIdleModeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CircularProgressIndicator idleSpinner;

  @NonNull
  public final TextView idleTapHint;

  @NonNull
  public final TextView idleTitle;

  /**
   * Private, so every instance comes from bind after its three checks have passed.
   */
  private OverlayIdleModeBinding(@NonNull FrameLayout rootView,
      @NonNull CircularProgressIndicator idleSpinner, @NonNull TextView idleTapHint,
      @NonNull TextView idleTitle) {
    this.rootView = rootView;
    this.idleSpinner = idleSpinner;
    this.idleTapHint = idleTapHint;
    this.idleTitle = idleTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayIdleModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayIdleModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not asked to attach the view; it is added to parent below, so bind gets the
    // layout root in both cases. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.overlay_idle_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayIdleModeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so after a break it names the first missing view. With the
    // spinner present but idle_tap_hint absent, the error reports idle_tap_hint and idle_title is
    // never checked.
    missingId: {
      id = R.id.idle_spinner;
      CircularProgressIndicator idleSpinner = ViewBindings.findChildViewById(rootView, id);
      if (idleSpinner == null) {
        break missingId;
      }

      id = R.id.idle_tap_hint;
      TextView idleTapHint = ViewBindings.findChildViewById(rootView, id);
      if (idleTapHint == null) {
        break missingId;
      }

      id = R.id.idle_title;
      TextView idleTitle = ViewBindings.findChildViewById(rootView, id);
      if (idleTitle == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; any other root type throws ClassCastException here.
      return new OverlayIdleModeBinding((FrameLayout) rootView, idleSpinner, idleTapHint,
          idleTitle);
    }
    // Only a break reaches this line; the leftover ID is turned into its resource name for the
    // error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
