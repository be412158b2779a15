/*
 * Tests the Play section: the level list, the stages list, and what each offers depending on
 * purchases and downloaded files. The tall screen qualifier keeps all six stage rows laid out, so
 * each can be found by adapter position. Preconditions go in order: a purchase through Host.own,
 * then empty audio files under the Batex folder, then the downloaded flag in PreferenceManager.
 * revisitPlay then lets the level list pick the flags up before a level is opened. A row counts as
 * playable or locked by which of its check box and lock icon is visible.
 */
package com.seldelia.batex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.Activities.StageFragment;
import com.seldelia.batex.iap.InAppPurchaseManager.IAP_ITEM_CODES;
import com.seldelia.batex.models.Stage;
import com.seldelia.batex.utils.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** Play: the level list (ChooseLevelFragment) and the stages list (ChooseStageFragment). Tall screen: all six stages show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlayTest {
    /**
     * The exact dialog text shown when a purchased level lacks its files, compared in full by
     * answer().
     */
    private static final String NOT_DOWNLOADED =
            "It seems this level is not downloaded completely, Please go to the purchase screen to download it again.";

    private final Host host = new Host();
    private MainActivity activity;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void juniorOpensSixStagesAndALockedStageOffersThePurchase() {
        RecyclerView stages = openLevel(0);
        // Without any purchase, stages 1-3 are checkable and stages 4-6 show the lock.
        for (int i = 0; i < 6; i++) {
            assertEquals("Stage " + (i + 1), text(row(stages, i)));
            assertEquals(i < 3, checkable(row(stages, i)));
            assertEquals(i >= 3, locked(row(stages, i)));
        }
        // Tapping a locked row offers the purchase, and accepting it opens PurchaseFragment.
        row(stages, 3).performClick();
        answer("Buy BATEXJunior 4,5 & 6 stages", DialogInterface.BUTTON_POSITIVE);
        assertShown("PurchaseFragment");
    }

    @Test
    public void lockedLevelAsksToGoToPurchase() {
        // Position 1 is the Club level, locked here because nothing was bought.
        tapLevel(play(), 1);
        answer("This will take you to the Purchase screen.", DialogInterface.BUTTON_POSITIVE);
        assertShown("PurchaseFragment");
    }

    @Test
    public void okNeedsACheckedStageAndCancelReturnsToTheLevels() {
        openLevel(0);
        // With nothing checked, OK only shows a toast and starts no session.
        click(R.id.fragment_stage_chooser_ok_button);
        assertEquals("At least 1 stage must be selected", ShadowToast.getTextOfLatestToast());
        assertNull(find("StageFragment"));

        click(R.id.fragment_stage_chooser_cancel_button);
        assertShown("PlayFragment");
        assertNull(find("StagesFragment"));
    }

    @Test
    public void okStartsTheCheckedStagesInTheShownOrderAfterSwipeAndDrag() {
        RecyclerView stages = openLevel(0);
        for (int i = 0; i < 3; i++) {
            row(stages, i).findViewById(R.id.fragment_list_item_check_box).performClick();
        }
        View instructionRow = find("StagesFragment").getView().findViewById(R.id.fragment_choose_stage_play_instruction_row);
        assertEquals("Play audio instruction at start", text(instructionRow));
        // Ticking the instruction row is what later sets PLAY_INSTRUCTION_KEY in the session's
        // arguments.
        instructionRow.findViewById(R.id.fragment_list_item_check_box).performClick();

        // Swipe Stage 1 away, then drag Stage 2 by its sort icon down over Stage 3. (Swipe first:
        // Robolectric draws no frames, and a finished drag's animation is dropped only on a draw.)
        View first = row(stages, 0);
        // The swipe starts at the row's centre and moves right by 90% of its width, which removes
        // Stage 1 from the list.
        gesture(stages, first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f, first.getWidth() * 0.9f, 0);
        View second = row(stages, 0);
        assertEquals("Stage 2", text(second));
        View handle = second.findViewById(R.id.fragment_list_item_sort_icon);
        // The drag starts at the sort icon's centre in list coordinates (row offset plus icon
        // offset) and moves down 1.25 row heights. With 100 px rows that is 125 px, past the next
        // row, so Stages 2 and 3 swap.
        gesture(stages, second.getLeft() + handle.getLeft() + handle.getWidth() / 2f,
                second.getTop() + handle.getTop() + handle.getHeight() / 2f, 0, second.getHeight() * 1.25f);
        assertEquals("Stage 3", text(row(stages, 0)));
        assertEquals("Stage 2", text(row(stages, 1)));

        click(R.id.fragment_stage_chooser_ok_button);
        Bundle args = find("StageFragment").getArguments();
        ArrayList<Stage> session = args.getParcelableArrayList("stages_key");
        // Only checked stages still in the list join the session, in the shown order: Stage 1 was
        // swiped away, leaving 3 and then 2, and the changed order is flagged.
        assertEquals(2, session.size());
        assertEquals(3, session.get(0).getId());
        assertEquals("Quick singles: tap the ball into a gap and set off for a run on every call.",
                session.get(0).getStageDescription());
        assertEquals(2, session.get(1).getId());
        assertTrue(args.getBoolean("stages_order_changed"));
        assertTrue(args.getBoolean(StageFragment.PLAY_INSTRUCTION_KEY));
    }

    @Test
    public void purchasedAndDownloadedLevelOpensWithPlayableStages() throws IOException {
        host.own(IAP_ITEM_CODES.SKU_BATEX_2);
        // Creates empty audio files for Club stages 1 to 6; what is checked is whether the files
        // exist, not what they contain.
        download("Club", 1, 6);
        PreferenceManager.get(host.app).setClubLevelDownloaded(true);
        // The flag is set after the files exist, and the revisit lets the level list rebuild from
        // it.
        revisitPlay();

        RecyclerView stages = openLevel(1);
        for (int i = 0; i < 6; i++) {
            assertTrue(checkable(row(stages, i)));
        }
        row(stages, 0).findViewById(R.id.fragment_list_item_check_box).performClick();
        click(R.id.fragment_stage_chooser_ok_button);
        Bundle args = find("StageFragment").getArguments();
        Stage stage = args.<Stage>getParcelableArrayList("stages_key").get(0);
        assertEquals(2, stage.getLevelId());
        // The stage's audio path must equal the file this test created.
        assertEquals(stageAudio("Club", 1).getPath(), stage.getAudioFilePath());
        // Nothing was reordered and the instruction row was left unticked, so both flags are
        // false.
        assertFalse(args.getBoolean("stages_order_changed"));
        assertFalse(args.getBoolean(StageFragment.PLAY_INSTRUCTION_KEY));
    }

    @Test
    public void purchasedLevelMissingAStageFileIsNotDownloadedCompletely() throws IOException {
        host.own(IAP_ITEM_CODES.SKU_BATEX_2);
        download("Club", 1, 5);
        // Stage 6 gets its folder but no file, so exactly one audio file is missing even though
        // the downloaded flag is set.
        assertTrue(stageAudio("Club", 6).getParentFile().mkdirs());
        PreferenceManager.get(host.app).setClubLevelDownloaded(true);

        tapLevel(play(), 1);
        answer(NOT_DOWNLOADED, DialogInterface.BUTTON_POSITIVE);
        assertShown("PurchaseFragment");
    }

    /** Junior's own purchase: stages 1-3 ship with the app, 4-6 need their download. */
    @Test
    public void juniorPurchaseOpensStagesFourToSixOnlyOnceDownloaded() throws IOException {
        host.own(IAP_ITEM_CODES.SKU_BATEX_1);
        tapLevel(play(), 0);
        // Declining leaves the user on the level list with no stages list opened.
        answer(NOT_DOWNLOADED, DialogInterface.BUTTON_NEGATIVE);
        assertNull(find("StagesFragment"));

        download("Junior", 4, 6);
        PreferenceManager.get(host.app).setJuniorLevelStagesDownloaded(true);
        revisitPlay();
        RecyclerView stages = openLevel(0);
        for (int i = 0; i < 6; i++) {
            assertTrue(checkable(row(stages, i)));
        }
    }

    /** The all-levels purchase covers Junior's stages 4-6 too, so undownloaded they are asked for. */
    @Test
    public void allLevelsPurchaseCountsForJuniorStagesFourToSix() {
        host.own(IAP_ITEM_CODES.SKU_BATEX_5);
        tapLevel(play(), 0);
        answer(NOT_DOWNLOADED, DialogInterface.BUTTON_NEGATIVE);
        assertNull(find("StagesFragment"));
    }

    // --- the user's steps ---

    /** Starts the app (once) and taps Play; returns the level list once the store has answered. */
    private ListView play() {
        // The app starts only on the first call; later calls reuse the running activity.
        if (activity == null) {
            activity = host.start();
        }
        click(R.id.activity_main_bottom_play_button);
        ListView list = activity.findViewById(R.id.fragment_select_level_list_view);
        // Waits until the list shows all four levels, which needs the store's answer.
        Host.idleUntil(() -> list.getAdapter().getCount() == 4);
        return list;
    }

    /**
     * Play, Home, Play again. The app's start-up sync of the purchase flags ran before the test's
     * purchase; the first level list syncs them from the store, the next one is built from them.
     */
    private void revisitPlay() {
        play();
        click(R.id.activity_main_bottom_home_button);
    }

    private RecyclerView openLevel(int position) {
        tapLevel(play(), position);
        assertShown("StagesFragment");
        return activity.findViewById(R.id.fragment_choose_stage_recyclerlist_view);
    }

    private void tapLevel(ListView list, int position) {
        // Uses the laid-out child at the position, so that row must be on screen.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /** A finger on the list: down at (x, y), moved by (dx, dy) in ten steps, lifted; frames and animations run. */
    private static void gesture(RecyclerView list, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            // Step 0 is the down, step 11 the lift, and steps 1-10 are moves. The fraction f stops
            // at 1, so the lift lands on (x+dx, y+dy); with dx 300, step 5 is at x+150.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            // Each step advances the looper 20 ms, so the list's touch handling and frame
            // callbacks run between events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A final second lets the settle animations of the swipe or drag finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // --- what the screen shows ---

    private Fragment find(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void assertShown(String tag) {
        assertNotNull(tag, find(tag));
    }

    private static View row(RecyclerView list, int position) {
        // Needs the row to be bound, which the tall screen ensures for all six stages.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.fragment_list_item_text)).getText().toString();
    }

    private static boolean checkable(View row) {
        return row.findViewById(R.id.fragment_list_item_check_box).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.fragment_list_item_icon).getVisibility() == View.GONE;
    }

    private static boolean locked(View row) {
        return row.findViewById(R.id.fragment_list_item_icon).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.fragment_list_item_check_box).getVisibility() == View.GONE;
    }

    // --- preconditions: the store, the files, the flags ---

    private static File stageAudio(String level, int stage) {
        // Built on external storage, which Host points at the Batex folder's parent, so this names
        // the file the app looks for.
        return new File(Environment.getExternalStorageDirectory(), "Batex/Level_" + level + "/Stage_" + stage + "/audio.m4a");
    }

    private static void download(String level, int from, int to) throws IOException {
        for (int stage = from; stage <= to; stage++) {
            File audio = stageAudio(level, stage);
            // mkdirs returns false when the folder already exists, so each stage folder must be
            // new; the && also skips createNewFile in that case.
            assertTrue(audio.getParentFile().mkdirs() && audio.createNewFile());
        }
    }

}
