/*
 * Connects the overlay's click to InstructionsFragment.onTutorialClick through a debouncing
 * listener; unbind removes that listener and may run only once.
 */
package com.seldelia.batex.Activities;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.seldelia.batex.R;

public final class InstructionsFragment_ViewBinding implements Unbinder {
    private InstructionsFragment target;

    private View view2131624129;

    @UiThread
    public InstructionsFragment_ViewBinding(final InstructionsFragment target, View source) {
        this.target = target;

        View view;
        // Throws at bind time if the layout lacks this id, instead of failing later on a click.
        view = Utils.findRequiredView(source, R.id.fragment_instruction_tutorial_swipe_image_holder, "method 'onTutorialClick'");
        view2131624129 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTutorialClick();
            }
        });
    }

    @Override
    public void unbind() {
        // A second call throws here, because the first call cleared target.
        if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        view2131624129.setOnClickListener(null);
        view2131624129 = null;


    }
}
