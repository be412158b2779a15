/*
 * Robolectric tests of the stage player, started as a user would: Play, a level row, stage
 * checkboxes, then OK. openSession first installs recordAudioRequests, so the app's bind to
 * BatexAudioPlayerService reaches a relay Messenger; the relay notes each CREATE_AUDIO path and
 * forwards the message to the service's own binder. Assertions read the stage screen's texts and
 * play icon, the list of recorded paths, and the ShadowMediaPlayer made for each track. Audio is
 * played forward by advancing the main looper's clock. createdAudio and players only grow during a
 * test, so their last entries belong to the current track.
 */
package com.seldelia.batex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.iap.InAppPurchaseManager;
import com.seldelia.batex.service.BatexAudioPlayerService;
import com.seldelia.batex.service.ServiceManager;
import com.seldelia.batex.utils.FileManager;
import com.seldelia.batex.utils.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The stage session (StageFragment with BatexAudioPlayerService over Messengers), started as the
 * user does: Play, a level, its stages ticked, OK.
 */
@RunWith(RobolectricTestRunner.class)
public class StageSessionTest {
    /**
     * Relative paths sent for the first three Junior stages, unlike the absolute path used for a
     * downloaded Club stage.
     */
    private static final String JUNIOR_1 = "Levels/1-Junior/stage1/audio.m4a";
    private static final String JUNIOR_2 = "Levels/1-Junior/stage2/audio.m4a";
    private static final String JUNIOR_3 = "Levels/1-Junior/stage3/audio.m4a";

