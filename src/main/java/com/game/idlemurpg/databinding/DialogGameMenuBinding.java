/*
 * Binds the dialog_game_menu layout to typed fields for its three buttons (minimize, power save,
 * quit) and its title and subtitle texts. inflate creates the view tree with a LinearLayout root
 * and passes it to bind, which looks up the five children by ID in a fixed order. The first child
 * not found ends the search and is reported by resource name in a NullPointerException, so a
 * returned binding always has all five fields set.
 */
package com.game.idlemurpg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.game.idlemurpg.R;
import com.google.android.material.button.MaterialButton;

public final class DialogGameMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnMinimize;

  @NonNull
  public final MaterialButton btnPowerSave;

  @NonNull
  public final MaterialButton btnQuit;

  @NonNull
  public final TextView dialogMenuSubtitle;

  @NonNull
  public final TextView dialogMenuTitle;

  /**
   * Private, so instances come only from bind after all five lookups have succeeded.
   */
  private DialogGameMenuBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnMinimize, @NonNull MaterialButton btnPowerSave,
      @NonNull MaterialButton btnQuit, @NonNull TextView dialogMenuSubtitle,
      @NonNull TextView dialogMenuTitle) {
    this.rootView = rootView;
    this.btnMinimize = btnMinimize;
    this.btnPowerSave = btnPowerSave;
    this.btnQuit = btnQuit;
    this.dialogMenuSubtitle = dialogMenuSubtitle;
    this.dialogMenuTitle = dialogMenuTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGameMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGameMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is not left to the inflater; the root is added to parent separately so that bind
    // runs the same way in both cases. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_game_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGameMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The checks run in the order minimize, power save, quit, subtitle, title. If the quit button
    // and the title were both missing, only btn_quit would be reported, because the search stops
    // at the first miss and id still holds that ID.
    missingId: {
      id = R.id.btn_minimize;
      MaterialButton btnMinimize = ViewBindings.findChildViewById(rootView, id);
      if (btnMinimize == null) {
        break missingId;
      }

      id = R.id.btn_power_save;
      MaterialButton btnPowerSave = ViewBindings.findChildViewById(rootView, id);
      if (btnPowerSave == null) {
        break missingId;
      }

      id = R.id.btn_quit;
      MaterialButton btnQuit = ViewBindings.findChildViewById(rootView, id);
      if (btnQuit == null) {
        break missingId;
      }

      id = R.id.dialog_menu_subtitle;
      TextView dialogMenuSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogMenuSubtitle == null) {
        break missingId;
      }

      id = R.id.dialog_menu_title;
      TextView dialogMenuTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogMenuTitle == null) {
        break missingId;
      }

      // The cast assumes the dialog layout's root is a LinearLayout; a different root type fails
      // with ClassCastException instead of the missing-view error.
      return new DialogGameMenuBinding((LinearLayout) rootView, btnMinimize, btnPowerSave, btnQuit,
          dialogMenuSubtitle, dialogMenuTitle);
    }
    // Reached only after a break. The numeric ID left in id is turned into its resource name so
    // the message shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
