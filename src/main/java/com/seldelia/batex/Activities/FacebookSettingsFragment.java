/*
 * Settings screen with one checkbox row that turns Facebook posting on or off. The box starts from
 * the stored preference. Checking it saves the post and milestone preferences as true, starts the
 * FacebookManager and checks the network; unchecking saves both as false. Session open or close
 * events from the manager set the box, which runs the same change listener. The manager is created
 * in onCreate, and the lifecycle callbacks, saved state and activity results are passed on to it.
 */
package com.seldelia.batex.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.seldelia.batex.BatexApplication;
import com.seldelia.batex.R;
import com.seldelia.batex.utils.FacebookManager;
import com.seldelia.batex.utils.Logger;
import com.seldelia.batex.utils.NetworkUtils;
import com.seldelia.batex.utils.PreferenceManager;

public final class FacebookSettingsFragment extends Fragment {
    private static final String TAG = "###FacebookSettingsFragment###";
    /**
     * Filled in by ButterKnife.bind at the end of onCreateView; it is null before that call.
     */
    @BindView(R.id.fragment_facebook_settings_holder)
    LinearLayout fragmentFacebookSettingsHolder;
    private BatexApplication batexApplication;
    private FacebookManager mFacebookManager;
    private PreferenceManager mPreferenceManager;
    private boolean postCheckBox = false;
    View mPostToFacebook;
    private CheckBox mPostFbCheckBox;
    private View view;
    private NetworkUtils networkUtils;

    public LinearLayout getFragmentFacebookSettingsHolder() {
        return fragmentFacebookSettingsHolder;
    }

    public static FacebookSettingsFragment getInstance() {
        return new FacebookSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before the view exists, so the lifecycle forwarders below can reach
        // it; each of them still checks for null.
        mFacebookManager = new FacebookManager(getActivity());
        mFacebookManager.onCreate(savedInstanceState);
        networkUtils = new NetworkUtils();
        Logger.d(TAG, "OncreateFbfragment");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPreferenceManager = PreferenceManager.get(getActivity());
        view = inflater.inflate(R.layout.fragment_facebook_settings, container, false);
        Logger.d(TAG, "OncreateViewfbfragment");
        mPostToFacebook = view.findViewById(R.id.fragment_facebook_post_to_facebook);
        setSettingsText(mPostToFacebook, getActivity().getString(R.string.fragment_facebook_settings_post_to_facebook));
        mPostFbCheckBox = getSettingsCheckBox(mPostToFacebook);
        // Gives the checkbox the id the change listener switches on; with any other id, the
        // listener would ignore changes.
        mPostFbCheckBox.setId(R.id.fragment_facebook_post_to_facebook);
        // Set before the change listener is attached, so showing the stored state writes no
        // preferences and does not start Facebook.
        mPostFbCheckBox.setChecked(PreferenceManager.get(getActivity()).isPostToFacebookEnabled());
        // When this changes the box's state, the change listener runs. A session opening therefore
        // saves true, calls start() again and runs the network check.
        mFacebookManager.setFacebookSessionListener(new FacebookSession() {
            @Override
            public void callOnSessionOpen() {
                    mPostFbCheckBox.setChecked(true);
            }

            @Override
            public void callOnSessionClose() {
                mPostFbCheckBox.setChecked(false);
            }
        });
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both preferences always change together, so the milestones setting follows the
                // posting setting.
                if(isChecked) {
                    switch (buttonView.getId()){
                        case R.id.fragment_facebook_post_to_facebook :
                        {
                            mPreferenceManager.setPostToFacebook(true);
                            mPreferenceManager.setAccomplishingMilestones(true);
                            mFacebookManager.start();
                            // Runs after start(), so the manager has already been started when the
                            // no-network dialog appears.
                            networkCheckMethod();
                        }
                        break;
                    }
                }else {
                    switch (buttonView.getId()){
                        case R.id.fragment_facebook_post_to_facebook :
                            mPreferenceManager.setPostToFacebook(false);
                            mPreferenceManager.setAccomplishingMilestones(false);
                            break;
                    }
                }
            }
        };
        // When onClick runs, the box has already toggled, so the helper applies the same state
        // again; setChecked with an unchanged value does not fire the change listener.
        mPostFbCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookPostCheckBoxPress();
            }
        });
        mPostFbCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        // Runs after the manual setup, so only the @BindView field depends on it.
        ButterKnife.bind(this, view);

        return view;
    }

    private void facebookPostCheckBoxPress() {
        if (mPostFbCheckBox.isChecked()){
            mPostFbCheckBox.setChecked(true);
        }else {
            mPostFbCheckBox.setChecked(false);
        }
    }

    /**
     * Expects the row view to contain a TextView with the list-item text id; otherwise the cast
     * result is null and setText throws.
     */
    private void setSettingsText(View v, String text){
        ((TextView) v.findViewById(R.id.fragment_list_item_text)).setText(text);
    }

    private CheckBox getSettingsCheckBox(View v){
        return (CheckBox) v.findViewById(R.id.fragment_list_item_check_box);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mFacebookManager != null) {
            mFacebookManager.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mFacebookManager != null) {
            mFacebookManager.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mFacebookManager != null) {
            mFacebookManager.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mFacebookManager != null) {
            mFacebookManager.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mFacebookManager != null) {
            mFacebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Acts only when the status string equals "Network unavailable" exactly; any other status
     * leaves the box checked and shows no dialog. The dialog cannot be cancelled, so the user must
     * choose one of its two buttons.
     */
    public void networkCheckMethod() {

            String check = networkUtils.getConnectivityStatusString(getActivity());
            if(check.equals("Network unavailable")){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle("Alert");
                builder.setTitle(check);
                builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system settings screen. The request is started from the
                        // activity with code 0, so its result goes to the activity and not to this
                        // fragment's onActivityResult.
                        getActivity().startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Unchecking fires the change listener, which saves the post and milestone
                        // preferences as false.
                        mPostFbCheckBox.setChecked(false);
                        facebookPostCheckBoxPress();
                    }
                });
                builder.show();
            }

    }
}
