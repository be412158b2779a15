/*
 * Runs the app's main screen: one fragment holder whose content is switched by five bottom-bar
 * buttons, by FragmentChangeEvent posts received in onEvent, and by replaying saved state after
 * recreation. Most add...Fragment methods follow the same steps: post a stop for instruction
 * audio, set the background and logos, mark their BottomBarButton active and the rest inactive,
 * replace the holder's fragment under a fixed tag, and record the section in mCurrentFragment. A
 * stage session counts as running whenever a fragment tagged "StageFragment" exists. While it
 * does, the Home, Instruction, Purchase and Facebook buttons and Back go through a confirmation
 * dialog that then calls onEvent. onSaveInstanceState stores the section and its arguments, which
 * onRestoreInstanceState feeds back into the same add methods, while login results, billing
 * results and permission answers are passed on to the managers and fragments that asked for them.
 */
package com.seldelia.batex.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.seldelia.batex.BatexApplication;
import com.seldelia.batex.R;
import com.seldelia.batex.iap.InAppPurchaseManager;
import com.seldelia.batex.models.Stage;
import com.seldelia.batex.utils.ActivityUtils;
import com.seldelia.batex.utils.CONFIG;
import com.seldelia.batex.utils.FacebookManager;
import com.seldelia.batex.utils.FragmentChangeEvent;
import com.seldelia.batex.utils.PreferenceManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered on the default EventBus from onCreate until onDestroy, so a FragmentChangeEvent
 * posted by any fragment in that time reaches onEvent and changes the section shown here.
 */
public final class MainActivity extends AppCompatActivity {

    private static final String CURRENT_FRAGMENT_KEY = "current_fragment_key";
    private static final String TAG = "###" + MainActivity.class.getSimpleName() + "###";
    @BindView(R.id.activity_main_root_view)
    RelativeLayout activityMainRootView;

    ImageView mMainBatexLogo;
    View mTopLayoutHolder;
    ImageButton mHomeButton;
    ImageButton mInstructionButton;
    ImageButton mPlayButton;
    ImageButton mPurchaseButton;
    ImageButton mFacebookButton;
    ImageView mSponsorOne;
    ImageView mSponsorTwo;
    AdView mAdView;
    RelativeLayout mRootLayout;

    /**
     * Section shown last. It is saved as an ordinal and turned back with FRAGMENTS.values()[n], so
     * reordering the enum constants would reopen a different section after recreation. It starts
     * as HOME to match the HomeFragment that onCreate adds and the Home button it activates.
     */
    private FragmentChangeEvent.FRAGMENTS mCurrentFragment = FragmentChangeEvent.FRAGMENTS.HOME;
    /**
     * Arguments needed to rebuild the STAGES or STAGE section; only addStagesListFragment and
     * addStageInfoFragment clear and refill it. The other add methods leave it untouched, so it
     * may still hold an old stage list while another section is current, but restore reads it only
     * when the saved section is STAGES or STAGE.
     */
    private Bundle mData = new Bundle();
    /**
     * Each wraps an ImageButton with its normal and activated drawables. Besides the look, the
     * activated flag is the "already showing" test the click handlers use to skip re-adding the
     * same section.
     */
    private BottomBarButton mHomeBottomButton, mInstructionBottomButton, mPlayBottomButton, mPurchaseBottomButton, mFacebookBottomButton;
    private Tracker tracker;
    private Handler mHandler = new Handler();
    /**
     * True during the 2000 ms after a first Back press that no session or stage list handled; a
     * second press inside that window exits.
     */
    private boolean doubleBackToExitPressedOnce;
    private BatexApplication batexApplication;
    private PreferenceManager preferenceManager;

    CallbackManager callbackManager;

    /**
     * Created in onCreate and reused by addPurchaseFragment, so that path shows the same instance
     * each time, while addPurchaseFragmentForDownload asks PurchaseLevelFragment.getInstance()
     * instead. Both are tagged "PurchaseFragment".
     */
    private PurchaseLevelFragment purchaseFragment;

    private FacebookManager facebookManager;

