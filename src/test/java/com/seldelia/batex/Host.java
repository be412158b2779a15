/*
 * Prepares, for each test, the process-wide state that a Robolectric run of the app needs, and
 * drives the app the way a user would. The constructor must run before any activity starts. It
 * clears cached singletons, registers binders so the app's bindService calls reach the billing
 * object and the audio service, and gives every media source a fixed length. It also empties the
 * Batex folder. own() belongs before start(), stop() ends what start() and the constructor
 * created, and idle() and idleUntil() drain the main looper between a test's steps.
 */
package com.seldelia.batex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.StoreBillingStandIn;
import com.facebook.FacebookSdk;
import com.seldelia.batex.Activities.MainActivity;
import com.seldelia.batex.iap.InAppPurchaseManager;
import com.seldelia.batex.service.BatexAudioPlayerService;
import com.seldelia.batex.utils.FileManager;
import com.seldelia.batex.utils.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, as a device and the store would do it: the billing
 * stand-in and the audio service answer the app's binds, every audio data source has a length, and
 * the process-wide singletons and the app's storage start fresh as in a new process.
 */
public final class Host {
    /**
     * Length in milliseconds that the media info provider reports for every data source, so each
     * prepared player lasts five seconds.
     */
    public static final int AUDIO_LENGTH_MS = 5000;

    public final Application app;
    public final StoreBillingStandIn store;
    public final ServiceController<BatexAudioPlayerService> audio;
    /**
     * Stays null until start() sets it, and stop() checks it, so a test that never started the
     * activity still tears down the service.
     */
    public ActivityController<MainActivity> controller;

    public Host() {
        // Nulling the static fields means nothing cached in them by an earlier test in this JVM is
        // handed to this test.
        resetStatic(PreferenceManager.class, "_prefs");
        resetStatic(EventBus.class, "defaultInstance");
        FacebookSdk.reset();
        app = RuntimeEnvironment.getApplication();
        store = new StoreBillingStandIn(app);
        // Binding with the store's bind intent now connects to this object's binder under
        // COMPONENT, instead of finding no installed service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                StoreBillingStandIn.bindIntent(), StoreBillingStandIn.COMPONENT, store);
        // The service is created once here, and every bind for its component gets this same
        // binder, so the app and the tests share one instance whose player field the tests read.
        audio = Robolectric.buildService(BatexAudioPlayerService.class).create();
        IBinder binder = audio.get().onBind(new Intent(app, BatexAudioPlayerService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BatexAudioPlayerService.class), binder);
        // Every data source reports AUDIO_LENGTH_MS and a preparation delay of 0, so players
        // prepare without waiting on the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(AUDIO_LENGTH_MS, 0));
        // FileManager fixes its Batex folder once per process, Robolectric gives each test a new
        // external storage: point this test's storage at the app's folder and empty it.
        File batex = new File(FileManager.getStageAudio("x", "y")).getParentFile().getParentFile().getParentFile();
        // Making the Batex folder's parent the external storage root means
        // Environment.getExternalStorageDirectory() plus "Batex" names the folder FileManager
        // uses, which the tests' own stage paths rely on.
        ShadowEnvironment.setExternalStorageDirectory(batex.getParentFile().toPath());
        // Only the folder's contents are removed; the folder itself stays.
        clear(batex);
    }

    /**
     * The buyer owns the item before the app's screens start: a test's own call makes the store
     * answer paid, and the purchase runs through the app's InAppPurchaseManager.
     */
    public void own(InAppPurchaseManager.IAP_ITEM_CODES item) {
        // The store is told first, so its answer to the purchase made below is a paid item.
        store.payFor(item.toString());
        InAppPurchaseManager billing = InAppPurchaseManager.getInstance(app);
        billing.startSetUp();
        // Runs whatever set-up posted to the main looper before the purchase is attempted.
        idle();
        // A plain throwaway activity launches the purchase flow, because the app's own screens are
        // not started yet.
        Activity buyer = Robolectric.buildActivity(Activity.class).setup().get();
        billing.purchaseItem(buyer, item);
        ShadowActivity.IntentSenderRequest request = shadowOf(buyer).getLastIntentSenderRequest();
        // The purchase flow asked for an IntentSender result; its request code is fed back with
        // RESULT_OK and the store's completed purchase data, the hand-off a device makes once the
        // buyer confirms.
        billing.onActivityResult(request.requestCode, Activity.RESULT_OK, store.completeLastPurchase());
    }

    public MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, and idle() then
        // drains what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it), 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is measured in real time because the awaited work may run on other threads,
        // which the looper's clock does not drive.
        long end = System.currentTimeMillis() + 10000;
        // The condition is first tested after an idle, so work already posted counts before any
        // sleep.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // A short sleep gives other threads time to post their results before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /** Ends the audio service's progress threads and the activity, as leaving the app does. */
    public void stop() {
        if (controller != null) {
            // The activity goes through pause, stop and destroy in the order a real exit uses, and
            // only then is the service destroyed.
            controller.pause().stop().destroy();
        }
        audio.destroy();
    }

    /**
     * Works depth-first: a child's contents go before the child, since File.delete cannot remove a
     * non-empty directory. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void clear(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child);
                child.delete();
            }
        }
    }

    /**
     * Sets a static field to null through reflection, even a private one. Any lookup or access
     * failure aborts the test's set-up with IllegalStateException.
     */
    private static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
