/*
 * Robolectric tests that drive MainActivity's Purchase screen the way a user does: each test
 * starts the app through Host, opens the purchase list, taps rows, clicks dialog buttons and
 * answers permission requests, then checks row labels, lock icons, preference flags, toasts and
 * the download label. host.store.payFor lets a purchase of that SKU succeed, host.own puts a SKU
 * in the inventory, and deliverPurchase returns the completed purchase through onActivityResult.
 * The helpers share the activity and list fields, so openPurchase must run before rows, icon or
 * tap. Each permission request the app starts must be consumed in order by answerStorage, because
 * it reads the next started activity for result.
 */
package com.seldelia.batex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.iap.InAppPurchaseManager.IAP_ITEM_CODES;
import com.seldelia.batex.utils.FileManager;
import com.seldelia.batex.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Purchase section against the billing stand-in: rows from the store's inventory, unpaid and
 * paid purchases, owned-level prompts, restore and the storage checks, up to where the download
 * chain starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The permission that is granted on the shadow application and also reported back in the
     * permission-result intent.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The label shown when a chain of downloads begins at Junior; both buy-all and restore expect
     * it.
     */
    private static final String JUNIOR_LEG = "Downloading Junior stage 4,5 and 6 ..";
    /**
     * JUnit builds a new instance for each test, so every test gets its own Host; tearDown stops
     * it.
     */
    private final Host host = new Host();
    /**
     * Stays null until a test or openPurchase starts the app; openPurchase reuses an activity that
     * is already started, so inventory set up before start still applies.
     */
    private MainActivity activity;
    /**
     * Reassigned by openPurchase; rows, icon and tap all read it.
     */
    private ListView list;

    @Before
    public void setUp() {
        // A mounted card keeps the storage check passing; the space test later switches it to
        // read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test starts with 500 free MB; the space test lowers this to 30.
        freeMegabytes(500);
    }

    @After
    public void tearDown() {
        BatexApplication application = (BatexApplication) host.app;
        // The download manager is checked for null because a test may not have created one; a
        // running download is cancelled before the host stops.
        if (application.getDownloadManagerMod() != null) {
            application.getDownloadManagerMod().cancel();
        }
        host.stop();
    }

    @Test
    public void rowsAfterTheStoreAnswersOfferEveryLevelBuyAllAndRestore() {
        openPurchase();
        // With nothing owned there are four level rows, then "Buy all levels" at index 4 and
        // "Restore purchases" at index 5.
        assertEquals(Arrays.asList("Junior", "Club", "Pro", "International", "Buy all levels", "Restore purchases"), rows());
        // Only the first five rows are checked: the four levels and buy-all all still show their
        // icon.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, icon(i));
        }
    }

    @Test
    public void inventorySyncsWriteTheFlagsAndAnOwnedLevelTurnsBuyAllIntoRestoreAll() {
        // A stale Pro flag is set while no Pro SKU is owned, to show the sync clearing it.
        prefs().setProLevelPurchased(true);
        host.own(IAP_ITEM_CODES.SKU_BATEX_2);
        activity = host.start();
        // BatexApplication's sync answered when billing was set up, before the purchase
        assertFalse(prefs().isProLevelPurchased() || prefs().isClubLevelPurchased());

        // Opening Purchase asks the store for the inventory again. Now the owned Club SKU sets its
        // flag and the Pro flag stays cleared. Because a level is owned, buy-all and restore are
        // replaced by the single row "Restore all levels" at index 4.
        openPurchase();
        assertEquals(Arrays.asList("Junior", "Club", "Pro", "International", "Restore all levels"), rows());
        // Row 1 is Club: owned, so its icon is hidden, while Pro at row 2 still shows it.
        assertEquals(View.GONE, icon(1));
        assertEquals(View.VISIBLE, icon(2));
        assertTrue(prefs().isClubLevelPurchased());
        assertFalse(prefs().isProLevelPurchased());
    }

    @Test
    public void unpaidPurchaseOffersBuyAllFirstAndEndsCancelledWithNoFlagChanged() {
        openPurchase();
        // Tapping a level first offers buy-all; the negative button keeps the single-level
        // purchase, which ends cancelled because that SKU was never paid for.
        tap(1);
        assertTrue(dialogMessage().startsWith("Did you know that buying all levels in one go is cheaper"));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Purchasing cancel.", dialogTitle());

        tap(2);
        // The positive button on the same offer switches to buy-all, which is unpaid as well and
        // ends the same way.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Purchasing cancel.", dialogTitle());
        // No buy screen was launched at all, and no flag or icon changed.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(prefs().isClubLevelPurchased() || prefs().isProLevelPurchased() || prefs().isAllLevelPurchased());
        assertEquals(View.VISIBLE, icon(1));
    }

    @Test
    public void paidLevelPurchaseMarksTheRowAndStartsItsDownloadOnceStorageIsGranted() {
        // Paying before opening the screen makes the store complete this SKU when its buy screen
        // is answered.
        host.store.payFor("batex_level_club");
        openPurchase();
        tap(1);
        // Declining the buy-all offer buys Club on its own.
        click(DialogInterface.BUTTON_NEGATIVE);
        deliverPurchase();

        assertEquals("Purchased successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, icon(1));
        assertTrue(prefs().isClubLevelPurchased());
        assertFalse(prefs().isJuniorLevelStagesPurchased());
        // The "skustring" preference holds the SKU of the item just bought.
        assertEquals("batex_level_club", prefs().getString("skustring"));
        // After the purchase the app asks for storage with request code 1, and granting it starts
        // the Club download.
        answerStorage(1, true);
        assertEquals("Downloading Club level ...", downloadLabel());
    }

    @Test
    public void paidBuyAllMarksEveryLevelAndStartsTheChainAtJuniorOnceStorageIsGranted() {
        host.store.payFor("batex_all_levels");
        openPurchase();
        // Junior is tapped, but accepting the buy-all offer means the all-levels SKU is the one
        // bought.
        tap(0);
        click(DialogInterface.BUTTON_POSITIVE);
        deliverPurchase();

        assertEquals("Purchased successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().isJuniorLevelStagesPurchased() && prefs().isClubLevelPurchased()
                && prefs().isProLevelPurchased() && prefs().isInternationalLevelPurchased());
        // Rows 0 to 3 are the four levels, and all of them lose their icon.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.GONE, icon(i));
        }
        assertEquals("batex_all_levels", prefs().getString("skustring"));
        answerStorage(1, true);
        assertEquals(JUNIOR_LEG, downloadLabel());
    }

    @Test
    public void storageAnswersReachThePurchaseScreenOpenedFromALockedLevel() {
        host.store.payFor("batex_level_club");
        activity = host.start();
        // The request made at start, code 102, is denied so that the later request with code 1 is
        // the next one read.
        answerStorage(102, false);
        activity.findViewById(R.id.activity_main_bottom_play_button).performClick();
        Host.idle();
        ListView levels = activity.findViewById(R.id.fragment_select_level_list_view);
        // The level list fills asynchronously; the wait ends once it has its four levels.
        Host.idleUntil(() -> levels.getAdapter() != null && levels.getAdapter().getCount() == 4);
        // Tapping the locked Club level brings up a dialog whose positive button leads to the
        // purchase screen.
        levels.performItemClick(levels.getAdapter().getView(1, null, levels), 1, 1);
        Host.idle();
        click(DialogInterface.BUTTON_POSITIVE);
        list = activity.findViewById(R.id.fragment_purchase_levels_list_view);
        Host.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        tap(1);
        click(DialogInterface.BUTTON_NEGATIVE);
        deliverPurchase();

        answerStorage(1, false);
        // Denying storage after a purchase only shows a toast, and nothing is downloaded.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External Storage permission is required"));
        // Club is owned now, so tapping it offers the download again; accepting that asks for
        // storage with code 1 once more.
        tap(1);
        click(DialogInterface.BUTTON_POSITIVE);
        answerStorage(1, true);
        assertEquals("Downloading Club level ...", downloadLabel());
    }

    @Test
    public void ownedRowsSayUnlockedOrOfferTheDownloadAgain() throws Exception {
        host.own(IAP_ITEM_CODES.SKU_BATEX_1);
        host.own(IAP_ITEM_CODES.SKU_BATEX_2);
        // Junior is marked downloaded and its stage 4 to 6 files exist, so its row only reports
        // that it is unlocked.
        prefs().setJuniorLevelStagesDownloaded(true);
        for (int stage = 4; stage <= 6; stage++) {
            File audio = new File(FileManager.getStageAudio("Junior", "Stage_" + stage));
            // mkdirs and createNewFile must both return true, so none of these files or folders
            // may exist beforehand.
            assertTrue(audio.getParentFile().mkdirs() && audio.createNewFile());
        }
        File clubAudio = new File(FileManager.getStageAudio("Club", "Stage_1"));
        assertTrue(clubAudio.getParentFile().mkdirs() && clubAudio.createNewFile());
        // The parent of the audio file is the stage folder, and the folder above that is the Club
        // level folder.
        File club = clubAudio.getParentFile().getParentFile();
        openPurchase();

        tap(0);
        assertEquals("This level is already unlocked", dialogMessage());
        tap(1);
        assertEquals("This level is already unlocked, do you want to download Club again?", dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting the download again deletes the level's whole folder, records the SKU and asks
        // for storage with code 1.
        assertFalse(club.exists());
        assertEquals("batex_level_club", prefs().getString("skustring"));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void restoreAsksForStorageThenStartsTheChainOfTheOwnedLevels() {
        host.own(IAP_ITEM_CODES.SKU_BATEX_1);
        host.own(IAP_ITEM_CODES.SKU_BATEX_3);
        host.own(IAP_ITEM_CODES.SKU_BATEX_4);
        openPurchase();
        // With levels owned, row 4 is "Restore all levels"; tapping it asks for storage with code
        // 103 before any confirmation is shown.
        tap(4);
        answerStorage(103, true);
        assertEquals("Click YES to restore all the purchased levels", dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(JUNIOR_LEG, downloadLabel());
    }

    @Test
    public void restoreWithNothingOwnedSaysNothingToRestore() {
        // Storage is granted up front, so tapping restore goes straight to the inventory check.
        shadowOf(host.app).grantPermissions(STORAGE);
        openPurchase();
        // With nothing owned, "Restore purchases" stays at row 5.
        tap(5);
        assertEquals("Nothing to restore", dialogMessage());
    }

    @Test
    public void tooLittleSpaceOrAnUnwritableCardStopsBeforeTheStore() {
        // Both SKUs are paid, so any stop here comes from the storage checks and not from the
        // store.
        host.store.payFor("batex_level_junior");
        host.store.payFor("batex_all_levels");
        // 30 free MB is enough to raise the low-space dialog for one level and for buy-all alike.
        freeMegabytes(30);
        openPurchase();
        tap(0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Low space on memory card", dialogTitle());
        assertEquals("You need at least 20mb free memory to download this level", dialogMessage());
        // Row 4 is buy-all, which needs more space than a single level.
        tap(4);
        assertEquals("You need at least 120mb free memory to download this level", dialogMessage());
        // Neither attempt reached the store's buy screen.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // A read-only card fails the writability check and gives a toast instead of a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        tap(1);
        assertEquals("Can not download audio files check SD card.", ShadowToast.getTextOfLatestToast());
    }

    // --- host-side helpers ---

    /** Starts the app (the user denies the storage request made at start) and taps Purchase. */
    private void openPurchase() {
        if (activity == null) {
            activity = host.start();
        }
        // A request left queued from start-up is the one with code 102; denying it here keeps
        // later answerStorage calls lined up with the requests the purchase flow makes.
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
            answerStorage(102, false);
        }
        activity.findViewById(R.id.activity_main_bottom_purchase_button).performClick();
        Host.idle();
        list = activity.findViewById(R.id.fragment_purchase_levels_list_view);
        // The list only becomes visible later, so the helper idles until it is shown.
        Host.idleUntil(() -> list.getVisibility() == View.VISIBLE);
    }

    /** The store's buy screen confirms the pending purchase and answers the app. */
    private void deliverPurchase() {
        // The request code the app used to launch the buy screen; this is null, and the next line
        // fails, if no purchase was launched.
        ShadowActivity.IntentSenderRequest req = shadowOf(activity).getLastIntentSenderRequest();
        // RESULT_OK, together with the data host.store builds for the pending purchase, is sent
        // back to the activity under the same request code.
        shadowOf(activity).callOnActivityResult(req.requestCode, Activity.RESULT_OK, host.store.completeLastPurchase());
        Host.idle();
    }

    /** The user answers the storage permission dialog the app asked for with this request code. */
    private void answerStorage(int requestCode, boolean grant) {
        // Consumes the permission request, so each request can be answered only once.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // The shadow application is granted the permission before the result arrives, so a
        // permission check made by the app while handling the result agrees with it.
        if (grant) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // These are the extras the platform's permission screen returns; they carry one name and
        // one matching result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The result is delivered to the activity for the recorded request intent.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        Host.idle();
    }

    private static void freeMegabytes(int megabytes) {
        // The integer division runs first, so BLOCK_SIZE has to divide 1048576 exactly for the
        // block count to equal the requested megabytes.
        int blocks = megabytes * (1048576 / ShadowStatFs.BLOCK_SIZE);
        // Total is twice the free count, and the free and available block counts are equal.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Each row is built fresh, with no view to reuse, so its text reflects the adapter's
        // current state.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.fragment_list_item_text)).getText().toString());
        }
        return names;
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private int icon(int position) {
        return row(position).findViewById(R.id.fragment_list_item_icon).getVisibility();
    }

    private void tap(int position) {
        // The item id passed along is the position itself.
        list.performItemClick(row(position), position, position);
        Host.idle();
    }

    private String downloadLabel() {
        return ((TextView) activity.findViewById(R.id.fragment_purchase_levels_downloading_text)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Only the most recent dialog is read; earlier dialogs are ignored.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static void click(int button) {
        // Idling afterwards runs the button's handler and any work it posts before the test checks
        // anything.
        dialog().getButton(button).performClick();
        Host.idle();
    }

    private PreferenceManager prefs() {
        return PreferenceManager.get(host.app);
    }
}
