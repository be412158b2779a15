/*
 * Binds MainActivity's root layout field and its five bottom-bar buttons (home, instruction, play,
 * purchase, facebook) to the activity's click methods, and keeps each button so unbind can reach
 * it. The constructor needs the inflated view hierarchy as source. unbind clears the field,
 * removes all five listeners, and throws if the bindings were already cleared.
 */
package com.seldelia.batex.Activities;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.seldelia.batex.R;

public final class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    private View view2131624082;
    private View view2131624083;
    private View view2131624084;
    private View view2131624085;
    private View view2131624086;

    @UiThread
    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        // Casts the view and assigns it straight into the activity's field, so the field is usable
        // as soon as this constructor returns.
        target.activityMainRootView = Utils.findRequiredViewAsType(source, R.id.activity_main_root_view, "field 'activityMainRootView'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.activity_main_bottom_home_button, "method 'homeButtonClicked'");
        view2131624082 = view;
        // DebouncingOnClickListener shares one enabled flag across all such listeners and
        // re-enables it with a post to the main thread, so a second click that arrives before that
        // post runs is dropped, even when it lands on a different button.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.homeButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_main_bottom_instruction_button, "method 'instructionButtonClicked'");
        view2131624083 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.instructionButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_main_bottom_play_button, "method 'playButtonClicked'");
        view2131624084 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.playButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_main_bottom_purchase_button, "method 'purchaseButtonClicked'");
        view2131624085 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.purchaseButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_main_bottom_facebook_button, "method 'facebookButtonClicked'");
        view2131624086 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.facebookButtonClicked();
            }
        });
    }

    @Override
    public void unbind() {
        // Kept in a local because the field is nulled before the activity's view field is cleared.
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the field and every listener drops this binding's links between the activity
        // and its views.
        target.activityMainRootView = null;

        view2131624082.setOnClickListener(null);
        view2131624082 = null;
        view2131624083.setOnClickListener(null);
        view2131624083 = null;
        view2131624084.setOnClickListener(null);
        view2131624084 = null;
        view2131624085.setOnClickListener(null);
        view2131624085 = null;
        view2131624086.setOnClickListener(null);
        view2131624086 = null;
    }
}
