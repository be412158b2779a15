/*
 * Shows a seven-page instruction pager with a "Page n of 7" label and a tap-to-dismiss overlay,
 * and controls an instructions audio track through a bound audio service. onCreate registers on
 * the EventBus and prepares a ServiceConnection. onStart binds the service, and once it connects,
 * the fragment's own Messenger is registered with ServiceManager so the service can report its
 * state back. AudioInstructionIncomingHandler records each reported state in mPlayerState, and
 * onEvent reads that state to decide whether a media event stops or plays the track. onDestroy
 * unregisters and unbinds.
 */
package com.seldelia.batex.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.OnClick;

import com.seldelia.batex.BatexApplication;
import com.seldelia.batex.R;
import com.seldelia.batex.helper.CustomViewPager;
import com.seldelia.batex.service.BatexAudioPlayerService;
import com.seldelia.batex.service.ServiceManager;
import com.seldelia.batex.utils.Logger;
import com.seldelia.batex.utils.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class InstructionsFragment extends Fragment {

    /**
     * Key in the arguments Bundle for the zero-based selected page; it is rewritten on every page
     * change so a rebuilt view can return to that page.
     */
    private static final String CURRENT_PAGE_NO = "page_no_key";
    private static final String TAG = "###InFragment###";
    CustomViewPager mInstructionPager;
    TextView mPageNumberTextView;
    View mTutorialView;
    RelativeLayout instructionTutorialSwipeImageHolderRelativeLayout;
    private int mCurrentPageNo = 0;
    private ServiceConnection mServiceConnection;
    /**
     * True only from onServiceConnected until an unbind or disconnect; doUnbindService checks it
     * and clears it, so each connection is unbound at most once.
     */
    private boolean mIsBound = false;
    private BasePagerAdapter mAdapter;
    /**
     * Null until onServiceConnected runs.
     */
    private Messenger mServiceMessenger;
    /**
     * Endpoint handed to the service for replies; the Handler is tied to the looper of the thread
     * that builds the fragment, so mPlayerState is updated on that thread.
     */
    private Messenger mMessenger = new Messenger(new AudioInstructionIncomingHandler());
    /**
     * Starts as STOPPED, so the first INSTRUCTION media event sends PLAY.
     */
    private MediaPlayerState mPlayerState = MediaPlayerState.STOPPED;
    private BatexApplication batexApplication;

    /**
     * Stores page 0 in the arguments Bundle; onCreateView reads that value to set the pager
     * position.
     */
    public static InstructionsFragment getInstance() {
        InstructionsFragment mInstructionsFragment = new InstructionsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CURRENT_PAGE_NO, 0);
        mInstructionsFragment.setArguments(bundle);
        return mInstructionsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so onEvent is delivered only between the two
        // calls.
        EventBus.getDefault().register(this);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mServiceMessenger = new Messenger(iBinder);
                // Registering our Messenger lets the service send STATE messages to
                // AudioInstructionIncomingHandler, which then asks the service to create the
                // instructions audio.
                ServiceManager.register(mMessenger, mServiceMessenger);

                mIsBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mIsBound = false;
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_instructions, container, false);
        // Marks the instructions as seen the first time this view is built; later builds skip the
        // write.
        if (!PreferenceManager.get(getActivity()).isInstructionShown()){
            PreferenceManager.get(getActivity()).setInstructionShown(true);
        }

        mInstructionPager = (CustomViewPager) mainView.findViewById(R.id.fragment_instruction_view_pager);
        mPageNumberTextView = (TextView) mainView.findViewById(R.id.fragment_instruction_page_numbers);
        instructionTutorialSwipeImageHolderRelativeLayout= (RelativeLayout) mainView.findViewById(R.id.fragment_instruction_tutorial_swipe_image_holder);
        // The overlay is held under two fields; onTutorialClick hides it through mTutorialView.
        mTutorialView = instructionTutorialSwipeImageHolderRelativeLayout;

        // The click is wired by hand here, so the overlay can be dismissed whether or not a view
        // binder is attached.
        instructionTutorialSwipeImageHolderRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTutorialClick();
            }
        });
        mAdapter = new BasePagerAdapter(getChildFragmentManager());

        // Pages are added in order, so adapter position 0 is PAGE_ONE and position 6 is
        // PAGE_SEVEN, and getCount gives 7.
        mAdapter.addPage(InstructionPageFragment.getInstance(InstructionPageFragment.PAGE_NO.PAGE_ONE));
        mAdapter.addPage(InstructionPageFragment.getInstance(InstructionPageFragment.PAGE_NO.PAGE_TWO));
        mAdapter.addPage(InstructionPageFragment.getInstance(InstructionPageFragment.PAGE_NO.PAGE_THREE));
        mAdapter.addPage(InstructionPageFragment.getInstance(InstructionPageFragment.PAGE_NO.PAGE_FOUR));
        mAdapter.addPage(InstructionPageFragment.getInstance(InstructionPageFragment.PAGE_NO.PAGE_FIVE));
        mAdapter.addPage(InstructionPageFragment.getInstance(InstructionPageFragment.PAGE_NO.PAGE_SIX));
        mAdapter.addPage(InstructionPageFragment.getInstance(InstructionPageFragment.PAGE_NO.PAGE_SEVEN));

        mInstructionPager.setAdapter(mAdapter);
        // The label is one-based while pager positions are zero-based, so position 0 shows "Page 1
        // of 7".
        mPageNumberTextView.setText("Page " + (1) + " of " + mAdapter.getCount());

        mInstructionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                Log.d(TAG, "onPageScrolled: scrolled" + i);
                Log.d(TAG, "onPageScrolled: ABCD : " + i);
            }

            @Override
            public void onPageSelected(int i) {
                // Saving the position lets the block below restore it when the view is rebuilt;
                // selecting position 3 stores 3 and shows "Page 4 of 7".
                getArguments().putInt(CURRENT_PAGE_NO, i);
                mPageNumberTextView.setText("Page " + (i + 1) + " of " + mAdapter.getCount());
                Log.d(TAG, "onPageSelected: ABCD: " + i + "1");
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                Log.d(TAG, "onPageScrollStateChanged: ABCD: " + i);
            }
        });
        // getInstance always sets this key, so a fragment created that way restores the last
        // selected page, or page 0 the first time it is shown.
        if (getArguments().containsKey(CURRENT_PAGE_NO)) {
            int pageNo = getArguments().getInt(CURRENT_PAGE_NO);
            mInstructionPager.setCurrentItem(pageNo);
        }
        return mainView;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.fragment_instruction_tutorial_swipe_image_holder)
    public void onTutorialClick() {
        // GONE also takes the overlay out of layout, so it no longer covers the pager or takes its
        // touches.
        mTutorialView.setVisibility(View.GONE);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Guarded because bindService needs the host Context; BIND_AUTO_CREATE starts the service
        // if it is not already running.
        if (getActivity() != null) {
            getActivity().bindService(new Intent(getActivity(), BatexAudioPlayerService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Does nothing unless a connection was made; see doUnbindService.
        doUnbindService();
        EventBus.getDefault().unregister(this);
    }

    private void doUnbindService() {
        // Skipped when no connection exists or the activity is gone, so unbinding is attempted
        // only for a live binding.
        if (mIsBound && getActivity() != null) {
            ServiceManager.unregister(mMessenger, mServiceMessenger);
            getActivity().unbindService(mServiceConnection);
            mIsBound = false;
            Logger.d(TAG, "unbinding service");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(MediaPlayerEvent mediaPlayerEvent) {
        // Only events tagged INSTRUCTION act here, and the choice depends on mPlayerState alone.
        switch (mediaPlayerEvent.fragments) {
            case INSTRUCTION:
                switch (mPlayerState) {
                    case PLAYING:
                        // While playing, an event sends PAUSE and then STOP, in that order.
                        ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PAUSE, null);
                        ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.STOP, null);
                        break;
                    case STOPPED:
                    case PAUSED:
                        // Both paused and stopped lead to PLAY; COMPLETED sends nothing.
                        ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.PLAY, null);
                        break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Turns service replies into the local state that onEvent reads.
     */
    private final class AudioInstructionIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle outgoingData = new Bundle();
            Bundle incomingData = msg.getData();
            Log.v("InstructionsFragment", "get bundle incomingData " + incomingData);
            // msg.what is used as an ordinal into SERVICE_MESSAGE, so both sides must keep that
            // enum in the same order; a value outside its range throws
            // ArrayIndexOutOfBoundsException.
            ServiceManager.SERVICE_MESSAGE serviceMessage = ServiceManager.SERVICE_MESSAGE.values()[msg.what];
            if (serviceMessage.equals(ServiceManager.SERVICE_MESSAGE.STATE)) {
                // service_state is likewise an ordinal of SERVICE_STATE; if the key is missing,
                // getInt returns 0, which selects the first constant.
                BatexAudioPlayerService.SERVICE_STATE serviceState = BatexAudioPlayerService.SERVICE_STATE.values()[incomingData
                        .getInt("service_state")];
                switch (serviceState) {
                    // A newly started service has no track yet, so the fragment asks it to create
                    // instructions.m4a and treats playback as stopped until a PLAYING state
                    // arrives.
                    case INIT:
                    case SERVICE_STARTED:
                        mPlayerState = MediaPlayerState.STOPPED;
                        outgoingData.putString("audio_path", "instructions.m4a");
                        Log.v("InstructionsFragment", "get bundle outgoingData " + outgoingData);
                        ServiceManager.sendMessageToService(mServiceMessenger, ServiceManager.CLIENT_MESSAGE.CREATE_AUDIO, outgoingData);
                        break;
                    case PLAYING:
                        mPlayerState = MediaPlayerState.PLAYING;
                        break;
                    case PAUSED:
                        mPlayerState = MediaPlayerState.PAUSED;
                        break;
                    case STOPPED:
                        mPlayerState = MediaPlayerState.STOPPED;
                        break;
                }
            }
        }
    }


}
