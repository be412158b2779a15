/*
 * Shows one page of the instruction pager. getInstance stores the page number in the fragment
 * arguments as an enum ordinal. onCreateView turns the ordinal back into the enum and asks
 * InstructionPageLayoutFactory for the inflated, wired-up view. onStart and onStop report the host
 * activity to Google Analytics.
 */
package com.seldelia.batex.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldelia.batex.BatexApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * @category Fragment
 */
public final class InstructionPageFragment extends Fragment {

    private static final String ARGS_PAGE_NO_KEY = "page_no_args_key";
    private PAGE_NO pageNo;
    private BatexApplication batexApplication;
    private Tracker tracker;

    /**
     * LOG Variables
     */
    private static final String TAG = "###InstructionPageFragment###";

    /**
     * Empty public constructor so the system can recreate the fragment; the page number travels in
     * the arguments bundle instead of constructor parameters.
     */
    public InstructionPageFragment() {
    }

    public static InstructionPageFragment getInstance(PAGE_NO pageNo) {
        InstructionPageFragment pageFragment = new InstructionPageFragment();
        Bundle args = new Bundle();
        // Stores the ordinal, so PAGE_TWO is saved as 1 and read back with PAGE_NO.values()[1];
        // reordering the enum constants changes which page a saved ordinal maps to.
        args.putInt(ARGS_PAGE_NO_KEY, pageNo.ordinal());
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        batexApplication = (BatexApplication)getActivity().getApplication();
        View view;
        PAGE_NO pageNo = PAGE_NO.values()[getArguments().getInt(ARGS_PAGE_NO_KEY)];
        if (pageNo == null) {
            view = null;
        } else {
            // A new factory is made each time the view is created, so its audio-playing flag
            // starts out false whenever the page is rebuilt.
            InstructionPageLayoutFactory layoutFactory = new InstructionPageLayoutFactory(getActivity());
            view = layoutFactory.getPageLayout(pageNo);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        /**Report Google Analytics on start*/
        GoogleAnalytics.getInstance(getContext()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        /**Report Google Analytics on stop*/
        GoogleAnalytics.getInstance(getContext()).reportActivityStop(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public enum PAGE_NO {
        PAGE_ONE,
        PAGE_TWO,
        PAGE_THREE,
        PAGE_FOUR,
        PAGE_FIVE,
        PAGE_SIX,
        PAGE_SEVEN
    }
}
