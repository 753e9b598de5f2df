/*
 * Base screen for Bluetooth LE work. It builds service-UUID scan filters, checks the coarse
 * location permission and GPS, then scans and hands every result to the device repository to
 * connect. deviceCallback receives the repository's connection events and relays them to an
 * optional DiscoveryCallback set by a subclass, and that callback also decides whether back
 * navigation is allowed. onResume registers deviceCallback, starts a 5 second fallback that leaves
 * the screen while there is no current device, and restarts scanning. onPause stops the scan,
 * schedules every device for disconnection and drops pending handler work, while the scanning,
 * resumed and bleEnableRequested flags keep these steps from repeating.
 */
package com.lanretra.syzygysubcontrol.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lanretra.syzygysubcontrol.R;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;
import com.lanretra.syzygysubcontrol.bluetooth.BleConnectionManager;
import com.lanretra.syzygysubcontrol.bluetooth.BleDeviceInfo;
import com.lanretra.syzygysubcontrol.bluetooth.BleManager;
import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BleBaseActivity extends AppCompatActivity {
    ScanSettings scanSettings;
    /**
     * Holds one filter per service UUID and is filled in onCreate; the scan reports devices that
     * match any of them.
     */
    List<ScanFilter> scanFilters = new ArrayList<>();
    DeviceRepository bleManager;
    LocationManager locationManager;
    boolean gpsEnabled = false;
    /**
     * True from the moment a scan starts until stopScan runs, so a second start and a stop with no
     * active scan are both skipped.
     */
    boolean scanning = false;
    boolean bleEnableRequested = false;
    /**
     * True only between onResume and onPause; a disconnect of the current device leaves the screen
     * only while this is set.
     */
    boolean resumed = false;
    DiscoveryCallback scanListener;
    RelativeLayout indicatorView;
    /**
     * Created in onCreate; carries the 5 second navigate-back timer that onResume posts.
     */
    Handler handler;
    private BluetoothAdapter bluetoothAdapter;

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * EasyPermissions calls this method again once the permission requested under code 1339 is
     * granted, so the grant path resumes here. With the permission it checks GPS and either asks
     * for location or starts the scan; without it, it asks for the permission.
     */
    @AfterPermissionGranted(1339)
    private void enableScan() {
        if (EasyPermissions.hasPermissions(this, PERMISSIONS)) {
            // Have permission, do the thing!
            Log.d("BaseActivity", "Location Permission granted");

            // A failed provider check is only logged, and gpsEnabled keeps its earlier value,
            // which starts out false and so leads to the location prompt.
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Log.d("BaseActivity", "Failed to check location enabled");
            }

            if (!gpsEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setMessage("Please enable location for bluetooth discovery")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The scan is not started from here; when the user comes back from
                                // settings with location on, onResume calls enableScan again.
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                builder.getContext().startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel leaves scanning off until a later onResume finds location
                            // enabled.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            } else {
                startScan();
            }
        } else {
            Log.d("BaseActivity", "Permission Denied");
            // Ask for one permission
            EasyPermissions.requestPermissions(this,
                    "syzygysubcontrol needs access to coarse location in order to use Bluetooth",
                    1339, PERMISSIONS);
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            Log.d("BaseActivity", "Scan Failed");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            //Device found
            if (scanListener != null) {
                scanListener.onDeviceFound(result.getDevice());
            }
            // Every result is handed to the repository to connect, whether or not a listener is
            // set, and deviceCallback receives its events.
            bleManager.connect(result.getDevice(), deviceCallback);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();

        // The one builder is reused, and each build() takes the UUID set just before it, so every
        // filter holds its own service UUID.
        for (String serviceUuid : BleConnectionManager.serviceUuids) {
            scanFilters.add(filterBuilder.setServiceUuid(new ParcelUuid(UUID.fromString(serviceUuid))).build());
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getBaseContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null on hardware without Bluetooth, which isBluetoothEnabled and stopScan
        // allow for.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Asks for the permission, or shows the location dialog, when either is missing.
        enableScan();

        // The repository is obtained after enableScan has run; the scan callback, deviceCallback
        // and onResume all use it.
        bleManager = DeviceRepository.getInstance(this.getApplicationContext());
        Toolbar toolbar = this.findViewById(R.id.action_bar);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Button back = this.findViewById(R.id.back_button);
        back.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        handler = new Handler();
        indicatorView = findViewById(R.id.indicator_view);
    }

    public void setScanListener(DiscoveryCallback scanListener) {
        this.scanListener = scanListener;
    }

    public boolean isBluetoothEnabled() {
        // Returns false when there is no adapter, so startScan only touches the adapter when one
        // exists.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void stopScan() {
        Log.i("BaseActivity", "stopScan1");
        // With no active scan this does nothing. The flag is cleared even when the scanner is
        // missing, for example after Bluetooth has been turned off.
        if (scanning) {
            Log.i("BaseActivity", "stopScan2");
            if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            scanning = false;
        }
    }

    public void startScan() {
        Log.i("BaseActivity", "startScan1");
        Log.i("BaseActivity", "BLE ADAPTER ENABLED: " + isBluetoothEnabled());
        if (isBluetoothEnabled()) {
            // Bluetooth is on, so a later loss of it may prompt once more.
            bleEnableRequested = false;
            // scanning is set before the scan starts, so a second call while a scan runs does
            // nothing.
            if (!scanning) {
                Log.i("BaseActivity", "startScan2");
                scanning = true;
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
            }
        }
        // The state is checked again instead of using an else, so a disabled adapter always
        // reaches requestBluetoothEnable, which prompts at most once.
        if (!isBluetoothEnabled()) {
            requestBluetoothEnable();
        }
    }

    BleManager.BleListener deviceCallback = new BleManager.BleListener() {

        @Override
        public void onReady(BluetoothDevice device) {

        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            if (scanListener != null) {
                scanListener.onDisconnected(device);
            }
            // Devices are compared by reference, so only the object the repository holds as
            // current counts; while paused the screen stays.
            if (bleManager.getCurrentDevice() == device && resumed) {
                navigateBack();
            }
        }

        @Override
        public void onDisconnecting(BluetoothDevice device) {

        }

        @Override
        public void onConnecting(BluetoothDevice device) {

        }

        @Override
        public void onPacket(BluetoothDevice device, ConnectionState packet, int requestId) {
            // Forward packets of the current device only
            if (scanListener != null && device == bleManager.getCurrentDevice()) {
                scanListener.onPacket(device, packet, requestId);
            }
        }

        @Override
        public void onServiceFound(BleDeviceInfo bluetoothPeripheral) {
            if (scanListener != null) {
                scanListener.onServiceFound(bluetoothPeripheral);
            }

            // Make sure the current device isn't null
            if (bleManager.getCurrentDevice() != null) {
                // The match uses the address, not the reference. It cancels every pending handler
                // task, including the navigate-back timer from onResume, and hides the indicator.
                if (bluetoothPeripheral.getDevice().getAddress().equals(bleManager.getCurrentDevice().getAddress())) {
                    handler.removeCallbacksAndMessages(null);
                    indicatorView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which covers the single entry in PERMISSIONS.
        // EasyPermissions then gets the result and may call enableScan again through its
        // annotation.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && scanListener != null){
            scanListener.onPermissionDenied();
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on each resume, so this screen receives repository events
        // while it is in front.
        bleManager.setListener(deviceCallback);

        // With no current device the indicator shows and the screen leaves after 5000 ms, unless
        // onServiceFound for the current device or onPause cancels the timer first.
        if (bleManager.getCurrentDevice() == null) {
            indicatorView.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateBack();
                }
            }, 5000);
        }
        // enableScan runs only when both GPS and the permission are present. Otherwise the
        // listener hears onPermissionDenied, even when only location is off.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && EasyPermissions.hasPermissions(this, PERMISSIONS)) {
            enableScan();
        }else{
            if(scanListener != null) {
                scanListener.onPermissionDenied();
            }
        }
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops and devices are scheduled for disconnection each time the screen leaves
        // the foreground. resumed is cleared so later disconnects do not navigate back, and the
        // pending timer is dropped.
        stopScan();
        bleManager.scheduleDisconnectAll();
        resumed = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Calls the framework back action directly, skipping the canNavigateBack check; the disconnect
     * and timeout paths leave the screen this way.
     */
    public void navigateBack() {
        super.onBackPressed();
    }

    /**
     * Only goes back when the scan listener allows it.
     */
    @Override
    public void onBackPressed() {
        // With no listener set, back presses are ignored.
        if (scanListener != null && scanListener.canNavigateBack()) {
            super.onBackPressed();
        }
    }

    public void requestBluetoothEnable() {
        // The flag limits this to one enable prompt until Bluetooth is on again. The result comes
        // back under request code 1337.
        if (!bleEnableRequested) {
            bleEnableRequested = true;
            Log.d("BaseActivity", "Turning BLE on");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // SINGLE_TOP avoids a second copy when the prompt is already on top, and
            // EXCLUDE_FROM_RECENTS keeps it out of the recent tasks list.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            this.startActivityForResult(enableBtIntent, 1337);
        }
    }
}
