package com.lanretra.syzygysubcontrol.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.lanretra.syzygysubcontrol.R;

public class MainActivity extends AppCompatActivity {

    /**
     * The index passed to showFragment must be within this array. Only 0 is valid now.
     */
    String fragmentTags[] = {"DISCOVERY"};
    public int currentFragment = 0;

    public void showFragment(int index, Bundle args) {
        currentFragment = index;

        Fragment fragment;
        // Reusing a fragment already registered under the tag avoids a second copy.
        if (getSupportFragmentManager().findFragmentByTag(fragmentTags[index]) != null) {
            fragment = getSupportFragmentManager().findFragmentByTag(fragmentTags[index]);
        } else {
            switch(currentFragment) {
                default:
                    fragment = DiscoveryFragment.newInstance();
            }
        }

        if (args != null) {
            // Add the arguments
            fragment.m(args);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().a();
        fragmentTransaction.a(R.id.fragment_container, fragment, fragmentTags[currentFragment]);
        fragmentTransaction.a();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the fragment, so one is added only on first
        // launch.
        if (savedInstanceState == null) {
            showFragment(0, null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The key must match the one written in onSaveInstanceState. The default of 0 covers its
        // absence.
        currentFragment = savedInstanceState.getInt("CURRENT_FRAGMENT", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("CURRENT_FRAGMENT", currentFragment);
    }
}
