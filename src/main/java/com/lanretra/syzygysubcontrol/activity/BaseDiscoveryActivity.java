/*
 * Finds nearby BLE devices that advertise the required services, connects to them through the
 * shared DeviceRepository, and shows the connected devices in a volume list. onCreate builds the
 * scan filters and calls enableScan, which needs coarse location permission and the GPS provider
 * before startScan. startScan in turn asks for Bluetooth to be switched on if it is off. Each scan
 * result goes to the DiscoveryCallback and to the repository's connect with deviceListener, whose
 * service-found and disconnect events add and remove entities in devices and refresh the adapter.
 * onResume rebuilds the list and restarts scanning, and onPause stops it and schedules
 * disconnection. A DiscoveryCallback must be set before onResume or any permission result, because
 * events are passed to it without a null check.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.lanretra.syzygysubcontrol.R;
import com.lanretra.syzygysubcontrol.adapter.ItemListener;
import com.lanretra.syzygysubcontrol.adapter.VolumeListAdapter;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;
import com.lanretra.syzygysubcontrol.bluetooth.BleConnectionManager;
import com.lanretra.syzygysubcontrol.bluetooth.BleDeviceInfo;
import com.lanretra.syzygysubcontrol.bluetooth.BleManager;
import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;
import com.lanretra.syzygysubcontrol.custom.ScrollDisabledListView;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import pub.devrel.easypermissions.AfterPermissionGranted;

public abstract class BaseDiscoveryActivity extends AppCompatActivity
{
    /**
     * Set in onCreate; enableScan and onResume query it for the GPS provider.
     */
    LocationManager locationManager;
    /**
     * If the provider check in enableScan throws, this keeps its earlier value, which is false the
     * first time, so the location dialog is shown.
     */
    boolean gpsEnabled = false;
    /**
     * Coarse location is the only permission checked or requested here, in enableScan and again in
     * onResume.
     */
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * One filter per service UUID, filled in onCreate; the scanner reports a device that matches
     * any one of them.
     */
    List<ScanFilter> scanFilters = new ArrayList<>();
    ScanSettings scanSettings;
    /**
     * True from a startScan that actually started the scanner until the next stopScan, so the
     * scanner is never started twice with the same callback or stopped when it never ran.
     */
    boolean scanning = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when the enable prompt is launched and cleared by startScan once the adapter is on.
     */
    boolean bleRequested = false;

    /**
     * EasyPermissions calls this method again when request code 1339 is granted, so the flow
     * continues after the user accepts; the request below uses the same code.
     */
    @AfterPermissionGranted(1339)
    private void enableScan()
    {
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, locationPermissions))
        {
            Log.d("BaseDiscoveryActivity", "Location Permission granted");

            try
            {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e)
            {
                // We dont really care
                Log.d("BaseDiscoveryActivity", "Failed to check location enabled");
            }

            //If location isn't enabled show dialog
            if (!gpsEnabled)
            {
                // The dialog replaces scanning for now; when the user comes back from location
                // settings, onResume checks the provider again and starts the scan.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please enable location for bluetooth discovery");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //Open up the system location settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        builder.getContext().startActivity(intent);
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.show();
            } else
            {
                // startScan checks the adapter itself and asks to turn Bluetooth on if it is off.
                startScan();
            }

        }else
        {
            Log.d("BaseDiscoveryActivity", "Permission Denied");
            // Request coarse location permission
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this,
                    "Syzygy Subs needs access to coarse location in order to use Bluetooth",
                    1339,
                    locationPermissions);
        }
    }

    /**
     * Safe to call at any time: it does nothing when no scan runs, and only clears the flag when
     * the adapter is already off.
     */
    private void stopScan()
    {

        Log.i("BaseDiscoveryActivity", "stopScan1");

        // No need to do this stuff if we aren't scanning in the first place
        if (!scanning)
            return;

        // BLE adapter might  be disabled, which ended the scan already.
        if (!isBluetoothEnabled())
        {
            scanning = false;
            return;
        }

        Log.i("BaseDiscoveryActivity", "stopScan2");

        // The scanner identifies the scan by its callback, so this must be the same scanCallback
        // instance that startScan passed.
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        scanning = false;
    }

    /**
     * Sends command code "004A" with the raw value through the repository; the value is not
     * range-checked here.
     */
    public void setDeviceLoudness(BluetoothDevice device, int data)
    {
        deviceManager.sendRawCommand(device, "004A", data);

    }

    public void setDiscoveryCallback(DiscoveryCallback discoveryCallback)
    {
        this.discoveryCallback = discoveryCallback;
    }

    /**
     * Receives all forwarded scan, permission and BLE events.
     */
    DiscoveryCallback discoveryCallback;

    /**
     * Sends command code "0040" with the value; the volume list's slider calls this, and "0040"
     * packets coming back refresh the list in onPacket.
     */
    public void setDeviceVolume(BluetoothDevice device, int data)
    {
        deviceManager.sendRawCommand(device, "0040", data);
    }

    public void requestBluetoothEnable()
    {
        // Stops repeated calls from stacking enable prompts. startScan clears the flag once the
        // adapter is on, so a later loss of Bluetooth prompts again.
        if (!bleRequested)
        {
            bleRequested = true;
            Log.d("BaseDiscoveryActivity", "Turning BLE on");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Request code 1337 marks this prompt's result.
            this.startActivityForResult(enableBtIntent, 1337);
        }
    }

    VolumeListAdapter volumeAdapter;

    public List<DeviceEntity> getDevices()
    {
        return devices;
    }

    /**
     * Entities of the devices shown in the list: handed to the adapter in onCreate, rebuilt in
     * onResume and changed by deviceListener.
     */
    List<DeviceEntity> devices = new ArrayList<>();
    DeviceRepository deviceManager;
    Toolbar toolbar;
    ScrollDisabledListView volumesList;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_discovery);

        // Low-latency mode reports advertisements fastest at the highest power cost, and runs only
        // between resume and pause.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Only scan for services that we need to connect to
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        for (String s : BleConnectionManager.serviceUuids)
        {
            // The builder is reused, but setServiceUuid replaces the UUID before each build, so
            // each filter holds just its own UUID.
            scanFilters.add(filterBuilder.setServiceUuid(new ParcelUuid(UUID.fromString(s))).build());
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        BluetoothManager bluetoothManager = (BluetoothManager) getBaseContext().getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        enableScan();

        deviceManager = DeviceRepository.getInstance(getApplicationContext());

        toolbar = findViewById(R.id.action_bar);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The full screen height is only a starting maximum; onWindowFocusChanged narrows it once
        // the toolbar is laid out.
        volumeAdapter = new VolumeListAdapter(devices, this, metrics.heightPixels, new ItemListener()
        {
            @Override
            public void onItemSelected(int volume, String address)
            {
                // The committed slider value is sent as the device volume.
                setDeviceVolume(deviceManager.findDeviceByAddress(address), volume);
            }

            @Override
            public void onItemClicked(View v)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The flag is false until the first click stores true, so the tooltip appears once
                // unless preferences are cleared.
                if (!prefs.getBoolean("firstTimeVol", false))
                {
                    SimpleTooltip.Builder description = new SimpleTooltip.Builder(BaseDiscoveryActivity.this);
                    description.anchorView(v);
                    description.text("Tap to toggle volume control");
                    description.build().show();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("firstTimeVol", true);
                    editor.apply();
                }
            }
        });

        volumesList = findViewById(R.id.volumes_list);
        volumesList.setAdapter(volumeAdapter);

        // getRemoteDevice builds a device object from the address alone, so the demo entry is
        // registered without any device being nearby.
        BluetoothDevice demoDevice = bluetoothAdapter.getRemoteDevice(DeviceRepository.demoAddress);

        if (demoDevice != null)
            deviceManager.registerDevice(new BleDeviceInfo(demoDevice, "DEMO"), deviceListener);

        final Button button = findViewById(R.id.right_actionbar_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Adds the demo device to the repository each time the toolbar button is pressed.
                if (bluetoothAdapter.getRemoteDevice(DeviceRepository.demoAddress) != null)
                    deviceManager.addDevice(demoDevice);
            }
        });

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scanning stops whenever the activity leaves the foreground; onResume starts it again.
        stopScan();
        deviceManager.scheduleDisconnectAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested in
        // enableScan.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
        {
            discoveryCallback.onPermissionDenied();
        }

        // Let EasyPermissions handle result
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        deviceManager.setListener(deviceListener);

        // A disabled GPS provider is reported as onPermissionDenied too, not only a missing
        // permission.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, locationPermissions))
        {
            startScan();
        } else
        {
            discoveryCallback.onPermissionDenied();
        }

        // Rebuild the list from the devices the repository currently holds
        this.devices.clear();
        for (BluetoothDevice device : deviceManager.getDevices())
        {
            // Entities are looked up by BluetoothDevice, so the list follows the repository's
            // current device order.
            devices.add(deviceManager.getEntities().get(device));
        }

        // Back on this screen, no device stays selected as current or previous.
        deviceManager.setCurrentDevice(null);
        deviceManager.setPreviousDevice(null);

        volumeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;

        // Visible list height: with a 1920 px screen, a 168 px toolbar and a status bar ending at
        // 72 px, the maximum is 1920 − 168 − 72 = 1680.
        float height = metrics.heightPixels - toolbar.getHeight()
                - statusBarHeight;

        volumeAdapter.setMaxHeight(height);
    }

    public boolean isBluetoothEnabled()
    {
        // The adapter is null on hardware without Bluetooth, which counts as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    BleManager.BleListener deviceListener = new BleManager.BleListener()
    {
        @Override
        public void onReady(BluetoothDevice device)
        {

        }

        @Override
        public void onPacket(BluetoothDevice device, ConnectionState connectionState, int data)
        {
            switch (connectionState.getCommand())
            {
                // Packets with these two command codes change what the list shows, so only they
                // redraw it; every packet is still forwarded below.
                case "0024":
                case "0040":
                    volumeAdapter.notifyDataSetChanged();
                    break;
            }

            discoveryCallback.onPacket(device, connectionState, data);
        }

        @Override
        public void onServiceFound(BleDeviceInfo device)
        {
            // The found device's entity is appended and the list grows with an animation.
            devices.add(deviceManager.getEntities().get(device.getDevice()));

            volumeAdapter.notifyDataSetChanged();
            volumeAdapter.animateExpansion();

            discoveryCallback.onServiceFound(device);
        }

        @Override
        public void onDisconnecting(BluetoothDevice device)
        {

        }

        @Override
        public void onConnecting(BluetoothDevice device)
        {

        }

        @Override
        public void onDisconnected(BluetoothDevice device)
        {
            // List.remove returns whether the entity was present, and that result is logged.
            Log.d("BaseDiscoveryActivity", "OBJECT EXISTS: " + devices.remove(deviceManager.getEntities().get(device)));

            volumeAdapter.notifyDataSetChanged();
            volumeAdapter.animateExpansion();

            discoveryCallback.onDisconnected(device);
        }
    };

    public void startScan()
    {
        Log.i("BaseDiscoveryActivity", "startScan1");
        Log.i("BaseDiscoveryActivity", "BLE ADAPTER ENABLED: " + isBluetoothEnabled());
        if (isBluetoothEnabled())
            bleRequested = false;

        // The scanning guard makes repeated calls, such as from enableScan and then onResume,
        // start the scanner only once.
        if (isBluetoothEnabled() && !scanning)
        {
            Log.i("BaseDiscoveryActivity", "startScan2");
            scanning = true;
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
        }

        if (!isBluetoothEnabled())
        {
            // After the prompt closes the activity resumes, and onResume calls this again, which
            // starts the scan if the adapter is now on.
            requestBluetoothEnable();
        }
    }

    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanFailed(int errorCode)
        {
            // Failures are only logged; nothing retries the scan.
            Log.d("BaseDiscoveryActivity", "Scan Failed");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Each advertisement is reported and handed to connect, so with low-latency scanning
            // the same device can arrive many times.
            discoveryCallback.onDeviceFound(result.getDevice());
            deviceManager.connect(result.getDevice(), deviceListener);
        }
    };
}
