package com.lanretra.syzygysubcontrol.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanretra.syzygysubcontrol.R;

public class DiscoveryFragment extends Fragment {



    /**
     * The framework needs a public no-argument constructor to re-create the fragment after process
     * death.
     */
    public DiscoveryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DiscoveryFragment.
     */
    public static DiscoveryFragment newInstance() {
        // No arguments are set, so the fragment needs none to start.
        return new DiscoveryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_discovery, container, false);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }
}
