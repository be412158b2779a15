/*
 * Starts MainActivity through Host under Robolectric and prints the text and view ids on the
 * window's visible view tree. It then names each bottom-bar button whose image came from a
 * drawable resource ending in _activated, and stops the host. The test asserts nothing; the
 * printed screen is its whole result.
 */
package com.seldelia.batex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldelia.batex.Activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as its host and prints what the screen shows.
 * README: mvn test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Host host = new Host();
        MainActivity activity = host.start();
        StringBuilder screen = new StringBuilder("BatEx is showing:\n");
        describe(activity.getWindow().getDecorView(), screen);
        // buttons[i] labels the button whose id is ids[i], so the two arrays must keep the same
        // order and length.
        String[] buttons = {"Home", "Instructions", "Play", "Purchase", "Facebook"};
        int[] ids = {R.id.activity_main_bottom_home_button, R.id.activity_main_bottom_instruction_button,
                R.id.activity_main_bottom_play_button, R.id.activity_main_bottom_purchase_button,
                R.id.activity_main_bottom_facebook_button};
        for (int i = 0; i < ids.length; i++) {
            ImageButton button = activity.findViewById(ids[i]);
            // The shadow gives the id of the drawable resource the image was created from. That
            // resource's entry name, not any view state, marks a button as active.
            int drawable = shadowOf(button.getDrawable()).getCreatedFromResId();
            if (activity.getResources().getResourceEntryName(drawable).endsWith("_activated")) {
                screen.append("active bottom-bar button: ").append(buttons[i]).append('\n');
            }
        }
        System.out.print(screen);
        host.stop();
    }

    private static void describe(View view, StringBuilder out) {
        // An INVISIBLE or GONE view returns before its children are visited, so nothing inside a
        // hidden container is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels print here. A TextView with empty text falls
        // through to the id branch.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("text: ").append(((TextView) view).getText()).append('\n');
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            out.append("view: ").append(view.getResources().getResourceEntryName(view.getId())).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
