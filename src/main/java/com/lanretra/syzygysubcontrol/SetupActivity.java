/*
 * Shows the current subwoofer's settings as a list placed in the base layout's content area, and
 * opens only the About screen from it. Every packet that arrives redraws all rows, while the other
 * discovery and connection events are received and ignored.
 */
package com.lanretra.syzygysubcontrol;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanretra.syzygysubcontrol.activity.BleBaseActivity;
import com.lanretra.syzygysubcontrol.activity.DiscoveryCallback;
import com.lanretra.syzygysubcontrol.adapter.SetupListAdapter;
import com.lanretra.syzygysubcontrol.bluetooth.BleDeviceInfo;
import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;

/**
 * The settings of the current device; its packets refresh the rows.
 */
public class SetupActivity extends BleBaseActivity implements DiscoveryCallback {

    /**
     * Set in onCreate and used by onPacket to redraw the rows.
     */
    SetupListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout contentLayout = findViewById(R.id.content_view);
        ListView list = new ListView(this);
        contentLayout.addView(list, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setScanListener(this);
        adapter = new SetupListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 7 is About; the other title rows lead to no screen.
                if (position == 7) {
                    startActivity(new Intent(SetupActivity.this, AboutActivity.class));
                }
            }
        });
    }

    @Override
    public void onPacket(BluetoothDevice device, ConnectionState state, int requestId) {
        // The packet itself is not read here. Any packet from any device redraws every row, so the
        // rows show whatever values the adapter reads at that moment.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean canNavigateBack() {
        return true;
    }

    /**
     * The scan and connection callbacks are empty because this screen reacts to packets only.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onServiceFound(BleDeviceInfo device) {

    }

    @Override
    public void onConnecting(BluetoothDevice device) {

    }

    @Override
    public void onReady(BluetoothDevice device) {

    }

    @Override
    public void onDisconnecting(BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {

    }
}
