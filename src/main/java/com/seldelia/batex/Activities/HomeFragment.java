/*
 * Inflates the home layout and returns it for the fragment manager to place; the fragment holds no
 * state of its own.
 */
package com.seldelia.batex.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldelia.batex.R;

/**
 * The home section. The background, logo and sponsor images belong to MainActivity, which shows
 * them while this fragment is in activity_main_fragment_holder.
 */
public final class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The false flag matters because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
}
