/*
 * Hooks StageFragment's media-control and back buttons to onMediaControlButtonClicked and
 * onBackButtonClicked through debouncing click listeners, and keeps both views so unbind can
 * detach them. unbind throws once the bindings have already been cleared.
 */
package com.seldelia.batex.Activities;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.seldelia.batex.R;

public final class StageFragment_ViewBinding implements Unbinder {
    private StageFragment target;

    private View view2131624146;
    private View view2131624145;

    @UiThread
    public StageFragment_ViewBinding(final StageFragment target, View source) {
        this.target = target;

        View view;
        // Each required view throws at bind time if the layout lacks it, before any listener is
        // attached.
        view = Utils.findRequiredView(source, R.id.fragment_stage_audio_media_button, "method 'onMediaControlButtonClicked'");
        view2131624146 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMediaControlButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.fragment_stage_audio_back_button, "method 'onBackButtonClicked'");
        view2131624145 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBackButtonClicked();
            }
        });
    }

    @Override
    public void unbind() {
        // target is nulled first, so a repeated call stops at this check instead of calling
        // setOnClickListener on view fields that are already null.
        if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        view2131624146.setOnClickListener(null);
        view2131624146 = null;
        view2131624145.setOnClickListener(null);
        view2131624145 = null;
    }
}
