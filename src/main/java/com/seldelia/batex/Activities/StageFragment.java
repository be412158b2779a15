/*
 * Plays a list of stage audio tracks through a bound audio-player service and shows each stage's
 * title, description and image. Commands go out through ServiceManager.sendMessageToService on
 * mServiceMessenger. The service's replies arrive in IncomingHandler, which updates mPlayerState,
 * the play icon, the seek bar and the time label. The next and back buttons move mCurrentIndex,
 * redraw through updateViews and send STOP through refreshServiceStates. The service then reports
 * a started or init state, and the handler answers with CREATE_AUDIO for the current stage. The
 * service is bound in onStart and unbound in onDestroy, and playback position also drives optional
 * milestone checks.
 */
package com.seldelia.batex.Activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.OnClick;

import com.seldelia.batex.R;
import com.seldelia.batex.models.Stage;
import com.seldelia.batex.service.BatexAudioPlayerService;
import com.seldelia.batex.service.ServiceManager;
import com.seldelia.batex.task.DecodeBitmap;
import com.seldelia.batex.task.IAsyncTaskCallback;
import com.seldelia.batex.utils.ActivityUtils;
import com.seldelia.batex.utils.FacebookManager;
import com.seldelia.batex.utils.FragmentChangeEvent;
import com.seldelia.batex.utils.Logger;
import com.seldelia.batex.utils.PreferenceManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the seek bar listener so that the user's drags on the progress bar become SEEK_TO
 * messages to the audio service.
 */
