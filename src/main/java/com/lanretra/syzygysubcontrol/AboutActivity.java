/*
 * Android screen that shows the current device's firmware, hardware, manufacturer and model, and
 * lets the user reset that device after confirming in a dialog. onCreate places this screen's
 * layout inside the base activity's content area, registers the screen for scan callbacks and
 * takes the shared DeviceRepository. Each onResume rereads the device details and rebinds the
 * reset button.
 */
package com.lanretra.syzygysubcontrol;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretra.syzygysubcontrol.activity.BleBaseActivity;
import com.lanretra.syzygysubcontrol.activity.DiscoveryCallback;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;
import com.lanretra.syzygysubcontrol.bluetooth.BleDeviceInfo;
import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;

public class AboutActivity extends BleBaseActivity implements DiscoveryCallback {

    /**
     * Shared repository, obtained with the application context so the instance does not hold this
     * activity.
     */
    DeviceRepository deviceManager;

    TextView firmwareView;
    TextView hardwareView;
    TextView manufacturerView;
    TextView modelView;
    Button resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout contentLayout = findViewById(R.id.content_view);
        // The layout is attached into content_view, which must already exist, so this has to run
        // after super.onCreate.
        getLayoutInflater().inflate(R.layout.activity_about, contentLayout, true);
        //Set the scan listener
        setScanListener(this);
        //Set the device manager
        deviceManager = DeviceRepository.getInstance(getApplicationContext());
        firmwareView = findViewById(R.id.firmware);
        hardwareView = findViewById(R.id.hardware);
        manufacturerView = findViewById(R.id.manufacturer);
        modelView = findViewById(R.id.model);
        ImageView productView = findViewById(R.id.product);
        resetButton = findViewById(R.id.reset_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Get the data
        if(deviceManager.getCurrentEntity() != null) {
            firmwareView.setText(deviceManager.getCurrentEntity().getFirmware());
            hardwareView.setText(deviceManager.getCurrentEntity().getHardware());
            manufacturerView.setText(deviceManager.getCurrentEntity().getManufacturer());
            modelView.setText(deviceManager.getCurrentEntity().getModel());

            // Set on every resume, so each time it replaces the previous listener instead of
            // adding another.
            resetButton.setOnClickListener((view) -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                builder.setView(getLayoutInflater().inflate(R.layout.dialog_reset_confirmation, null));
                AlertDialog dialog = builder.show();
                // The dialog looks up reset_btn only in its own views, so this finds the dialog's
                // confirm button, not the activity's reset button.
                Button resetConfirmationButton = dialog.findViewById(R.id.reset_btn);
                Button resetCancelButton = dialog.findViewById(R.id.cancel_btn);
                resetConfirmationButton.setOnClickListener((confirmView) -> {
                    //Reset device
                    deviceManager.requestReset();
                    Toast.makeText(view.getContext(), "Resetting the Device", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                });
                resetCancelButton.setOnClickListener((cancelView) -> {
                   //Do nothing but dismiss the popup
                    dialog.dismiss();
                });
            });
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onServiceFound(BleDeviceInfo device) {

    }

    @Override
    public void onPacket(BluetoothDevice device, ConnectionState state, int requestId) {

    }

    /**
     * Always allows going back; the other callbacks here do nothing.
     */
    @Override
    public boolean canNavigateBack() {
        return true;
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

    @Override
    public void onPermissionDenied() {

    }

}