    private String weburl;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(MainActivity.this, new Crashlytics());
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        // bind must follow setContentView so the @BindView field and the @OnClick methods attach
        // to views from this layout.
        ButterKnife.bind(this);
        callbackManager = CallbackManager.Factory.create();
        batexApplication = (BatexApplication) getApplication();
        // Asked at each creation while not granted. The answer arrives in
        // onRequestPermissionsResult under EXTERNAL_STORAGE_PERMISSION_MAIN_ACT and only logs or
        // shows a toast, so the screen loads either way.
        askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (purchaseFragment == null) {
            purchaseFragment = new PurchaseLevelFragment();
        }

        KeyGenerator gen = null;
        try {
            gen = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        gen.init(128); // Key size: AES(128, 192, 256), DES(56), and DESede(112, 168)
        SecretKey secret = gen.generateKey();
        byte[] binary = secret.getEncoded();
        String text = String.format("%032X", new BigInteger(1, binary));
        System.out.println(text);
        Log.d(TAG, "onCreate: " + text);

        mMainBatexLogo = (ImageView) findViewById(R.id.activity_main_batex_logo);
        mRootLayout = (RelativeLayout) findViewById(R.id.activity_main_root_view);
        mAdView = (AdView) findViewById(R.id.activity_main_ads);

        mHomeButton = (ImageButton) findViewById(R.id.activity_main_bottom_home_button);
        mInstructionButton = (ImageButton) findViewById(R.id.activity_main_bottom_instruction_button);
        mPlayButton = (ImageButton) findViewById(R.id.activity_main_bottom_play_button);
        mPurchaseButton = (ImageButton) findViewById(R.id.activity_main_bottom_purchase_button);
        mFacebookButton = (ImageButton) findViewById(R.id.activity_main_bottom_facebook_button);
        mSponsorOne = (ImageView) findViewById(R.id.activity_main_sponsor_ace_image);
        mSponsorTwo = (ImageView) findViewById(R.id.activity_main_sponsor_pitch_vision_image);

        // Purchase flows started through this manager come back through onActivityResult, which
        // forwards every result to the same instance.
        InAppPurchaseManager.getInstance(this).startSetUp();

        facebookManager = new FacebookManager(this);

        EventBus.getDefault().register(this);

        mHomeBottomButton = new BottomBarButton(mHomeButton, R.drawable.activity_main_bottom_bar_button_home, R.drawable.activity_main_bottom_bar_button_home_activated);
        mInstructionBottomButton = new BottomBarButton(mInstructionButton, R.drawable.activity_main_bottom_bar_button_instruction, R.drawable.activity_main_bottom_bar_button_instruction_activated);
        mPlayBottomButton = new BottomBarButton(mPlayButton, R.drawable.activity_main_bottom_bar_button_play, R.drawable.activity_main_bottom_bar_button_play_activated);
        mPurchaseBottomButton = new BottomBarButton(mPurchaseButton, R.drawable.activity_main_bottom_bar_button_purchase, R.drawable.activity_main_bottom_bar_button_purchase_activated);
        mFacebookBottomButton = new BottomBarButton(mFacebookButton, R.drawable.activity_main_bottom_bar_button_facebook, R.drawable.activity_main_bottom_bar_button_facebook_activated);

        // Home starts active, matching the HomeFragment committed below and the HOME default of
        // mCurrentFragment.
        mHomeBottomButton.setActivated(true);

        // The five buttons are handed over through a static call; onDestroy pairs it with
        // BottomBarButton.clean().
        BottomBarButton.setButtonArray(new BottomBarButton[]{mHomeBottomButton, mInstructionBottomButton, mPlayBottomButton, mPurchaseBottomButton, mFacebookBottomButton});

        mSponsorOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme opens the store app; when no app handles it,
                    // startActivity throws ActivityNotFoundException and the same details page
                    // opens over https instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.pitchvision" + "&hl=en")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.pitchvision" + "&hl=en")));
                }
            }
        });

        mSponsorTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.openURLInWebView(MainActivity.this, "http://www.pitchvision.com");
            }
        });

        // On recreation, onRestoreInstanceState later replaces this HomeFragment with the saved
        // section. A restored InstructionsFragment or StageFragment is kept instead, so it reopens
        // on its page or stage.
        if (getSupportFragmentManager().findFragmentByTag("InstructionFragment") == null && !isSessionStarted()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, new HomeFragment(), "HomeFragment");
            fragmentTransaction.commit();
        }

        // A View keeps a single OnClickListener, so these listeners replace the ones
        // ButterKnife.bind attached through @OnClick, and each tap runs its handler once, from
        // here.
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeButtonClicked();
            }
        });

        mInstructionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionButtonClicked();
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonClicked();
            }
        });

        mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseButtonClicked();
            }
        });

        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookButtonClicked();
            }
        });

        FacebookSdk.sdkInitialize(this);
        callbackManager = CallbackManager.Factory.create();
        // Login results reach this callback only because onActivityResult passes each result to
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.v("FacebookManager", "FacebookManager onSuccess " + loginResult);
                        // The preferenceManager field is first assigned here, on a successful
                        // login, so it stays null until then.
                        preferenceManager = new PreferenceManager(MainActivity.this);
                        // A wall post happens only when login was started for posting. Its text
                        // and image url must already be stored in preferences under
                        // "textToPublish" and "imageUrl". The flag is cleared so it is sent once.
                        if (preferenceManager.isLoginForPostEnabled()) {
                            preferenceManager.setLoginForPost(false);
                            facebookManager.publishOnWall(preferenceManager.getString("textToPublish"),
                                    preferenceManager.getString("imageUrl"));
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.v("FacebookManager", "FacebookManager onCancel ");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.v("FacebookManager", "FacebookManager onError " + exception.toString());
                    }
                });
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.activity_main_bottom_home_button)
    public void homeButtonClicked() {
        if (isSessionStarted()) {
            showExitSessionDialog(FragmentChangeEvent.FRAGMENTS.HOME);
        } else {
            if (!mHomeBottomButton.isActivated()) {
                addHomeFragment();
            }
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.activity_main_bottom_instruction_button)
    public void instructionButtonClicked() {
        // Hidden before the session check, so the logos and background are already gone while the
        // end-session dialog is open and stay gone if the user answers No.
        hideBackgroundImage();
        hideSponsorLogo();
        if (isSessionStarted()) {
            showExitSessionDialog(FragmentChangeEvent.FRAGMENTS.INSTRUCTION);
        } else {
            if (!mInstructionBottomButton.isActivated()) {
                addInstructionFragment();
            }
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.activity_main_bottom_play_button)
    public void playButtonClicked() {
        hideBackgroundImage();
        hideSponsorLogo();
        // No session check here: when Play is not the active button, the level list replaces
        // whatever is in the holder, a running stage included, without the dialog.
        if (!mPlayBottomButton.isActivated()) {
            addPlayFragment();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.activity_main_bottom_purchase_button)
    public void purchaseButtonClicked() {
        hideBackgroundImage();
        hideSponsorLogo();
        if (isSessionStarted()) {
            showExitSessionDialog(FragmentChangeEvent.FRAGMENTS.PURCHASE);
        } else {
            if (!mPurchaseBottomButton.isActivated()) {
                addPurchaseFragment();
            }
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.activity_main_bottom_facebook_button)
    public void facebookButtonClicked() {
        hideBackgroundImage();
        hideSponsorLogo();
        if (isSessionStarted()) {
            showExitSessionDialog(FragmentChangeEvent.FRAGMENTS.FACEBOOK);
        } else {
            if (!mFacebookBottomButton.isActivated()) {
                addFacebookFragment();
            }
        }
    }

    /**
     * Logos and background appear only with Home: addHomeFragment shows them and every other
     * section hides them.
     */
    private void hideSponsorLogo() {
        mMainBatexLogo.setVisibility(View.GONE);
        mSponsorOne.setVisibility(View.GONE);
        mSponsorTwo.setVisibility(View.GONE);
    }

    private void showSponsorLogo() {
        mMainBatexLogo.setVisibility(View.VISIBLE);
        mSponsorOne.setVisibility(View.VISIBLE);
        mSponsorTwo.setVisibility(View.VISIBLE);
    }

    private void showBackgroundImage() {
        mRootLayout.setBackgroundResource(R.drawable.activity_main_home_background_image);
    }

    private void hideBackgroundImage() {
        // Resource id 0 clears the background rather than pointing at a drawable.
        mRootLayout.setBackgroundResource(0);
    }

    public void addHomeFragment() {
        // Failures are only printed. A commit made after the state has been saved throws
        // IllegalStateException, and by then the buttons and logos have already changed while the
        // old fragment stays in the holder; the same holds in each add method.
        try {
            showBackgroundImage();
            showSponsorLogo();
            mHomeBottomButton.setActivated(true);
            BottomBarButton.unPressAllExcept(mHomeBottomButton);
            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.HOME;
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, new HomeFragment(), "HomeFragment");
            fragmentTransaction.commit();
            // Every add method except addStageInfoFragment posts this same INSTRUCTION/STOP event,
            // so it goes out on each of those section changes whether or not the instructions
            // screen was showing.
            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves the bottom bar as it is, so the button active before, such as Play, stays active
     * while the stage list shows. The list is kept in mData under "stages", not the "stages_key"
     * used by the incoming event, and onRestoreInstanceState reads that key back. Example: a list
     * of 3 stages posted as STAGES ends here, and after recreation the same 3 are passed to this
     * method again.
     */
    public void addStagesListFragment(ArrayList<Stage> stages) {
        try {
            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
            hideBackgroundImage();
            hideSponsorLogo();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, ChooseStageFragment.getInstance(stages), "StagesFragment");
            fragmentTransaction.commit();
            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.STAGES;
            mData.clear();
            mData.putParcelableArrayList("stages", stages);
            findViewById(R.id.activity_main_fragment_holder).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addInstructionFragment() {
        try {
            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
            hideBackgroundImage();
            hideSponsorLogo();
            mInstructionBottomButton.setActivated(true);
            BottomBarButton.unPressAllExcept(mInstructionBottomButton);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            InstructionsFragment restored = (InstructionsFragment) getSupportFragmentManager().findFragmentByTag("InstructionFragment");
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, restored != null ? restored : InstructionsFragment.getInstance(), "InstructionFragment");
            fragmentTransaction.commit();
            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.INSTRUCTION;
            findViewById(R.id.activity_main_fragment_holder).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addPurchaseFragment() {
        try {
            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
            hideBackgroundImage();
            hideSponsorLogo();
            mPurchaseBottomButton.setActivated(true);
            BottomBarButton.unPressAllExcept(mPurchaseBottomButton);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // This reuses the one purchaseFragment instance. Restore uses this method for PURCHASE.
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, purchaseFragment, "PurchaseFragment");
            fragmentTransaction.commit();
            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.PURCHASE;
            findViewById(R.id.activity_main_fragment_holder).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reached through onEvent for PURCHASE, including the Yes of the end-session dialog, while the
     * bottom button and restore use addPurchaseFragment. The fragment from
     * PurchaseLevelFragment.getInstance() goes under the same "PurchaseFragment" tag, so
     * permission results still find it.
     */
    public void addPurchaseFragmentForDownload() {
        try {
            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
            hideBackgroundImage();
            hideSponsorLogo();
            mPurchaseBottomButton.setActivated(true);
            BottomBarButton.unPressAllExcept(mPurchaseBottomButton);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, PurchaseLevelFragment.getInstance(), "PurchaseFragment");
            fragmentTransaction.commit();
            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.PURCHASE;
            findViewById(R.id.activity_main_fragment_holder).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addFacebookFragment() {
        try {
            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
            hideBackgroundImage();
            hideSponsorLogo();
            mFacebookBottomButton.setActivated(true);
            BottomBarButton.unPressAllExcept(mFacebookBottomButton);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, FacebookSettingsFragment.getInstance(), "FacebookFragment");
            fragmentTransaction.commit();
            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.FACEBOOK;
            findViewById(R.id.activity_main_fragment_holder).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addPlayFragment() {
        try {
            EventBus.getDefault().post(new MediaPlayerEvent(FragmentChangeEvent.FRAGMENTS.INSTRUCTION, MediaPlayerEvent.STOP));
            hideBackgroundImage();
            hideSponsorLogo();
            mPlayBottomButton.setActivated(true);
            BottomBarButton.unPressAllExcept(mPlayBottomButton);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, ChooseLevelFragment.getInstance(), "PlayFragment");
            fragmentTransaction.commit();
            findViewById(R.id.activity_main_fragment_holder).setVisibility(View.VISIBLE);
            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.PLAY;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adding this fragment is what starts a session: once it is tagged "StageFragment",
     * isSessionStarted is true until another section replaces it. It posts no audio stop and
     * leaves the bottom bar unchanged. If a StageFragment already exists, as after recreation,
     * that one is kept, and the given stages and flags are not applied to it, only stored in
     * mData.
     */
    public void addStageInfoFragment(ArrayList<Stage> stages, boolean isOrderChanged, boolean playInstruction) {
        try {
            hideBackgroundImage();
            hideSponsorLogo();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            StageFragment restored = (StageFragment) getSupportFragmentManager().findFragmentByTag("StageFragment");
            fragmentTransaction.replace(R.id.activity_main_fragment_holder, restored != null ? restored : StageFragment.getInstance(stages, isOrderChanged, playInstruction), "StageFragment");
            fragmentTransaction.commit();
            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.STAGE;
            mData.clear();
            mData.putParcelableArrayList("stages", stages);
            mData.putBoolean("order_changed", isOrderChanged);
            mData.putBoolean("play_instruction", playInstruction);
            findViewById(R.id.activity_main_fragment_holder).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (isSessionStarted()) {
            showExitSessionDialog(FragmentChangeEvent.FRAGMENTS.PLAY);
        } else if (getSupportFragmentManager().findFragmentByTag("StagesFragment") != null) {
            addPlayFragment();
        } else if (doubleBackToExitPressedOnce) {
            // The dialog builder is shared through the application. YES cancels the running
            // download and finishes through the default back handling, and NO only closes the
            // dialog.
            if (batexApplication.getDownloadInProgress()) {
                // The title, cancelable flag, message and both buttons are set anew before each
                // show, overwriting whatever an earlier use of the shared builder left in them.
                batexApplication.getBuilder().setTitle("Alert");
                batexApplication.getBuilder().setCancelable(false);
                batexApplication.getBuilder().setMessage("Would you like to cancel the download?");
                batexApplication.getBuilder().setPositiveButton("YES", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        batexApplication.getDownloadManagerMod().cancel();
                        // MainActivity.super reaches AppCompatActivity's back handling from inside
                        // the listener, skipping this override; with no fragment back stack
                        // entries, that default finishes the activity.
                        MainActivity.super.onBackPressed();
                    }
                });
                batexApplication.getBuilder().setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                batexApplication.getBuilder().show();
            } else {
                super.onBackPressed();
            }
        } else {

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit " + getString(R.string.app_name), Toast.LENGTH_SHORT).show();

            // Created on the main thread during the Back press, so the reset runs on the main
            // thread 2000 ms later, never at the same time as a Back check.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                    EventBus.getDefault().unregister(this);
                }
            }, 2000);
        }
    }

    /**
     * A session is nothing more than a fragment tagged "StageFragment" being findable. Since a
     * committed transaction runs later, right after a replace the old StageFragment can still be
     * found, so a fast second tap may still see a session.
     */
    private boolean isSessionStarted() {
        return getSupportFragmentManager().findFragmentByTag("StageFragment") != null;
    }

    /**
     * Yes calls onEvent directly, not through the EventBus, with null arguments. That holds for
     * the sections callers pass here, HOME, INSTRUCTION, PLAY, PURCHASE and FACEBOOK, none of
     * whose cases read args; STAGES or STAGE would dereference the null args. Choosing PURCHASE
     * leads to addPurchaseFragmentForDownload.
     */
    private void showExitSessionDialog(final FragmentChangeEvent.FRAGMENTS fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so Back or a touch outside won't close it; only Yes or No does, and No
        // leaves the session running.
        builder.setCancelable(false);
        builder.setTitle("End session");
        builder.setMessage("Do you really want to end session & move to another section?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onEvent(new FragmentChangeEvent(fragment, null));
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with onCreate: unregisters from the EventBus and releases the static button array.
        // The download progress bar and its text are held by BatexApplication, so they are hidden
        // and the download flag cleared here, but only when both views are set.
        super.onDestroy();
        BottomBarButton.clean();
        EventBus.getDefault().unregister(this);

        if (batexApplication.getProgressBar() != null && batexApplication.getDownloadLevelText() != null) {
            batexApplication.setDownloadInProgress(false);
            batexApplication.getProgressBar().setVisibility(View.GONE);
            batexApplication.getDownloadLevelText().setVisibility(View.GONE);
        }

    }

    // Switches the displayed section when a fragment change is requested
    @Subscribe
    public void onEvent(FragmentChangeEvent fragmentChangeEvent) {
        if (fragmentChangeEvent != null) {
            switch (fragmentChangeEvent.fragmentEnum) {
                case STAGES: {
                    ArrayList<Stage> stages = fragmentChangeEvent.args.getParcelableArrayList("stages_key");
                    addStagesListFragment(stages);
                    break;
                }
                case STAGE: {
                    ArrayList<Stage> stageList = fragmentChangeEvent.args.getParcelableArrayList("stages_key");
                    boolean playInstruction = fragmentChangeEvent.args.getBoolean("play_instruction_key");
                    boolean isOrderChanged = fragmentChangeEvent.args.getBoolean("stages_order_changed");
                    addStageInfoFragment(stageList, isOrderChanged, playInstruction);
                    break;
                }
                case HOME: {
                    addHomeFragment();
                    break;
                }
                case PURCHASE: {
                    addPurchaseFragmentForDownload();
                    break;
                }
                case INSTRUCTION: {
                    addInstructionFragment();
                    break;
                }
                case PLAY: {
                    addPlayFragment();
                    break;
                }
                case FACEBOOK: {
                    addFacebookFragment();
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        InAppPurchaseManager.getInstance(this).onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            int currentFragmentNo = savedInstanceState.getInt("current_fragment");
            Bundle data = savedInstanceState.getBundle("current_fragment_bundle");

            mCurrentFragment = FragmentChangeEvent.FRAGMENTS.values()[currentFragmentNo];
            // The stages list and a stage belong to Play, so Play is the active button again.
            if (mCurrentFragment == FragmentChangeEvent.FRAGMENTS.STAGES || mCurrentFragment == FragmentChangeEvent.FRAGMENTS.STAGE) {
                mPlayBottomButton.setActivated(true);
                BottomBarButton.unPressAllExcept(mPlayBottomButton);
            }

            switch (mCurrentFragment) {
                case STAGES: {
                    // Without the saved bundle the stage list cannot be rebuilt, so the level list
                    // under Play is shown instead; STAGE below falls back the same way.
                    if (data != null) {
                        ArrayList<Stage> stages = data.getParcelableArrayList("stages");
                        addStagesListFragment(stages);
                    } else {
                        addPlayFragment();
                    }
                    break;
                }
                case STAGE: {
                    if (data != null) {
                        ArrayList<Stage> stages = data.getParcelableArrayList("stages");
                        addStageInfoFragment(stages, data.getBoolean("order_changed"), data.getBoolean("play_instruction"));
                    } else {
                        addPlayFragment();
                    }
                    break;
                }
                case HOME: {
                    addHomeFragment();
                    break;
                }
                case PURCHASE: {
                    addPurchaseFragment();
                    break;
                }
                case INSTRUCTION: {
                    addInstructionFragment();
                    break;
                }
                case PLAY: {
                    addPlayFragment();
                    break;
                }
                case FACEBOOK: {
                    addFacebookFragment();
                    break;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The two keys written here are exactly the ones onRestoreInstanceState reads: the ordinal
        // of mCurrentFragment and the mData bundle.
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putInt("current_fragment", mCurrentFragment.ordinal());
            outState.putBundle("current_fragment_bundle", mData);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CONFIG.EXTERNAL_STORAGE_PERMISSION_MAIN_ACT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "request for write external storage allowed");
                } else {
                    Toast.makeText(this, "External Storage permission is required. Please allow it in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
                }
                return;
            // Codes 1 and 103 belong to the Purchase screen shown, whichever way it was opened,
            // and are passed on unchanged. Any other code is ignored.
            case CONFIG.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                getSupportFragmentManager().findFragmentByTag("PurchaseFragment").onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            case CONFIG.EXTERNAL_STORAGE_PERMISSION_FOR_RESTORE:
                getSupportFragmentManager().findFragmentByTag("PurchaseFragment").onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }

    /**
     * Before API level M permissions are granted at install, so nothing is asked, and nothing
     * happens when the permission is already held. Only WRITE_EXTERNAL_STORAGE gets a named
     * request code; any other permission is requested with code 0.
     */
    private void askForPermission(String permission){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                int code = 0;
                if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    code = CONFIG.EXTERNAL_STORAGE_PERMISSION_MAIN_ACT;
                }
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        code);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