public final class StageFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Argument key whose true value opens the view on the coach instruction screen instead of a
     * stage; updateViews writes false back once a real stage is shown.
     */
    public static final String PLAY_INSTRUCTION_KEY = "play_instruction_key";
    private static final String TAG = "###StageFragment###";
    /**
     * Argument key for the stage index. updateViews writes the current index back under it, so a
     * rebuilt view reopens on the same stage.
     */
    private static final String CURRENT_INDEX_KEY = "current_index_key";
    TextView mDesc;
    private FacebookManager facebookManager;
    ImageView mImageView;
    SeekBar mSeekBar;
    Button mNextTrackButton;
    View mStageDescHolder;
    ImageView mStageInstructionImage;
    /**
     * Playback positions in milliseconds, compared with the position from SEEK_POSITION. 600000 is
     * 10:00 and 601000 is 10:01, giving a one-second window; 1565000 (26:05) and 1566000 (26:06)
     * give a second one.
     */
    private final int atTenMin = 600000;
    private final int atTenMinAndOneSec = 601000;
    private final int atTwentySixMinAndFiveSec = 1565000;
    private final int atTwentySixMinAndSixSec = 1566000;
    /**
     * Reset to false on every next or back tap; the approaching-milestone check sets
     * firstTimeApproachPost to true.
     */
    boolean firstTimeApproachPost = false;
    boolean firstTimeAchievePost = false;
    /**
     * totalLength comes from TOTAL_LENGTH and currentPos from SEEK_POSITION, both in milliseconds,
     * and both are -1 when the service sends no value.
     */
    int totalLength = 0;
    int currentPos = 0;
    private Bundle incomingData;
    private String secondString;
    private Bundle outgoingData;
    private TextView timetext;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;
    /**
     * Set to true the first time the user drags the seek bar, and no shown code sets it back. Once
     * set, it turns off the approaching-milestone check and the level-completion check.
     */
    private boolean mIsSeekBarMovedByUser = false;
    /**
     * When true, the stages were given in a changed order, and every milestone and
     * level-completion check in the handler is skipped.
     */
    private boolean mIsOrderChanged = false;
    /**
     * Index into mStages, kept between 0 and size - 1 by the navigation methods and the clamp in
     * updateViews.
     */
    private int mCurrentIndex = 0;
    private ServiceConnection mServiceConnection;
    /**
     * Messenger for the bound service. It stays null until onServiceConnected builds it from the
     * binder.
     */
    private Messenger mServiceMessenger;
    private boolean mIsBound = false;
    /**
     * Receives the service's replies. It is handed to the service in onServiceConnected and
     * withdrawn in doUnbindService. Its handler uses the looper of the thread that builds the
     * fragment.
     */
    private Messenger mMessenger = new Messenger(new IncomingHandler());
    private Stage mStage;
    private ArrayList<Stage> mStages;
    TextView mTitle;
    ProgressBar mProgressBar;
    ImageButton mPlayButton;
    Button mPrevTrackButton;
    /**
     * Local copy of the player's state. It changes when the service reports a state or playback
     * completion, and refreshServiceStates sets it to STOPPED at once without waiting for a reply.
     */
    private MediaPlayerState mPlayerState = MediaPlayerState.STOPPED;
    private boolean mPlayInstruction;
    private ActivityUtils activityUtils;
    private AudioManager manager;
    private Tracker tracker;
    /**
     * Registered in onCreateView and removed in onDestroyView, so only the shown view hears calls.
     */
    private PhoneStateListener mPhoneStateListener;

    /**
     * Builds the audio-focus listener. On a permanent focus loss it unregisters a media-button
     * receiver. It calls getActivity(), so it must only run while the fragment is attached.
     */
    public StageFragment() {
        focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS: {
                        // The component name pairs the activity's package with the
                        // MediaPlayerControl interface class.
                        ComponentName componentName = new ComponentName(getActivity(), MediaController.MediaPlayerControl.class);
                        am.unregisterMediaButtonEventReceiver(componentName);
                        break;
                    }

                }
            }
        };
    }

    /**
     * Always starts at the first stage.
     */
    public static StageFragment getInstance(ArrayList<Stage> stages, boolean isOrderChanged, boolean playInstruction) {
        // The stage list, the order flag and the instruction flag travel in the arguments bundle,
        // so they survive the fragment being recreated by the system.
        StageFragment stageFragment = new StageFragment();
        Bundle args = new Bundle();

        args.putBoolean(PLAY_INSTRUCTION_KEY, playInstruction);
        args.putParcelableArrayList("stages_key", stages);
        args.putInt(CURRENT_INDEX_KEY, 0);
        args.putBoolean("stages_order_changed", isOrderChanged);

        stageFragment.setArguments(args);

        return stageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All state is read back from the arguments each time the view is built. The index and
        // instruction flag that updateViews stored earlier therefore take effect on recreation.
        mCurrentIndex = getArguments().getInt(CURRENT_INDEX_KEY);
        mStages = getArguments().getParcelableArrayList("stages_key");
        mPlayInstruction = getArguments().getBoolean(PLAY_INSTRUCTION_KEY);
        mIsOrderChanged = getArguments().getBoolean("stages_order_changed");
        activityUtils = new ActivityUtils(getActivity());
        facebookManager = new FacebookManager(getActivity());
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_stage_description, container, false);
        manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        timetext = (TextView) view.findViewById(R.id.fragment_stage_audio_time_text);
        mTitle = (TextView) view.findViewById(R.id.fragment_stage_desc_title);
        mDesc = (TextView) view.findViewById(R.id.fragment_stage_desc_description);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_stage_desc_progress_bar);
        mImageView = (ImageView) view.findViewById(R.id.fragment_stage_desc_image);
        mSeekBar = (SeekBar) view.findViewById(R.id.fragment_stage_audio_seek_bar);
        mPlayButton = (ImageButton) view.findViewById(R.id.fragment_stage_audio_media_button);
        mNextTrackButton = (Button) view.findViewById(R.id.fragment_stage_audio_next_button);
        mPrevTrackButton = (Button) view.findViewById(R.id.fragment_stage_audio_back_button);
        mStageDescHolder = view.findViewById(R.id.fragment_stage_desc_holder);
        mStageInstructionImage = (ImageView) view.findViewById(R.id.fragment_stage_background_image);


        // Listeners are set by hand here, so the buttons work whether or not the @OnClick
        // annotations are ever bound.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMediaControlButtonClicked();

            }

        });

        mPrevTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonClicked();
            }
        });
        // The fragment itself handles seek bar events; only user-driven changes are forwarded, see
        // onProgressChanged.
        mSeekBar.setOnSeekBarChangeListener(this);
        // The play icon is shown first; it becomes the pause icon only when the service reports
        // PLAYING.
        mPlayButton.setImageResource(R.drawable.fragment_stage_play_button);

        // pause playback while a call is ringing or active
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PAUSE, null);
                        break;
                }
            }
        };

        // Sends a fixed analytics event through activityUtils each time the view is created.
        activityUtils.trackerForScreen("Play audio level", "Audio", "Play", "Level1-Junior Stage 1 completed");

        TelephonyManager mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Starts call-state updates; onDestroyView stops them with LISTEN_NONE, so the pair
        // follows the view's lifetime.
        mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Instruction mode hides the stage image and spinner and shows the instruction background.
        // The next button reads "Skip instructions", and onNextButtonClicked checks for "Skip" to
        // route to skipInstructionAndContinue. mStage stays null, so the handler asks the service
        // for instructions.m4a.
        if (mPlayInstruction) {
            mTitle.setText("Instructions from the coach ...");
            mDesc.setText("");
            mProgressBar.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mNextTrackButton.setText("Skip instructions");
            mPrevTrackButton.setText(R.string.fragment_back_button_string);
            mStageInstructionImage.setVisibility(View.VISIBLE);
            mStageInstructionImage.setImageResource(R.drawable.fragment_stage_instruction_background);
        } else {
            mStageInstructionImage.setVisibility(View.GONE);
            mStageInstructionImage.setImageResource(0);
            mStageDescHolder.setBackgroundResource(R.drawable.app_background);
            // updateViews loads the stage at mCurrentIndex, which is 0 for a new instance or the
            // stored index after recreation.
            updateViews();
        }
        // A user tap passes false; only the PLAYBACK_COMPLETE branch of the handler calls this
        // with true, to move on automatically.
        mNextTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextButtonClicked(false);
            }
        });

        return view;
    }

    /**
     * Leaves the instruction screen for the first stage. While audio is paused or playing, it
     * pauses and asks for confirmation. Yes sends STOP, which sets mPlayerState to STOPPED, and
     * re-enters this method so it reaches the default branch. In COMPLETED, only the automatic
     * call continues, with auto-play on. mCurrentIndex is not changed, so the stage shown is the
     * one at the current index, normally 0.
     */
    public void skipInstructionAndContinue(final boolean isAutoSeekToNext) {
        switch (mPlayerState) {
            case PAUSED:
            case PLAYING:
                ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PAUSE, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Skip Instructions");
                builder.setMessage("Do you really want to skip instructions and move to next stage?");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshServiceStates(false);
                        // Because refreshServiceStates has just set STOPPED, this re-entry always
                        // takes the default branch.
                        skipInstructionAndContinue(false);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                builder.create().show();
                break;
            case COMPLETED:
                if (isAutoSeekToNext) {
                    // Passing true puts auto_play in the STOP message; the service echoes it back
                    // in its state message, and the handler then sends CREATE_AUDIO with auto_play
                    // true.
                    refreshServiceStates(true);
                    updateViews();
                }
                break;

            default:
                // updateViews runs before STOP so mStage is already set when the service's reply
                // asks the handler for an audio path.
                updateViews();
                refreshServiceStates(false);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Toggles playback by message only: PLAY from COMPLETED, STOPPED or PAUSED, and PAUSE while
     * PLAYING. The icon and mPlayerState change when the service reports back. The AUTO_PLAY
     * message from the service also calls this.
     */
    @OnClick(R.id.fragment_stage_audio_media_button)
    public void onMediaControlButtonClicked() {
        switch (mPlayerState) {
            case COMPLETED:
            case STOPPED:
            case PAUSED:
                Logger.d(TAG, "starting audio");
                ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PLAY, null);
                break;

            case PLAYING:
                ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PAUSE, null);
                break;
        }
    }

    /**
     * Chooses among three routes. The instruction label goes to skipInstructionAndContinue. The
     * last stage offers to leave the session. Any other stage advances, with a confirmation while
     * audio is active. For example, with three stages and index 2, the end-session route is taken;
     * with index 1, the index becomes 2.
     */
    public void onNextButtonClicked(final boolean isAutoSeekToNext) {
        firstTimeAchievePost = false;
        firstTimeApproachPost = false;


        // The button label, not a flag, marks instruction mode; changing that label text changes
        // this routing.
        if (mNextTrackButton.getText().toString().contains("Skip")) {
            skipInstructionAndContinue(isAutoSeekToNext);
        } else if (isCurrentIndexLast()) {

            // Playback is paused before the dialog so audio does not keep running while the user
            // decides.
            ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PAUSE, null);
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("End session");
                builder.setMessage("Do you really want to exit to level selector?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        refreshServiceStates(false);
                        // Posts a screen-change event on the default EventBus; whichever
                        // subscriber handles FragmentChangeEvent performs the switch to the PLAY
                        // screen.
                        EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PLAY, null));
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // When reached from playback completion, the dialog is built but not shown, so
                // finishing the last stage leaves the screen where it is.
                if (!isAutoSeekToNext) {
                    builder.create().show();
                }
            }
        } else {
            // Not the last stage: this switch decides whether to ask first or move straight on.
            switch (mPlayerState) {
                case PAUSED:
                case PLAYING:
                    ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PAUSE, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Next stage");
                    builder.setMessage("Do you really want to move to next stage?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            refreshServiceStates(false);
                            // After STOP, mPlayerState is STOPPED, so the re-entry reaches the
                            // default branch and advances the index.
                            onNextButtonClicked(false);
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                    break;

                case COMPLETED:
                    if (isAutoSeekToNext) {
                        // Automatic advance after a track ends: the index moves on and the views
                        // redraw first. STOP is then sent with auto_play true, so the next stage
                        // starts playing on its own.
                        mCurrentIndex++;
                        updateViews();
                        refreshServiceStates(true);
                    }

                    break;
                default:
                    // STOPPED state: advance with no confirmation and without auto-play.
                    mCurrentIndex++;
                    updateViews();
                    refreshServiceStates(false);
                    break;
            }
        }
    }

    @OnClick(R.id.fragment_stage_audio_back_button)
    public void onBackButtonClicked() {
        firstTimeAchievePost = false;
        firstTimeApproachPost = false;
        if (isCurrentIndexZero()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("End session");
            builder.setMessage("Do you really want to end session and move to another section?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    refreshServiceStates(false);
                    EventBus.getDefault().post(new FragmentChangeEvent(FragmentChangeEvent.FRAGMENTS.PLAY, null));
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            builder.create().show();
        } else {
            switch (mPlayerState) {
                case PAUSED:
                case PLAYING:
                    ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PAUSE, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Previous stage");
                    builder.setMessage("Do you really want to move to previous stage?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            refreshServiceStates(false);
                            // Re-entry after STOP sees STOPPED and reaches the default branch,
                            // which steps the index back.
                            onBackButtonClicked();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.create().show();
                    break;
                default:
                    // Safe to decrement because this branch is only reached when the index is not
                    // 0.
                    mCurrentIndex--;
                    updateViews();
                    refreshServiceStates(false);
                    break;
            }
        }
    }

    /**
     * Sends STOP with the auto_play flag and marks the local state STOPPED right away. Callers
     * that re-enter a navigation method next rely on that immediate change to take the branch that
     * moves without asking.
     */
    private void refreshServiceStates(boolean isAutoPlay) {
        Bundle data = new Bundle();
        data.putBoolean("auto_play", isAutoPlay);
        ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.STOP, data);
        mPlayerState = MediaPlayerState.STOPPED;

    }

    private boolean isCurrentIndexZero() {
        return mCurrentIndex == 0;
    }

    private boolean isCurrentIndexLast() {
        // True when the index points at the final element; for a one-element list, index 0 is both
        // first and last.
        return mCurrentIndex == (mStages.size() - 1);
    }

    /**
     * Resets the controls and sets the button labels from the index's position. It then loads the
     * current stage's text and starts decoding its image in the background. It does nothing once
     * the fragment is detached. Any exception inside is caught and dropped.
     */
    private void updateViews() {
        if (getActivity() != null) {
            try {

                mStageInstructionImage.setVisibility(View.GONE);
                mStageInstructionImage.setBackgroundResource(0);
                mNextTrackButton.setVisibility(View.VISIBLE);
                mPrevTrackButton.setVisibility(View.VISIBLE);
                // A new track starts from zero, so the progress and the time label are cleared
                // before the service reports a position.
                mSeekBar.setProgress(0);
                timetext.setText("00:00");

                // Label choice, for example: with three stages, index 0 gives Next/Back, index 1
                // Next/Previous and index 2 End/Previous.
                if (isCurrentIndexZero()) {
                    //if only one level
                    mNextTrackButton.setText(R.string.fragment_next_button_string);
                    mPrevTrackButton.setText(R.string.fragment_back_button_string);
                    if (isCurrentIndexLast()) {
                        mNextTrackButton.setText(R.string.fragment_end_button_string);
                    }
                } else if (isCurrentIndexLast()) {
                    mNextTrackButton.setText(R.string.fragment_end_button_string);
                    mPrevTrackButton.setText(R.string.fragment_prev_button_string);
                } else {
                    mNextTrackButton.setText(R.string.fragment_next_button_string);
                    mPrevTrackButton.setText(R.string.fragment_prev_button_string);
                }


                if (mStages != null) {
                    // Clamps an index past the end back to the last stage. For example, with three
                    // stages, index 3 becomes 2. In that pass, no stage data is loaded.
                    if (mCurrentIndex > mStages.size() - 1) {
                        mCurrentIndex = mStages.size() - 1;
                    } else {
                        mStage = mStages.get(mCurrentIndex);
                        // Storing the index in the arguments lets onCreateView reopen on this
                        // stage after the view is rebuilt.
                        getArguments().putInt(CURRENT_INDEX_KEY, mCurrentIndex);
                        // A stage is shown, so a rebuilt view skips the instruction screen.
                        getArguments().putBoolean(PLAY_INSTRUCTION_KEY, false);

                        InputStream inputStream = null;

                        mTitle.setText(mStage.getStageName());
                        mDesc.setText(mStage.getStageDescription());

                        String imagePath = mStage.getImagePath();
                        if (imagePath != null) {
                            // bundled images live in the assets, others on the file system
                            if (imagePath.startsWith("Levels")) {
                                try {
                                    AssetManager assetManager = getActivity().getAssets();
                                    // Paths beginning with "Levels" are relative paths inside the
                                    // app's assets, opened through AssetManager.
                                    inputStream = assetManager.open(imagePath);

                                    Log.d(TAG, "updateViews: Imagepath " + imagePath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }


                            } else {
                                try {
                                    File file = new File(imagePath);
                                    // Any other path is treated as an absolute file path. A failed
                                    // open is only printed, and inputStream stays null.
                                    inputStream = new FileInputStream(file);


                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The target width and height come from dimension resources;
                            // getDimension returns them in pixels as floats.
                            DecodeBitmap decodeBitmapTask = new DecodeBitmap(getActivity(), inputStream,
                                    getResources().getDimension(R.dimen.stage_desc_image_width),
                                    getResources().getDimension(R.dimen.stage_desc_image_height));

                            // The spinner is shown while the image decodes and hidden afterwards.
                            // A null result leaves whatever the image view held before.
                            decodeBitmapTask.setAsyncCallback(new IAsyncTaskCallback<Bitmap>() {
                                @Override
                                public void onPreExec() {
                                    Logger.d(TAG, "decoding bmp start");
                                    mProgressBar.setVisibility(View.VISIBLE);
                                    mImageView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPostExec(Bitmap result) {
                                    Logger.d(TAG, "decoding bmp end " + result);
                                    mProgressBar.setVisibility(View.GONE);
                                    mImageView.setVisibility(View.VISIBLE);
                                    if (result != null) {


                                        mImageView.setImageBitmap(result);

                                    }
                                }
                            });

                            decodeBitmapTask.execute();
                        }


                    }
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * The connection object is created once per fragment instance, so bindService and
     * unbindService receive the same object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Wraps the binder in a Messenger and registers mMessenger with the service, so
                // replies reach IncomingHandler.
                mServiceMessenger = new Messenger(iBinder);
                ServiceManager.register(mMessenger, mServiceMessenger);
                mIsBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared here; mServiceMessenger keeps its last value.
                mIsBound = false;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();


        if (getActivity() != null) {
            // BIND_AUTO_CREATE creates the service if it is not already running; the binding is
            // released in doUnbindService from onDestroy.
            getActivity().bindService(new Intent(getActivity(), BatexAudioPlayerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Google Analytics activity reporting starts here and is stopped in onStop.
        GoogleAnalytics.getInstance(getContext()).reportActivityStart(getActivity());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Call-state updates stop with the view, matching the registration in onCreateView.
        TelephonyManager mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * The mIsBound check makes a repeated call a no-op. The messenger is unregistered before
     * unbinding, so the service no longer targets this handler.
     */
    private void doUnbindService() {
        if (mIsBound && getActivity() != null) {
            ServiceManager.unregister(mMessenger, mServiceMessenger);
            getActivity().unbindService(mServiceConnection);
            mIsBound = false;
            Logger.d(TAG, "unbinding service");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        if (fromUser) {
            outgoingData = new Bundle();
            outgoingData.putInt("current_position", i);
            ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.SEEK_TO, outgoingData);
            mIsSeekBarMovedByUser = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Picks the level-completion text by the stage's level id, 1 to 4; any other id returns an
     * empty string.
     */
    private String CreatePostForLevelComplete() {
        int levelId = mStage.getLevelId();
        String post = "";

        switch (levelId) {

            case 1:
                post = "I finished BATEX Junior!" + " It took me" + " 2.5" + " hours" + " so please LIKE to congratulate me!";
                break;

            case 2:
                post = "I finished BATEX Club!" + " It took me " + " 2.5" + " hours so please LIKE to congratulate me!";
                break;
            case 3:
                post = "I finished BATEX Pro!" + " It took me" + " 2.5" + " hours so please LIKE to congratulate me!";
                break;
            case 4:
                post = "I finished BATEX International!" + " It took me" + " 2.5" + " hours so please LIKE to congratulate me!";
                break;
        }
        return post;
    }

    /**
     * Century text chosen by level id 1 to 4, empty for other ids; used with
     * CreateImageForAchieveHundred for the wall post.
     */
    private String CreatePostForAchieveHundred() {
        int levelId = mStage.getLevelId();
        String post = "";

        switch (levelId) {

            case 1:
                post = "LIKE to applaud my century! It took me " + "2.5 hours and included 12 fours at a strike rate of 105!";
                break;

            case 2:
                post = "LIKE to applaud my century! " + "I ran over 5 km so I'm " + "feeling tired!";
                break;
            case 3:
                post = "LIKE to applaud my century! " + "It took me " + "2.5 hours and took me 95 balls!";
                break;
            case 4:
                post = "LIKE to applaud my century! " + "I'm one of the few to complete a BATEX International century!";
                break;
        }
        return post;

    }

    /**
     * Returns the picture address that goes with the century post for level ids 1 to 4, and an
     * empty string otherwise.
     */
    private String CreateImageForAchieveHundred() {
        int levelId = mStage.getLevelId();
        String post = "";

        switch (levelId) {

            case 1:
                post = "https://media.example/files/junior-level.jpg";
                break;

            case 2:
                post = "https://media.example/files/club-level.jpg";
                break;
            case 3:
                post = "https://media.example/files/professional-level.jpg";
                break;
            case 4:
                post = "https://media.example/files/international-level.jpg";
                break;
        }
        return post;

    }

    private String CreatePostForAchieveFifty() {
        int levelId = mStage.getLevelId();
        String post = "";

        switch (levelId) {

            case 1:
                post = "LIKE to applaud my 50 runs! Can I go on to get my 100?!";
                break;

            case 2:
                post = "LIKE to applaud my 50 runs! Can I make a big score today?!";
                break;
            case 3:
                post = "LIKE to applaud my 50 runs! I need to keep concentrating...";
                break;
            case 4:
                post = "LIKE to applaud my 50 runs! Will I go on to make a century?!";
                break;
        }
        return post;

    }

    /**
     * Unlike the other builders, this one is keyed by stage id, 1 to 6, not level id; other ids
     * give an empty string.
     */
    private String CreatePostForStage() {
        int stageId = mStage.getId();
        Log.v("StageFragment", " StageFragment stageId " + stageId);

        String post = "";

        switch (stageId) {

            case 1:
                post = "I finished BATEX Stage 1!" + " The score is " + "16-0" + " and I've made" + " 10" + " runs.";
                break;

            case 2:
                post = "I finished BATEX Stage 2! " + "The score is " + "38-0" + " and I've made " + "25" + " runs.";
                break;
            case 3:
                post = "I finished BATEX Stage 3!" + " The score is " + "54-3" + " and I've made" + " 34 " + "runs.";
                break;
            case 4:
                post = "I finished BATEX Stage 4! " + "The score is " + "85-4" + " and I've made " + "52" + " runs.";
                break;
            case 5:
                post = "I finished BATEX Stage 5! " + "The score is " + "109-4" + " and I've made " + "67" + " runs.";
                break;
            case 6:
                post = "I finished BATEX Stage 6! " + "The score is " + "153-4" + " off" + " 30" + " overs.";
                break;
        }
        return post;
    }


    private String CreatePostForApproachTowardsHundred() {
        int levelId = mStage.getLevelId();
        String post = "";

        switch (levelId) {

            case 1:
                post = "I'm not far off my century now!" + " #nervous90s!";
                break;

            case 2:
                post = "I'm not far off my century now!" + " Will I make it?";
                break;
            case 3:
                post = "I'm not far off my century now!" + " Can I bring it up with a 6?";
                break;
            case 4:
                post = "I'm not far off my century now!" + " Very tired now, will I make it?";
                break;
        }
        return post;

    }


    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(getContext()).reportActivityStop(getActivity());
    }

    /**
     * Formats a position as two-digit minutes and seconds within the hour; hours are dropped. For
     * example, 125000 ms gives "02:05", and 3725000 ms, 1 h 2 min 5 s, also gives "02:05".
     */
    public String millisecondsToTimeConversion(long milliSeconds) {


        secondString = " ";
        int minutes = (int) ((milliSeconds % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((milliSeconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        String m = String.format("%02d", minutes);
        String s = String.format("%02d", seconds);

        if (seconds < 10) {
            secondString = "00" + s;
        } else {
            secondString = "" + s;
        }

        // The returned text is built from the two formatted parts, so it always has the mm:ss
        // form.
        secondString = m + ":" + s;
        return secondString;
    }

    /**
     * Handles every message from the service. msg.what is an index into SERVICE_MESSAGE.values(),
     * and service_state is an index into SERVICE_STATE.values(). Both sides must therefore keep
     * the same enum order; an index out of range throws.
     */
    public final class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A fresh outgoing bundle per message, so no keys leak from an earlier request.
            outgoingData = new Bundle();
            incomingData = msg.getData();

            ServiceManager.SERVICE_MESSAGE message = ServiceManager.SERVICE_MESSAGE.values()[msg.what];

            if (message.equals(ServiceManager.SERVICE_MESSAGE.STATE)) {
                switch (BatexAudioPlayerService.SERVICE_STATE.values()[incomingData.getInt("service_state")]) {


                    // The service asks for audio when it starts or initialises. The reply is
                    // CREATE_AUDIO with instructions.m4a when no stage is loaded in instruction
                    // mode, or else with the current stage's audio path. The auto_play value is
                    // echoed back, and is false when the message lacks it. INIT below answers the
                    // same way.
                    case SERVICE_STARTED: {


                        boolean playAudio = false;
                        if (incomingData.containsKey("auto_play")) {
                            playAudio = incomingData.getBoolean("auto_play");
                        }
                        if (mStage == null && mPlayInstruction) {
                            outgoingData.putString("audio_path", "instructions.m4a");
                        } else {
                            outgoingData.putString("audio_path", mStage.getAudioFilePath());
                            Log.v("StageFragment", "get bundle data outgoingData inside else " + String.valueOf(outgoingData));
                        }
                        outgoingData.putBoolean("auto_play", playAudio);
                        ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.CREATE_AUDIO, outgoingData);
                        break;
                    }
                    case INIT: {
                        boolean playAudio = false;
                        if (incomingData.containsKey("auto_play")) {
                            playAudio = incomingData.getBoolean("auto_play");
                        }
                        if (mStage == null && mPlayInstruction) {
                            outgoingData.putString("audio_path", "instructions.m4a");
                        } else {
                            outgoingData.putString("audio_path", mStage.getAudioFilePath());
                            Log.v("StageFragment", "get bundle data outgoingData inside else " + String.valueOf(outgoingData));
                        }
                        outgoingData.putBoolean("auto_play", playAudio);
                        ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.CREATE_AUDIO, outgoingData);
                        break;
                    }
                    // PLAYING, PAUSED and STOPPED update the local state and swap the button icon;
                    // STOPPED also clears the progress and time.
                    case PLAYING:
                        mPlayerState = MediaPlayerState.PLAYING;
                        mPlayButton.setImageResource(R.drawable.fragment_stage_pause_button);
                        break;
                    case PAUSED:
                        mPlayerState = MediaPlayerState.PAUSED;
                        mPlayButton.setImageResource(R.drawable.fragment_stage_play_button);
                        break;
                    case STOPPED:
                        mPlayerState = MediaPlayerState.STOPPED;
                        mPlayButton.setImageResource(R.drawable.fragment_stage_play_button);
                        mSeekBar.setProgress(0);
                        timetext.setText("00:00");

                        break;
                    default:
                        break;
                }
            } else if (message.equals(ServiceManager.SERVICE_MESSAGE.AUTO_PLAY)) {
                // The service requests playback; with a stopped, paused or completed state this
                // sends PLAY, like pressing the button.
                onMediaControlButtonClicked();
            } else if (message.equals(ServiceManager.SERVICE_MESSAGE.TOTAL_LENGTH)) {
                // A missing length reads as -1 and turns seeking off; otherwise the bar's max
                // becomes the length in milliseconds.
                totalLength = incomingData.getInt("audio_length", -1);
                if (totalLength == -1) {
                    mSeekBar.setEnabled(false);
                } else {
                    mSeekBar.setEnabled(true);
                    mSeekBar.setMax(totalLength);
                }
            } else if (message.equals(ServiceManager.SERVICE_MESSAGE.SEEK_POSITION)) {

                // A missing position also reads as -1 and turns seeking off; otherwise the bar and
                // the mm:ss label follow the position.
                currentPos = incomingData.getInt("current_position", -1);
                incomingData.getInt("audio_length", -1);
                if (currentPos == -1) {
                    mSeekBar.setEnabled(false);
                } else {
                    mSeekBar.setEnabled(true);
                    mSeekBar.setProgress(currentPos);
                    String time = millisecondsToTimeConversion(currentPos);
                    timetext.setText(time);
                }

                // milestones are checked inside short windows of the playback position
                if (PreferenceManager.get(getActivity()).isApproachingMilestonesEnabled() && !mIsOrderChanged && !mIsSeekBarMovedByUser) {
                    if (currentPos > atTenMin && currentPos < atTenMinAndOneSec) {
                        if (mStage.getId() == 4) {
                            Log.d(TAG, "handleMessage: Approching Milestone with 50");
                            firstTimeApproachPost = true;

                        } else if (mStage.getId() == 6) {
                            Log.d(TAG, "handleMessage: Approching Milestone with 100");
                            CreatePostForApproachTowardsHundred();
                            firstTimeApproachPost = true;
                        }
                    }
                }


                // The achieving check depends on its preference and the unchanged order, but not
                // on seek-bar dragging. The window is 1565000 to 1566000 ms. Stage id 4 builds the
                // fifty text; stage id 6 publishes the century text and its picture through
                // facebookManager.publishOnWall.
                if (PreferenceManager.get(getActivity()).isAccomplishingMilestonesEnabled() && !mIsOrderChanged) {
                    if (currentPos > atTwentySixMinAndFiveSec && currentPos < atTwentySixMinAndSixSec) {
                        //fifty
                        if (mStage.getId() == 4) {
                            CreatePostForAchieveFifty();
                            Log.d(TAG, "handleMessage: Acjieve Milestone with 50");
                        }
                        //hundred
                        else if (mStage.getId() == 6) {
                            Log.d(TAG, "handleMessage: Acjieve Milestone with 100");
                            String achieveHundred = CreatePostForAchieveHundred();

                            String imageGot = CreateImageForAchieveHundred();
                            facebookManager.publishOnWall(achieveHundred, imageGot);
                        }

                    }
                }
            } else if (message.equals(ServiceManager.SERVICE_MESSAGE.PLAYBACK_COMPLETE)) {
                // Marks the track as finished and resets the controls. Then
                // onNextButtonClicked(true) runs: from COMPLETED it skips the instructions or
                // advances with auto-play, and on the last stage it stays put.
                mPlayerState = MediaPlayerState.COMPLETED;
                mPlayButton.setImageResource(R.drawable.fragment_stage_play_button);
                mSeekBar.setProgress(0);
                timetext.setText("00:00");

                if (PreferenceManager.get(getActivity()).isStageCompletionEnabled()) {

                }

                // Level-completion text is built only for stage id 6, with the preference on, the
                // order unchanged and no seek-bar drag.
                if (PreferenceManager.get(getActivity()).isLevelCompletionEnabled() && !mIsOrderChanged
                        && mStage != null && mStage.getId() == 6 && !mIsSeekBarMovedByUser) {
                    CreatePostForLevelComplete();
                }
                onNextButtonClicked(true);
            }
        }
    }

}
