/*
 * Connects a FacebookSettingsFragment to its layout. The constructor finds the holder view in the
 * given source view and stores it on the fragment. unbind clears that field and the stored target,
 * so a second unbind throws IllegalStateException.
 */
package com.seldelia.batex.Activities;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.seldelia.batex.R;

public final class FacebookSettingsFragment_ViewBinding implements Unbinder {
  private FacebookSettingsFragment target;

  @UiThread
  public FacebookSettingsFragment_ViewBinding(FacebookSettingsFragment target, View source) {
    this.target = target;

    target.fragmentFacebookSettingsHolder = Utils.findRequiredViewAsType(source, R.id.fragment_facebook_settings_holder, "field 'fragmentFacebookSettingsHolder'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    FacebookSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentFacebookSettingsHolder = null;
  }
}
