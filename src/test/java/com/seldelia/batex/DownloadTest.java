/*
 * Robolectric tests that drive the Purchase section end to end. Each test buys or restores levels
 * through Host's store, and the app then fetches stage audio over TLS from a local MediaServer
 * that serves files from a temporary folder. The tests check the progress texts, the exact order
 * of requested paths, the bytes written to external storage and the downloaded flags in
 * PreferenceManager. serve, path and bytes build the served files, while buy, own and tap drive
 * the UI. downloadUntil idles the main looper until an expected dialog message appears, and that
 * is where the asynchronous download work gets to finish.
 */
package com.seldelia.batex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.iap.InAppPurchaseManager;
import com.seldelia.batex.models.Level;
import com.seldelia.batex.utils.FileManager;
import com.seldelia.batex.utils.PreferenceManager;

import example.media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

/**
 * Level downloads through the Purchase section, from the media-server replacement on this machine
 * (stubs/test/example/media/MediaServer.java) at the addresses the app names.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Dialog messages the app shows when a level chain ends; downloadUntil waits for their exact
     * text.
     */
    private static final String CLUB_DONE = "Club level downloaded successfully.";
    private static final String ALL_DONE = "All purchased levels downloaded successfully.";
    private static final String FAILED = "An error occurred during file download,Please check your network connection and retry to download the update again";

    /**
     * Root folder the media server serves from; serve writes files under it and JUnit deletes it
     * after each test.
     */
    @Rule
    public final TemporaryFolder served = new TemporaryFolder();
    private final Host host = new Host();
    /**
     * Unique to each test instance and mixed into every served file's content, so assertLanded
     * cannot pass on a file left on storage by an earlier run.
     */
    private final String run = Long.toString(System.nanoTime());
    private MediaServer server;
    private MainActivity activity;
    private PreferenceManager prefs;

    @Before
    public void setUp() throws Exception {
        // The device: a mounted card with room, storage permission granted by the user.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Granted before the activity starts, so a runtime check finds the permission held and no
        // prompt interrupts the purchase flow.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Started before the activity so the first download request finds a listener; tests that
        // need it down stop it themselves.
        server = startServer();
        prefs = PreferenceManager.get(host.app);
    }

    @After
    public void tearDown() {
        // This field always points at the latest server, including one a test restarted.
        server.stop();
        host.stop();
    }

    @Test
    public void buyingClubDownloadsItsSixStagesInOrderAndPlayOpensThem() throws Exception {
        serve("Club", 1, 2, 3, 4, 5, 6);
        ListView list = openPurchase();
        // Club is the second purchase row, at index 1.
        buy("batex_level_club", list, 1);
        List<String> stages = downloadUntil(CLUB_DONE);

        // Polls can miss intermediate stage texts, so only their order and endpoints are checked.
        assertIncreasing(stages, "Stage: 1", "Stage: 6");
        assertEquals("100%", text(R.id.fragment_purchase_levels_progress_downloading_text));
        // The requested paths pin both the set of files and their strict order: one request per
        // stage, one stage at a time.
        assertEquals(paths("Club", 1, 2, 3, 4, 5, 6), server.requestedPaths());
        assertLanded("Club", 1, 2, 3, 4, 5, 6);
        assertTrue(prefs.isClubLevelDownloaded());

        // Dismissing the success dialog returns to a rebuilt purchase list, which should now mark
        // Club as purchased and available.
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        ListView again = waitForPurchaseList();
        Level club = (Level) again.getAdapter().getItem(1);
        assertTrue(club.isPurchased() && club.isAvailable());

        activity.findViewById(R.id.activity_main_bottom_play_button).performClick();
        Host.idle();
        ListView levels = activity.findViewById(R.id.fragment_select_level_list_view);
        Host.idleUntil(() -> levels.getAdapter().getCount() == 4);
        // Opening Club from Play must list the six downloaded stages in the stage chooser.
        levels.performItemClick(levels.getAdapter().getView(1, null, levels), 1, 1);
        Host.idle();
        RecyclerView stageList = activity.findViewById(R.id.fragment_choose_stage_recyclerlist_view);
        assertEquals(6, stageList.getAdapter().getItemCount());
    }

    @Test
    public void juniorDownloadsOnlyStagesFourToSix() throws Exception {
        // Only stages 4 to 6 are served for Junior; any request for stages 1 to 3 would show up in
        // requestedPaths and fail the equality check.
        serve("Junior", 4, 5, 6);
        buy("batex_level_junior", openPurchase(), 0);
        List<String> stages = downloadUntil("Junior level downloaded successfully.");

        assertIncreasing(stages, "Stage: 4", "Stage: 6");
        assertEquals(paths("Junior", 4, 5, 6), server.requestedPaths());
        assertLanded("Junior", 4, 5, 6);
        assertTrue(prefs.isJuniorLevelStagesDownloaded());
    }

    @Test
    public void buyAllDownloadsJuniorClubProInternationalInTurn() throws Exception {
        serve("Junior", 4, 5, 6);
        serve("Club", 1, 2, 3, 4, 5, 6);
        serve("Pro", 1, 2, 3, 4, 5, 6);
        serve("International", 1, 2, 3, 4, 5, 6);
        // Row 4 is the buy-all row, so buy skips the buy-all offer dialog.
        buy("batex_all_levels", openPurchase(), 4);
        downloadUntil(ALL_DONE);

        // Levels are fetched one after another in list order, starting with Junior and never
        // interleaved.
        List<String> expected = paths("Junior", 4, 5, 6);
        expected.addAll(paths("Club", 1, 2, 3, 4, 5, 6));
        expected.addAll(paths("Pro", 1, 2, 3, 4, 5, 6));
        expected.addAll(paths("International", 1, 2, 3, 4, 5, 6));
        assertEquals(expected, server.requestedPaths());
        // Landed bytes are checked for the last level only; the earlier levels are checked through
        // their preference flags.
        assertLanded("International", 1, 2, 3, 4, 5, 6);
        assertTrue(prefs.isJuniorLevelStagesDownloaded() && prefs.isClubLevelDownloaded()
                && prefs.isProLevelDownloaded() && prefs.isInternationalLevelDownloaded() && prefs.isAllLevelDownloaded());
    }

    @Test
    public void restoreDownloadsBothOwnedLevelsAndReportsAll() throws Exception {
        // Started first because own needs the activity in order to route the purchase result.
        activity = host.start();
        own(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_2);
        own(InAppPurchaseManager.IAP_ITEM_CODES.SKU_BATEX_3);
        serve("Club", 1, 2, 3, 4, 5, 6);
        serve("Pro", 1, 2, 3, 4, 5, 6);
        ListView list = openPurchase();
        tap(list, 4); // the buy-all row, relabelled "restore all" once a level is owned
        // Confirming the restore fetches only the owned levels; Junior and International are
        // neither served nor requested.
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        downloadUntil(ALL_DONE);

        List<String> expected = paths("Club", 1, 2, 3, 4, 5, 6);
        expected.addAll(paths("Pro", 1, 2, 3, 4, 5, 6));
        assertEquals(expected, server.requestedPaths());
        assertLanded("Pro", 1, 2, 3, 4, 5, 6);
        assertTrue(prefs.isClubLevelDownloaded() && prefs.isProLevelDownloaded());
    }

    @Test
    public void missingFileEndsTheChainWithTheLevelsFailureAndCancelClearsTheProgress() throws Exception {
        // Stage 3 is left out, so its request finds no file and the chain should stop there.
        serve("Club", 1, 2, 4, 5, 6);
        buy("batex_level_club", openPurchase(), 1);
        downloadUntil(FAILED);

        // The failure dialog is titled with the level that failed.
        assertEquals("Club", shadowOf(latest()).getTitle().toString());
        // The request for stage 3 is the last one, so nothing is fetched after a failure.
        assertEquals(paths("Club", 1, 2, 3), server.requestedPaths());
        assertFalse(prefs.isClubLevelDownloaded());
        ProgressBar bar = activity.findViewById(R.id.fragment_purchase_levels_progressBar1);
        List<TextView> texts = new ArrayList<>();
        for (int id : new int[] {R.id.fragment_purchase_levels_downloading_text,
                R.id.fragment_purchase_levels_progress_downloading_text, R.id.fragment_purchase_levels_progress_stagename_downloading_text}) {
            texts.add(activity.findViewById(id));
            // Every progress text still holds something while the failure dialog is up; the views
            // are kept so the test can check that cancelling clears them.
            assertFalse(texts.get(texts.size() - 1).getText().toString().isEmpty());
        }
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The negative button cancels, and must hide the bar, blank every progress text and
        // re-enable taps on the list.
        clickLatest(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, bar.getVisibility());
        for (TextView text : texts) {
            assertEquals("", text.getText().toString());
        }
        assertTrue(waitForPurchaseList().getOnItemClickListener() != null);
    }

    @Test
    public void serverDownEndsTheChainWithTheLevelsFailureAndRetryDownloadsItAgain() throws Exception {
        // With nothing listening, the first request cannot connect.
        server.stop();
        buy("batex_level_club", openPurchase(), 1);
        downloadUntil(FAILED);
        assertEquals("Club", shadowOf(latest()).getTitle().toString());
        assertFalse(prefs.isClubLevelDownloaded());

        // A new server over the same served folder; the failure dialog's positive button then
        // retries the same level.
        server = startServer();
        serve("Club", 1, 2, 3, 4, 5, 6);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        downloadUntil(CLUB_DONE);
        assertLanded("Club", 1, 2, 3, 4, 5, 6);
        assertTrue(prefs.isClubLevelDownloaded());
    }

    @Test
    public void whileADownloadRunsTapsAreIgnoredAndARecreatedViewShowsItsProgress() throws Exception {
        serve("Club", 1, 2, 3, 4, 5, 6);
        ListView list = openPurchase();
        buy("batex_level_club", list, 1);
        // Ion's results wait for the main looper: the download keeps running while it is not idled.
        AlertDialog before = latest();
        // Tapping Pro mid-download must open no dialog, so the latest dialog is still the same
        // instance.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertTrue(before == latest());

        // Switching to Play and back rebuilds the purchase view; executePendingTransactions is
        // used instead of idling so the download's callbacks stay queued.
        activity.findViewById(R.id.activity_main_bottom_play_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.activity_main_bottom_purchase_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ProgressBar bar = activity.findViewById(R.id.fragment_purchase_levels_progressBar1);
        ListView shown = activity.findViewById(R.id.fragment_purchase_levels_list_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Downloading Club level ...", text(R.id.fragment_purchase_levels_downloading_text));
        // A null listener is how the rebuilt list blocks taps while the download runs.
        assertNull(shown.getOnItemClickListener());

        downloadUntil(CLUB_DONE);
        // After completion, the recreated view shows the final stage and a full bar.
        assertEquals("Stage: 6", text(R.id.fragment_purchase_levels_progress_stagename_downloading_text));
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void backKeyYesCancelsTheRunningDownloadAndLeaves() throws Exception {
        // The download's address is taken over by a raw TLS socket that accepts the connection and
        // never replies.
        server.stop();
        // A media server that takes the request and never answers: the download keeps running.
        SSLContext tls = MediaServer.tls(new File("target/tls/server.p12"), password());
        // Backlog of one on loopback port 443; the ten-second accept timeout keeps the test from
        // hanging if no request ever arrives.
        try (ServerSocket held = tls.getServerSocketFactory().createServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
            held.setSoTimeout(10000);
            buy("batex_level_club", openPurchase(), 1);
            Socket download = held.accept();
            download.setSoTimeout(5000);
            InputStream request = download.getInputStream();
            // Reading one byte shows the request has begun, so the download is mid-flight when
            // back is pressed.
            request.read();
            activity.onBackPressed();
            activity.onBackPressed();
            assertEquals("Would you like to cancel the download?", shadowOf(latest()).getMessage().toString());
            clickLatest(DialogInterface.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
            // Reading to the end tells whether the app closed the connection: a five-second read
            // timeout means it stayed open, while -1 or any other IOException means it was closed.
            try {
                while (request.read() != -1) {
                    // the rest of the request, then its end
                }
            } catch (SocketTimeoutException open) {
                throw new AssertionError("the download's connection stayed open");
            } catch (IOException closed) {
                // ended without a goodbye
            }
        }
    }

    /**
     * Every call builds a server over the same temporary root and TLS key store, so a restarted
     * server can serve files written into that root.
     */
    private MediaServer startServer() throws Exception {
        return new MediaServer(served.getRoot(), new File("target/tls/server.p12"), password());
    }

    private static char[] password() {
        // The build makes both stores with one password.
        return System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    }

    /** The media server's files for these stages, named as the app's addresses name them. */
    private void serve(String level, int... stages) throws Exception {
        for (int stage : stages) {
            File file = new File(served.getRoot(), path(level, stage));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes(level, stage));
        }
    }

    private static String path(String level, int stage) {
        // Even stages of Junior and Club carry a V2 suffix. For example, Club stage 4 gives
        // /batex/Club/04 BATEX Club Stage 4 V2.m4a, while Pro stage 4 gives /batex/Pro/04 BATEX
        // Pro Stage 4.m4a.
        boolean v2 = (level.equals("Junior") || level.equals("Club")) && stage % 2 == 0;
        return String.format("/batex/%s/%02d BATEX %s Stage %d%s.m4a", level, stage, level, stage, v2 ? " V2" : "");
    }

    private static List<String> paths(String level, int... stages) {
        List<String> paths = new ArrayList<>();
        for (int stage : stages) {
            paths.add(path(level, stage));
        }
        return paths;
    }

    private byte[] bytes(String level, int stage) {
        // The content names the level, the stage and the run, so every file differs and a file
        // written to the wrong place fails the byte comparison.
        return (level + " stage " + stage + " audio " + run).getBytes();
    }

    private void assertLanded(String level, int... stages) throws Exception {
        for (int stage : stages) {
            // The landing path comes from the app's own FileManager, so the check follows wherever
            // the app stores stage audio.
            File file = new File(FileManager.getStageAudio(level, "Stage_" + stage));
            assertArrayEquals(file.getPath(), bytes(level, stage), Files.readAllBytes(file.toPath()));
        }
    }

    /** The levels seen in "Stage: n" go up from first to last. */
    private static void assertIncreasing(List<String> seen, String first, String last) {
        assertEquals(last, seen.get(seen.size() - 1));
        // A copy is sorted in natural string order so that seen keeps its arrival order for the
        // comparison; with single-digit stages this matches numeric order.
        List<String> sorted = new ArrayList<>(seen);
        sorted.sort(null);
        assertEquals(sorted, seen);
        // The first text seen may be later than first, because early stages can finish between
        // polls; for example, a list starting at Stage: 2 passes when first is Stage: 1.
        assertTrue(seen.toString(), seen.get(0).compareTo(first) >= 0);
    }

    private ListView openPurchase() {
        // Started only once, so a test that already started the activity, such as the restore
        // test, reuses it.
        if (activity == null) {
            activity = host.start();
        }
        activity.findViewById(R.id.activity_main_bottom_purchase_button).performClick();
        return waitForPurchaseList();
    }

    private ListView waitForPurchaseList() {
        Host.idle();
        ListView list = activity.findViewById(R.id.fragment_purchase_levels_list_view);
        // Waits until the list is visible, which these tests take as the section being ready to
        // tap.
        Host.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static void tap(ListView list, int position) {
        // The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    /** The store answers paid for the SKU; tapping its row with nothing owned yet buys it. */
    private void buy(String sku, ListView list, int position) {
        // The store is primed before the tap, so the purchase the tap starts is answered as paid.
        host.store.payFor(sku);
        tap(list, position);
        if (position < 4) {
            clickLatest(DialogInterface.BUTTON_NEGATIVE); // the buy-all offer's CANCEL buys the level itself
        }
        // The purchase launch is recorded as an IntentSender request; returning its request code
        // with RESULT_OK and the store's completed purchase data finishes it as a real purchase
        // screen would.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, host.store.completeLastPurchase());
    }

    /** Owned before the Purchase section opens: the store's purchase run through the app's manager. */
    private void own(InAppPurchaseManager.IAP_ITEM_CODES item) {
        host.store.payFor(item.toString());
        // Starts the purchase through the app's own manager without using the UI, then completes
        // it the same way buy does.
        InAppPurchaseManager.getInstance(activity).purchaseItem(activity, item);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, host.store.completeLastPurchase());
        // Idled so the purchase result is handled before the Purchase section opens.
        Host.idle();
    }

    /**
     * Idles the main looper (where Ion delivers progress and results) until a dialog with this
     * message shows; returns the "Stage: n" texts seen on the way, each change once.
     */
    private List<String> downloadUntil(String message) {
        List<String> seen = new ArrayList<>();
        Supplier<String> stage = () -> text(R.id.fragment_purchase_levels_progress_stagename_downloading_text);
        Host.idleUntil(() -> {
            String now = stage.get();
            // A stage text is recorded only when it differs from the last one recorded, so
            // repeated polls of one stage add a single entry.
            if (now.startsWith("Stage") && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now))) {
                seen.add(now);
            }
            AlertDialog dialog = latest();
            // The dialog must still be showing, so an already dismissed dialog with the same
            // message does not end the wait.
            return dialog != null && dialog.isShowing() && message.contentEquals(shadowOf(dialog).getMessage());
        });
        return seen;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickLatest(int button) {
        // Idled after the click so the button's handler and the work it starts run before the next
        // assertion.
        latest().getButton(button).performClick();
        Host.idle();
    }
}
