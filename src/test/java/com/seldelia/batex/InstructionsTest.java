/*
 * Drives the Instructions section of MainActivity through Host and checks its pager, its links,
 * its audio and its image zoom. Each test starts the app, subscribes itself to the default
 * EventBus so every MediaPlayerEvent is recorded as "fragments action" text, and opens the
 * section. Assertions then compare that recorded list, the service's player state read by
 * reflection, and the views. playAudio() is the shared way to start playback and fixes the
 * expected first event. tearDown() stops the activity and service and resets Robolectric's static
 * data-source state, so the next test begins clean.
 */
package com.seldelia.batex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.seldelia.batex.Activities.BasePagerAdapter;
import com.seldelia.batex.Activities.InstructionsFragment;
import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.Activities.MediaPlayerEvent;
import com.seldelia.batex.Activities.MediaPlayerState;
import com.seldelia.batex.helper.CustomViewPager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own Host and
     * therefore its own fresh process-wide state.
     */
    private final Host host = new Host();
    /**
     * Recorded events, compared through List.toString(), so one play gives "[INSTRUCTION 1]".
     */
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;

    @After
    public void tearDown() {
        host.stop();
        // The file-descriptor transform set in the audio test is static in DataSource and would
        // otherwise carry into later tests.
        DataSource.reset();
    }

    @Subscribe
    public void onEvent(MediaPlayerEvent event) {
        // Each event is stored as its fragments value, a space, then its action, matching the
        // strings the assertions expect.
        events.add(event.fragments + " " + event.mMediaAction);
    }

    /** Starts the app, listens to the EventBus as the fragments do, and opens Instructions. */
    private void openInstructions() {
        activity = host.start();
        // Registering after start() leaves start-up events out of the list, and the tests also
        // clear it before the actions they check.
        EventBus.getDefault().register(this);
        activity.findViewById(R.id.activity_main_bottom_instruction_button).performClick();
        Host.idle();
    }

    private CustomViewPager pager() {
        return activity.findViewById(R.id.fragment_instruction_view_pager);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.fragment_instruction_page_numbers)).getText().toString();
    }

    @Test
    public void sevenPagesLabelFollowsThePageAndRecreationKeepsIt() {
        openInstructions();
        assertEquals(7, pager().getAdapter().getCount());
        assertEquals("Page 1 of 7", label());
        // Moves from index 1 to 6 and checks the one-based label after each step, so index i shows
        // "Page i+1 of 7".
        for (int i = 1; i < 7; i++) {
            pager().setCurrentItem(i);
            Host.idle();
            assertEquals("Page " + (i + 1) + " of 7", label());
        }
        // Index 3 is left selected before recreation, which must come back as "Page 4 of 7".
        pager().setCurrentItem(3);
        Host.idle();

        host.controller.recreate();
        Host.idle();
        // recreate() builds a new MainActivity, so the field is re-read; the old instance's views
        // would still show the old state.
        activity = host.controller.get();
        assertEquals(3, pager().getCurrentItem());
        assertEquals("Page 4 of 7", label());
    }

    @Test
    public void tutorialHintHidesWhenTapped() {
        openInstructions();
        View hint = activity.findViewById(R.id.fragment_instruction_tutorial_swipe_image_holder);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // One tap on the hint is enough to hide it, as GONE rather than INVISIBLE.
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void linksOpenTheirAddressesAndSendTheirEvents() {
        openInstructions();
        int[] buttons = {R.id.fragment_instruction_page_one_button1, R.id.fragment_instruction_page_one_button3,
                R.id.fragment_instruction_page_one_button4, R.id.fragment_instruction_page_one_button5};
        String[] urls = {"http://short.cricket-training.example/pufddb",
                "https://www.cricket-training.example/files/pvbatex/PVBatex Instruction Manual.pdf",
                "https://www.cricket-training.example/PVBatex", "http://short.cricket-training.example/xdpvzk"};
        String[] labels = {"Demo videos link opened", "Instruction manual link opened",
                "Training tips link opened", "Cricket sports science link opened"};
        // The tracker's list of sent hits is read after each click, and its newest entry must
        // belong to the click just made.
        List<Map<String, String>> hits = ((BatexApplication) host.app)
                .getTracker(BatexApplication.TrackerName.APP_TRACKER).getSentHits();
        events.clear();
        for (int i = 0; i < 4; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
            Map<String, String> hit = hits.get(hits.size() - 1);
            assertEquals("Link", hit.get("category"));
            assertEquals("Click", hit.get("action"));
            assertEquals(labels[i], hit.get("label"));
        }
        // The links send analytics hits but post no media events, so the recorded list stays
        // empty.
        assertEquals("[]", events.toString());

        // With a browser that takes Chrome's scheme, the link goes to it.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("googlechrome");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chrome);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chrome, filter);
        activity.findViewById(buttons[2]).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("googlechrome://navigate?url=" + urls[2], intent.getDataString());
        assertEquals("com.android.chrome", intent.getPackage());

        // While the audio instructions play, a link stops them first.
        MediaPlayer player = playAudio();
        // The link click stops playback: after idle() the service's player has reached END, the
        // state a released player is in.
        activity.findViewById(buttons[0]).performClick();
        Host.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void audioButtonPlaysAndStopsTheInstructionsThroughTheService() throws IOException {
        // Asset descriptors carry no file path here, so the transform turns each one into a key
        // from its offset. Equal assets then give equal DataSource values, and the comparison
        // below can match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package file at " + offset);
        openInstructions();
        InstructionsFragment fragment = (InstructionsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("InstructionFragment");
        MediaPlayer player = playAudio();
        // The expected source is built the same way from the asset the app plays.
        AssetFileDescriptor asset = activity.getAssets().openFd("instructions.m4a");
        assertEquals(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                shadowOf(player).getDataSource());
        assertEquals(MediaPlayerState.PLAYING, field(fragment, "mPlayerState"));

        // The same button toggles: this second tap adds INSTRUCTION 3 after the INSTRUCTION 1 that
        // playAudio recorded.
        activity.findViewById(R.id.fragment_instruction_page_one_button2).performClick();
        Host.idle();
        assertEquals("[INSTRUCTION 1, INSTRUCTION 3]", events.toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(MediaPlayerState.STOPPED, field(fragment, "mPlayerState"));
        // The service released that player on STOP and made a new one for the next tap.
        assertNotSame(player, playAudio());
    }

    @Test
    public void leavingTheSectionStopsTheAudio() {
        openInstructions();
        MediaPlayer player = playAudio();
        // Leaving for Home posts the same stop event as a second tap and ends the player.
        activity.findViewById(R.id.activity_main_bottom_home_button).performClick();
        Host.idle();
        assertEquals("[INSTRUCTION 1, INSTRUCTION 3]", events.toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void zoomScalesTheImageUpAndHoldsThePagerUntilTapped() {
        openInstructions();
        CustomViewPager pager = pager();
        // Passing false for smooth scrolling jumps straight to index 1, so the page's view exists
        // once the looper idles.
        pager.setCurrentItem(1, false);
        Host.idle();
        View page = ((BasePagerAdapter) pager.getAdapter()).getItem(1).getView();
        View holder = page.findViewById(R.id.fragment_instruction_page_image_holder);
        View zoom = page.findViewById(R.id.fragment_instruction_page_image_zoom_button);
        View background = page.findViewById(R.id.fragment_instruction_page_image_view_zoom_background);
        // The grey that the zoom background must fade to, taken from the app's colour resources.
        int grey = activity.getColor(R.color.fragment_instruction_page_image_view_zoom_background_view_color);

        zoom.performClick();
        // Zoom animations only advance when the looper clock moves; idle() alone would leave them
        // at their start values.
        runAnimations();
        assertTrue(holder.getScaleX() > 1 && holder.getScaleY() > 1);
        assertEquals(View.GONE, zoom.getVisibility());
        // The background fades through a TransitionDrawable whose second layer holds the grey
        // target colour.
        assertEquals(grey, ((ColorDrawable) ((TransitionDrawable) background.getBackground()).getDrawable(1)).getColor());
        // The swipe does not page; the finger lifts on the grey background, a tap that zooms out.
        swipe(pager);
        // The page stays at index 1, because the zoomed state keeps the pager from paging.
        assertEquals(1, pager.getCurrentItem());
        runAnimations();
        assertZoomedOut(holder, zoom);
        // After zooming out, the background is a plain ColorDrawable of colour 0, which is fully
        // transparent.
        assertEquals(0, ((ColorDrawable) background.getBackground()).getColor());

        zoom.performClick();
        runAnimations();
        // A tap on the image itself also zooms out, as tapping the background did.
        page.findViewById(R.id.fragment_instruction_page_image_view).performClick();
        runAnimations();
        assertZoomedOut(holder, zoom);
        // Once zoomed out, tapping the image or the background again changes nothing.
        for (View tapped : new View[] {page.findViewById(R.id.fragment_instruction_page_image_view), background}) {
            tapped.performClick();
            runAnimations();
            assertZoomedOut(holder, zoom);
        }
        swipe(pager);
        // Zoomed out, the same swipe pages from index 1 to 2, labelled "Page 3 of 7".
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Page 3 of 7", label());
    }

    private static void assertZoomedOut(View holder, View zoom) {
        // A 0.001 tolerance allows for float rounding at the end of the scale animation.
        assertEquals(1f, holder.getScaleX(), 0.001f);
        assertEquals(1f, holder.getScaleY(), 0.001f);
        assertEquals(View.VISIBLE, zoom.getVisibility());
    }

    /** Taps the page-one audio button and returns the service's player, once it plays. */
    private MediaPlayer playAudio() {
        // The service's player is read by reflection before the tap, and it must already be
        // PREPARED: the service prepares it ahead of any play.
        MediaPlayer player = (MediaPlayer) field(host.audio.get(), "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        // Clearing first means exactly one event must follow the tap.
        events.clear();
        activity.findViewById(R.id.fragment_instruction_page_one_button2).performClick();
        Host.idle();
        assertEquals("[INSTRUCTION 1]", events.toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        return player;
    }

    /** The nineoldandroids animations run on the main looper's clock. */
    private static void runAnimations() {
        // Moves the main looper's clock on by 1000 ms and runs everything due by then, which
        // completes any animation no longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** A finger swipe from right to left across the pager. */
    private static void swipe(View pager) {
        // All events share one down time; the moves come 10 ms apart and the lift 10 ms after the
        // last move, so the gesture is a quick fling.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() - 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten steps of width/14 cover 10/14 of the width. With a 1400 px pager, x runs from
            // 1390 down to 390.
            x -= pager.getWidth() / 14f;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the pager's scroll or zoom-out work posted by the lift run before the caller
        // asserts.
        Host.idle();
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's runtime class, so the field must be
            // declared there and not in a superclass.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
