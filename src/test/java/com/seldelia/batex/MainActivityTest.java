/*
 * Checks MainActivity's own behaviour, using a fresh Host per test: the start-up purchase flags
 * and storage request, the home sponsor links, the bottom bar's switching, the back key, and
 * recreation. Helpers replay the user's path (Play, the Junior row, the stages list, the first
 * stage, OK) to reach a running session. State is read back from the fragment holder's tag, the
 * bottom buttons' drawables and the latest dialog. BUTTONS and TAGS are parallel arrays, so index
 * i pairs a bottom button with the fragment tag it must show.
 */
package com.seldelia.batex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.utils.ActivityUtils;
import com.seldelia.batex.utils.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;

/**
 * Jobs 1-5 through MainActivity: start, home sponsors, bottom bar, back key and recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters: BUTTONS[i] goes with TAGS[i] and with assertActive(i), and index 0 is Home.
     */
    private static final int[] BUTTONS = {R.id.activity_main_bottom_home_button, R.id.activity_main_bottom_instruction_button,
            R.id.activity_main_bottom_play_button, R.id.activity_main_bottom_purchase_button,
            R.id.activity_main_bottom_facebook_button};
    private static final String[] TAGS = {ActivityUtils.HOME_FRAGMENT, ActivityUtils.INSTRUCTION_FRAGMENT,
            ActivityUtils.PLAY_FRAGMENT, ActivityUtils.PURCHASE_FRAGMENT, ActivityUtils.FACEBOOK_FRAGMENT};

    private final Host host = new Host();
    private MainActivity activity;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startSyncsFlagsShowsHomeAndAsksForStorage() {
        activity = host.start();
        // Batex/ on external storage as FileManager names it (its path is fixed once per test JVM)
        File batex = new File(FileManager.getStageAudio("x", "y")).getParentFile().getParentFile().getParentFile();
        assertEquals("Batex", batex.getName());
        assertTrue(batex.isDirectory());
        // The flags may be written after start-up has returned, so the test waits for the last key
        // before reading all four.
        Host.idleUntil(() -> prefs().containsKey("international_level_purchased"));
        Map<String, ?> flags = prefs();
        for (String key : new String[]{"junior_level_stages_purchased", "club_level_purchased", "pro_level_purchased",
                "international_level_purchased"}) {
            // The key is passed as the assertion message, so a failure names which flag was wrong.
            assertEquals(key, Boolean.FALSE, flags.get(key));
        }

        assertEquals(ActivityUtils.HOME_FRAGMENT, shown());
        assertEquals(R.drawable.activity_main_home_background_image,
                shadowOf(activity.findViewById(R.id.activity_main_root_view).getBackground()).getCreatedFromResId());
        for (int id : new int[]{R.id.activity_main_batex_logo, R.id.activity_main_sponsor_ace_image,
                R.id.activity_main_sponsor_pitch_vision_image}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
        }
        assertActive(0);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 102 is the code the app uses for this storage request. Answering it with DENIED drives
        // the branch that shows the toast.
        assertEquals(102, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External Storage permission is required"));
    }

    @Test
    public void sponsorsOpenTheStoreAndTheWebLinks() {
        activity = host.start();
        activity.findViewById(R.id.activity_main_sponsor_pitch_vision_image).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://www.pitchvision.com"), web.getData());

        activity.findViewById(R.id.activity_main_sponsor_ace_image).performClick();
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // No app takes market: -> the https store link
        shadowOf(host.app).checkActivities(true);
        Intent https = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pitchvision&hl=en"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(https, browser);
        activity.findViewById(R.id.activity_main_sponsor_ace_image).performClick();
        assertEquals(https.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bottomBarSwitchesSectionsAndAsksBeforeEndingASession() {
        activity = host.start();
        // The order 1, 2, 3, 4, 0 starts away from Home, which is the initial section, and ends
        // back on it.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            tap(BUTTONS[i]);
            assertEquals(TAGS[i], shown());
            assertActive(i);
            // Logo and sponsor images show only on Home; elsewhere they are GONE and the root
            // background is null.
            int away = i == 0 ? View.VISIBLE : View.GONE;
            assertEquals(away, activity.findViewById(R.id.activity_main_batex_logo).getVisibility());
            assertEquals(away, activity.findViewById(R.id.activity_main_sponsor_ace_image).getVisibility());
            assertEquals(away, activity.findViewById(R.id.activity_main_sponsor_pitch_vision_image).getVisibility());
            assertEquals(i == 0, activity.findViewById(R.id.activity_main_root_view).getBackground() != null);
            Fragment before = holder();
            // Tapping the active section's button again keeps the very same fragment instance
            // rather than replacing it.
            tap(BUTTONS[i]);
            assertSame(before, holder());
        }

        startSession();
        // Play (index 2) is left out: during a session it keeps the session without asking, as the
        // last test shows.
        for (int i : new int[]{0, 1, 3, 4}) {
            tap(BUTTONS[i]);
            AlertDialog dialog = endSessionDialog();
            // Declining keeps the session fragment in place.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.idle();
            assertEquals(ActivityUtils.STAGE_FRAGMENT, shown());
        }
        tap(BUTTONS[1]);
        // Accepting ends the session and moves to the tapped section, here Instructions.
        endSessionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(ActivityUtils.INSTRUCTION_FRAGMENT, shown());
        assertActive(1);
    }

    @Test
    public void backKeyLeavesStagesAndSessionsAndExitsOnASecondPressWithinTwoSeconds() {
        activity = host.start();
        openStagesList();
        // Back from the stages list returns to the level list under Play.
        activity.onBackPressed();
        Host.idle();
        assertEquals(ActivityUtils.PLAY_FRAGMENT, shown());

        startSession();
        activity.onBackPressed();
        // Back during a session asks the same question as the bottom bar, and yes leads back to
        // Play.
        endSessionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(ActivityUtils.PLAY_FRAGMENT, shown());

        // A first back press on a top section only warns with a toast.
        activity.onBackPressed();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please click BACK again to exit "));
        // After 2000 ms the window has passed, so the next press counts as a first press again:
        // one more toast and no finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // 1900 ms later is still within two seconds of the previous press, but a download in
        // progress brings up a cancel dialog first, and answering no keeps the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        ((BatexApplication) host.app).setDownloadInProgress(true);
        activity.onBackPressed();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to cancel the download?", shadowOf(cancel).getMessage().toString());
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        ((BatexApplication) host.app).setDownloadInProgress(false);

        // No looper time has passed since the last press, so with the download flag cleared this
        // press falls within the window and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreateBringsBackTheSectionShown() {
        activity = host.start();
        // Each non-Home section must survive recreation with its fragment and its active button.
        for (int i = 1; i < 5; i++) {
            tap(BUTTONS[i]);
            recreate();
            assertEquals(TAGS[i], shown());
            assertActive(i);
        }
    }

    @Test
    public void recreatingTheStagesListOrASessionKeepsPlayActiveAndTheSessionsStage() {
        activity = host.start();
        openStagesList();
        recreate();
        assertEquals(ActivityUtils.STAGES_FRAGMENT, shown());
        assertActive(2);
        RecyclerView rows = activity.findViewById(R.id.fragment_choose_stage_recyclerlist_view);
        // The rows fill in after recreation, so the test waits until at least two are bound.
        Host.idleUntil(() -> rows.getChildCount() > 1);
        // Stages 1 and 2 are checked, OK starts the session, and Next moves it to Stage 2, whose
        // title recreation must keep.
        for (int i = 0; i < 2; i++) {
            ((CheckBox) rows.getChildAt(i).findViewById(R.id.fragment_list_item_check_box)).setChecked(true);
        }
        tap(R.id.fragment_stage_chooser_ok_button);
        tap(R.id.fragment_stage_audio_next_button);
        recreate();
        assertEquals("Stage 2", ((TextView) activity.findViewById(R.id.fragment_stage_desc_title)).getText().toString());
        assertActive(2);
        // Play during a session keeps the session fragment and asks nothing.
        tap(R.id.activity_main_bottom_play_button);
        assertEquals(ActivityUtils.STAGE_FRAGMENT, shown());
        tap(R.id.activity_main_bottom_home_button);
        // Home still brings up the end-session dialog, which proves the session outlived the
        // recreation.
        endSessionDialog();
    }

    // Play -> Junior row -> the stages list, as the user gets there.
    private void openStagesList() {
        tap(R.id.activity_main_bottom_play_button);
        ListView list = activity.findViewById(R.id.fragment_select_level_list_view);
        // Waits until the adapter exists and lists four levels.
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The row view is made fresh from the adapter for position 0, the Junior row, and passed
        // with that position.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Host.idle();
        assertEquals(ActivityUtils.STAGES_FRAGMENT, shown());
    }

    // The stages list -> check the first stage -> OK.
    private void startSession() {
        openStagesList();
        RecyclerView rows = activity.findViewById(R.id.fragment_choose_stage_recyclerlist_view);
        // Rows are bound asynchronously, so the test waits for the first one before checking it.
        Host.idleUntil(() -> rows.getChildCount() > 0);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.fragment_list_item_check_box)).setChecked(true);
        activity.findViewById(R.id.fragment_stage_chooser_ok_button).performClick();
        Host.idle();
        assertEquals(ActivityUtils.STAGE_FRAGMENT, shown());
    }

    private AlertDialog endSessionDialog() {
        // Always takes the newest dialog, so callers must have just triggered the end-session
        // question.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("End session", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private Map<String, ?> prefs() {
        // The app's own preferences file, by the name under which the app stores its purchase
        // flags.
        return host.app.getSharedPreferences("seldelia.seldelia.batex", Context.MODE_PRIVATE).getAll();
    }

    private void recreate() {
        host.controller.recreate();
        Host.idle();
        activity = host.controller.get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private Fragment holder() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_holder);
    }

    private String shown() {
        Fragment fragment = holder();
        // Null when the holder has no fragment; otherwise the tag it was added under.
        return fragment == null ? null : fragment.getTag();
    }

    private void assertActive(int active) {
        for (int i = 0; i < BUTTONS.length; i++) {
            ImageButton button = activity.findViewById(BUTTONS[i]);
            // Each button's drawable resource name ends in "_activated" only for the active
            // button; for example, assertActive(2) requires that for Play alone.
            String name = activity.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(name, i == active, name.endsWith("_activated"));
        }
    }
}
