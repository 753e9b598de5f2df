/*
 * Hosts one fragment slot, filled by showFragment, and lets selected discovery events redraw the
 * fragment in it. showFragment reuses a fragment the fragment manager already holds under the tag,
 * and creates one otherwise. currentFragment indexes fragmentTags; it is saved to and restored
 * from the instance state, so refreshSubwoofers finds the same tag after the activity is
 * recreated. Five of the eight callback methods have empty bodies.
 */
package com.lanretra.syzygysubcontrol.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.lanretra.syzygysubcontrol.R;
import com.lanretra.syzygysubcontrol.activity.BaseDiscoveryActivity;
import com.lanretra.syzygysubcontrol.activity.DiscoveryCallback;
import com.lanretra.syzygysubcontrol.bluetooth.BleDeviceInfo;
import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;

/**
 * The discovery screen: the volume list from BaseDiscoveryActivity and, in its content view, the
 * discovery fragment's subwoofer list, refreshed when a device is found, changes or leaves.
 */
public class MainActivity extends BaseDiscoveryActivity implements DiscoveryCallback {

    /**
     * Holds only one tag, so 0 is the only index that showFragment and refreshSubwoofers accept
     * without an ArrayIndexOutOfBoundsException.
     */
    String fragmentTags[] = {"DISCOVERY"};
    public int currentFragment = 0;

    public void showFragment(int index, Bundle args) {
        currentFragment = index;

        Fragment fragment;
        if (getSupportFragmentManager().findFragmentByTag(fragmentTags[index]) != null) {
            fragment = getSupportFragmentManager().findFragmentByTag(fragmentTags[index]);
        } else {
            // The switch has only a default branch, so a DiscoveryFragment is created for any
            // index.
            switch(currentFragment) {
                default:
                    fragment = DiscoveryFragment.newInstance();
            }
        }

        if (args != null) {
            // Add the arguments
            fragment.setArguments(args);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The tag is what lets the next showFragment call and refreshSubwoofers find this fragment
        // again.
        fragmentTransaction.replace(R.id.fragment_container, fragment, fragmentTags[currentFragment]);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches the main layout inside the content_view container. findViewById can find that
        // container only once the layout holding it has been set, which is why this step follows
        // super.onCreate.
        getLayoutInflater().inflate(R.layout.activity_main, findViewById(R.id.content_view), true);
        // Registers this activity to receive the discovery events handled below.
        setDiscoveryCallback(this);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would create a second one.
        if (savedInstanceState == null) {
            showFragment(0, null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate; if no index was saved, the default of 0 selects the discovery tag.
        currentFragment = savedInstanceState.getInt("CURRENT_FRAGMENT", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("CURRENT_FRAGMENT", currentFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume rebuilt the devices list that the subwoofer list shows.
        refreshSubwoofers();
    }

    void refreshSubwoofers() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTags[currentFragment]);
        // The instanceof test also rejects null, so this is a no-op while no fragment has been
        // added under the tag.
        if (fragment instanceof DiscoveryFragment) {
            ((DiscoveryFragment) fragment).refresh();
        }
    }

    @Override
    public boolean canNavigateBack() {
        return true;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onReady(BluetoothDevice device) {

    }

    @Override
    public void onConnecting(BluetoothDevice device) {

    }

    @Override
    public void onServiceFound(BleDeviceInfo device) {
        // A newly found service can change the listed devices, so the list is redrawn.
        refreshSubwoofers();
    }

    @Override
    public void onPacket(BluetoothDevice device, ConnectionState state, int requestId) {
        refreshSubwoofers();
    }

    @Override
    public void onDisconnecting(BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        // Redraws so that the list reflects the device's disconnection.
        refreshSubwoofers();
    }
}