    private final Host host = new Host();
    /**
     * Every path sent with CREATE_AUDIO, in order, including repeats when a stage is loaded again.
     */
    private final List<String> createdAudio = new ArrayList<>();
    /**
     * Every media player shadow created, in order; player() reads the last one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheFirstCheckedStageAndPlaysPausesAndSeeks() {
        // With Junior stage rows 1 and 2 checked, the session opens on Stage 2, and only that
        // stage's audio is created.
        openSession(0, false, 1, 2);
        ImageView image = activity.findViewById(R.id.fragment_stage_desc_image);
        // The stage image is set some time after the screen appears, so the test idles until a
        // drawable exists.
        Host.idleUntil(() -> image.getDrawable() != null);
        assertEquals("Stage 2", text(R.id.fragment_stage_desc_title));
        assertTrue(text(R.id.fragment_stage_desc_description).startsWith("Straight bat: step towards"));
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(List.of(JUNIOR_2), createdAudio);

        SeekBar seekBar = activity.findViewById(R.id.fragment_stage_audio_seek_bar);
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(Host.AUDIO_LENGTH_MS, seekBar.getMax());
        tapPlay();
        assertEquals(R.drawable.fragment_stage_pause_button, playImage());
        assertTrue(player().isReallyPlaying());
        advance(2000);
        // Progress reaches the bar asynchronously, so the test idles until it shows the 2000 ms
        // played; the time text is minutes and seconds.
        Host.idleUntil(() -> seekBar.getProgress() == 2000);
        assertEquals("00:02", text(R.id.fragment_stage_audio_time_text));

        tapPlay();
        assertEquals(R.drawable.fragment_stage_play_button, playImage());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());

        // the user lets go of the bar at three quarters
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        // The touch sets the bar's progress at once, and it is read before idling lets the seek
        // reach the service.
        int target = seekBar.getProgress();
        Host.idle();
        assertTrue(target > 3000);
        // After idling, the player sits exactly at the bar's progress, so a release on the bar
        // seeks the track.
        assertEquals(target, player().getCurrentPositionRaw());
    }

    @Test
    public void nextAndPreviousAskWhilePlayingAndEndReturnsToTheLevelList() {
        openSession(0, false, 0, 1, 2);
        // Stage 1 has no earlier stage, so the left button reads "Back" and asks whether to end
        // the session; the negative button stays.
        assertLabels("Back", "Next");
        click(R.id.fragment_stage_audio_back_button);
        answer("End session", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Stage 1", text(R.id.fragment_stage_desc_title));

        // Nothing is playing, so Next moves on without asking.
        click(R.id.fragment_stage_audio_next_button);
        assertEquals("Stage 2", text(R.id.fragment_stage_desc_title));
        assertLabels("Prev", "Next");
        tapPlay();
        // While the track is playing, Next pauses it first and then asks.
        click(R.id.fragment_stage_audio_next_button);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        answer("Next stage", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stage 3", text(R.id.fragment_stage_desc_title));
        assertLabels("Prev", "End");
        // Each stage that is loaded sends exactly one CREATE_AUDIO.
        assertEquals(List.of(JUNIOR_1, JUNIOR_2, JUNIOR_3), createdAudio);

        // Playing and then pausing is still enough for Prev to ask.
        tapPlay();
        tapPlay();
        click(R.id.fragment_stage_audio_back_button);
        answer("Previous stage", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stage 2", text(R.id.fragment_stage_desc_title));
        // Going back loads stage 2's audio again as the fourth request.
        assertEquals(JUNIOR_2, createdAudio.get(3));

        // Leaving a stage whose track was never played releases its player too.
        click(R.id.fragment_stage_audio_next_button);
        // The player before the current one belongs to stage 2, which was left without being
        // played.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 2).getState());
        click(R.id.fragment_stage_audio_next_button);
        answer("End session", DialogInterface.BUTTON_POSITIVE);
        // Ending the session removes StageFragment and shows PlayFragment again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StageFragment"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PlayFragment"));
    }

    @Test
    public void completionLoadsAndPlaysTheNextStageAndOnlyPausesOnTheLast() {
        openSession(0, false, 0, 1);
        tapPlay();
        // Playing the full track length finishes it; completion loads the next checked stage and
        // keeps playing.
        advance(Host.AUDIO_LENGTH_MS);
        Host.idleUntil(() -> "Stage 2".equals(text(R.id.fragment_stage_desc_title)));
        assertEquals(List.of(JUNIOR_1, JUNIOR_2), createdAudio);
        assertEquals(R.drawable.fragment_stage_pause_button, playImage());
        assertTrue(player().isReallyPlaying());

        // On the last stage completion only pauses: no new track is loaded and no dialog appears.
        advance(Host.AUDIO_LENGTH_MS);
        assertEquals(R.drawable.fragment_stage_play_button, playImage());
        assertEquals("Stage 2", text(R.id.fragment_stage_desc_title));
        assertEquals(2, createdAudio.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void coachInstructionsPlayFirstAndSkipAsksWhilePlaying() {
        // Ticking the instruction box makes the coach's track load before any stage, and the Next
        // button turns into "Skip instructions".
        openSession(0, true, 0);
        assertEquals("Instructions from the coach ...", text(R.id.fragment_stage_desc_title));
        assertEquals("Skip instructions", text(R.id.fragment_stage_audio_next_button));
        assertEquals(List.of("instructions.m4a"), createdAudio);

        tapPlay();
        // Skipping while the instructions play asks first.
        click(R.id.fragment_stage_audio_next_button);
        answer("Skip Instructions", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stage 1", text(R.id.fragment_stage_desc_title));
        // Stage 1 is the only checked stage, so it is both the first and the last.
        assertLabels("Back", "End");
        assertEquals(List.of("instructions.m4a", JUNIOR_1), createdAudio);
    }

    @Test
    public void completedCoachInstructionsGoOnToTheFirstStageByThemselves() {
        // With this preference set, finishing the instructions loads Stage 1 and goes on playing.
        PreferenceManager.get(host.app).setLevelCompletion(true);
        openSession(0, true, 0);
        tapPlay();
        advance(Host.AUDIO_LENGTH_MS);
        assertEquals("Stage 1", text(R.id.fragment_stage_desc_title));
        assertEquals(List.of("instructions.m4a", JUNIOR_1), createdAudio);
        assertTrue(player().isReallyPlaying());
    }

    @Test
    public void aRingingOrOffHookCallPausesTheSessionButNotTheInstructionsAfterIt() {
        openSession(0, false, 0);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
        // For each call state, playback is started again and the call must pause it and restore
        // the play icon.
        for (int call : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            tapPlay();
            assertTrue(player().isReallyPlaying());
            shadowOf(telephony).setCallState(call);
            Host.idle();
            assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
            assertEquals(R.drawable.fragment_stage_play_button, playImage());
        }

        // Once the session has ended, a call leaves the instructions playing, and their screen's
        // registration with the service starts no second progress thread.
        click(R.id.activity_main_bottom_home_button);
        answer("End session", DialogInterface.BUTTON_POSITIVE);
        // Threads that already exist are noted, so a thread started after this point can be found.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        click(R.id.activity_main_bottom_instruction_button);
        // The instructions page plays its own track through the same service.
        click(R.id.fragment_instruction_page_one_button2);
        assertTrue(player().isReallyPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.idle();
        assertTrue(player().isReallyPlaying());
        // No thread started since the snapshot is running code of the service class.
        assertEquals(0, Thread.getAllStackTraces().entrySet().stream().filter(thread -> !before.contains(thread.getKey())
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(BatexAudioPlayerService.class.getName())))
                .count());
    }

    @Test
    public void theCenturyOnStageSixOfADownloadedLevelIsPostedWhenMilestonesAreOn() throws IOException {
        ownDownloadedClubLevel();
        // Every track reports a duration of 1600000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1600000, 0));
        PreferenceManager.get(host.app).setAccomplishingMilestones(true);
        // A current access token is set, so the app can make its post.
        AccessToken.setCurrentAccessToken(new AccessToken("batsman"));
        openSession(1, false, 0, 1, 2, 3, 4, 5);
        assertTrue(createdAudio.get(0).endsWith("/Batex/Level_Club/Stage_1/audio.m4a"));
        // None of these stages is playing, so five presses of Next reach stage 6 without any
        // dialog.
        for (int i = 0; i < 5; i++) {
            click(R.id.fragment_stage_audio_next_button);
        }
        assertTrue(createdAudio.get(5).endsWith("/Batex/Level_Club/Stage_6/audio.m4a"));

        tapPlay();
        // Stage 6 is played for 1565500 ms, and the post is expected as a result.
        advance(1565500);
        // The request executes asynchronously, so the test idles until one is recorded.
        Host.idleUntil(() -> !GraphRequest.getExecutedRequests().isEmpty());
        GraphRequest post = GraphRequest.getExecutedRequests().get(0);
        assertEquals("/me", post.getGraphPath());
        assertEquals("LIKE to applaud my century! I ran over 5 km so I'm feeling tired!",
                post.getParameters().getString("message"));
    }

    /** An earlier run bought the Club level through the store and downloaded it. */
    private void ownDownloadedClubLevel() throws IOException {
        // The inventory and the flags are set together, so both the store and the preferences see
        // Club as owned and downloaded.
        host.own(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
        PreferenceManager.get(host.app).setClubLevelPurchased(true);
        PreferenceManager.get(host.app).setClubLevelDownloaded(true);
        for (int n = 1; n <= 6; n++) {
            File audio = new File(FileManager.getStageAudio("Club", "Stage_" + n));
            // The result of mkdirs is ignored because all six stage folders share one level
            // folder.
            audio.getParentFile().mkdirs();
            audio.createNewFile();
        }
    }

    /** Play, the level row, the stage rows (and the instruction box), OK: as the user starts a session. */
    private void openSession(int level, boolean instructions, int... stageRows) {
        // This must come before start, so the bind made for the session reaches the relay.
        recordAudioRequests();
        activity = host.start();
        click(R.id.activity_main_bottom_play_button);
        ListView levels = activity.findViewById(R.id.fragment_select_level_list_view);
        // The level list fills asynchronously; the wait ends once all four levels are there.
        Host.idleUntil(() -> levels.getAdapter().getCount() == 4);
        levels.performItemClick(levels.getAdapter().getView(level, null, levels), level, level);
        Host.idle();
        RecyclerView rows = activity.findViewById(R.id.fragment_choose_stage_recyclerlist_view);
        for (int row : stageRows) {
            // The row is scrolled into view and 50 ms of clock are run so it is laid out;
            // otherwise the view holder lookup returns null.
            rows.scrollToPosition(row);
            advance(50);
            rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.fragment_list_item_check_box).performClick();
        }
        if (instructions) {
            // This takes the first view with the checkbox id in the activity, which the test
            // relies on being the instruction box.
            activity.findViewById(R.id.fragment_list_item_check_box).performClick();
        }
        click(R.id.fragment_stage_chooser_ok_button);
        // Pressing OK must create exactly one track, the first one of the session.
        assertEquals(1, createdAudio.size());
    }

