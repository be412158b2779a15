/*
 * Binds the stage chooser's OK and Cancel buttons to onNextButtonClick and onBackButtonClick on
 * the fragment. The constructor looks up each button by id in the source view and attaches a
 * debouncing click listener. unbind detaches both listeners, drops the references and clears the
 * target.
 */
package com.seldelia.batex.Activities;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.seldelia.batex.R;

public final class ChooseStageFragment_ViewBinding implements Unbinder {
  private ChooseStageFragment target;

  private View view2131624114;

  private View view2131624113;

  @UiThread
  public ChooseStageFragment_ViewBinding(final ChooseStageFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.fragment_stage_chooser_ok_button, "method 'onNextButtonClick'");
    view2131624114 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.fragment_stage_chooser_cancel_button, "method 'onBackButtonClick'");
    view2131624113 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    ChooseStageFragment target = this.target;
    // Clearing target marks the binding as released, so a second unbind call throws instead of
    // running on null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    view2131624114.setOnClickListener(null);
    view2131624114 = null;
    view2131624113.setOnClickListener(null);
    view2131624113 = null;
  }
}
