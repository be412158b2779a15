/*
 * Robolectric test that starts MainActivity through Host and checks that the home fragment is
 * shown. It then opens the Play section and checks the level list: four named rows, with the row
 * icon hidden for Junior and shown for the other three.
 */
package com.seldelia.batex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldelia.batex.Activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startsOnHomeAndPlayListsTheFourLevelsWithOnlyJuniorOpen() {
        MainActivity activity = host.start();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("HomeFragment"));

        activity.findViewById(R.id.activity_main_bottom_play_button).performClick();
        Host.idle();
        ListView list = activity.findViewById(R.id.fragment_select_level_list_view);
        // The adapter fills after the click, so the looper is idled until all four rows exist
        // rather than reading the count once.
        Host.idleUntil(() -> list.getAdapter().getCount() == 4);

        String[] names = {"1. Junior", "2. Club", "3. Pro", "4. International"};
        int[] icon = {View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.fragment_list_item_text)).getText().toString());
            // The level name doubles as the assertion message, so a failure names the row.
            assertEquals(names[i], icon[i], row.findViewById(R.id.fragment_list_item_icon).getVisibility());
        }
    }
}