    /** The host's part: the service's binder answers the bind behind a hop that notes each CREATE_AUDIO path. */
    private void recordAudioRequests() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The binder comes from the service instance held by host.audio, and the relay forwards to
        // it.
        Messenger service = new Messenger(host.audio.get().onBind(new Intent(host.app, BatexAudioPlayerService.class)));
        // The relay handles messages on the main looper, so they are forwarded whenever the looper
        // idles.
        Messenger hop = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ServiceManager.CLIENT_MESSAGE.CREATE_AUDIO.ordinal()) {
                    createdAudio.add(msg.getData().getString(ServiceManager.AUDIO_PATH));
                }
                try {
                    // Message.obtain copies the message, including replyTo, because the original
                    // is recycled once handleMessage returns; the service therefore still answers
                    // the fragment directly.
                    service.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    // A failed send fails the test instead of being ignored.
                    throw new AssertionError(e);
                }
            }
        });
        // From here on, binding to the service component returns the relay's binder.
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, BatexAudioPlayerService.class), hop.getBinder());
    }

    private void answer(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is checked before the button is pressed, so a different dialog fails the test.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private void assertLabels(String previous, String next) {
        assertEquals(previous, text(R.id.fragment_stage_audio_back_button));
        assertEquals(next, text(R.id.fragment_stage_audio_next_button));
    }

    private void tapPlay() {
        click(R.id.fragment_stage_audio_media_button);
    }

    private int playImage() {
        // Gives the resource id the drawable was created from, so play and pause icons can be
        // compared as ids.
        return shadowOf(((ImageButton) activity.findViewById(R.id.fragment_stage_audio_media_button)).getDrawable()).getCreatedFromResId();
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward and runs every task due within that time, which is
        // also what moves the media player shadows forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
