/*
 * Robolectric tests of MainActivity's discovery screen and of SetupActivity, as a user meets them.
 * Each test starts a fresh process with Bluetooth, GPS and coarse location on, then launches from
 * the launcher intent or builds the activity directly. A StandInSubwoofer advertises or powers off
 * to drive scanning, connection and loss, and touch events drive the volume sliders. Results are
 * read from the shadows of the scanner, activity and dialogs, and from the sub's stored values,
 * with AppHost.settle run after each step whose effects pass through the disk executor or main
 * looper.
 */
package com.lanretra.syzygysubcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;

import com.lanretra.syzygysubcontrol.activity.DiscoveryCallback;
import com.lanretra.syzygysubcontrol.bluetooth.BleConnectionManager;
import com.lanretra.syzygysubcontrol.custom.DiscreteThrottledSlider;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;
import com.lanretra.syzygysubcontrol.standin.StandInSubwoofer;
import com.lanretra.syzygysubcontrol.ui.DiscoveryFragment;
import com.lanretra.syzygysubcontrol.ui.MainActivity;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The discovery screen, started as Android starts the app, with the stand-in subwoofer.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryScreenTest {
    Application app;
    StandInSubwoofer sub;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = AppHost.settingsOn();
        // The third argument, 42, comes back below as the entity's volume and as the master
        // slider's starting value.
        sub = new StandInSubwoofer(app, "00:11:22:33:44:55", "Sub One", 42, "SZ-12");
    }

    /**
     * Starts MainActivity from the launcher intent through Robolectric's setup, which takes it
     * through create, start and resume. It then settles so that start-up saves and posts finish.
     */
    MainActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AppHost.settle();
        return activity;
    }

    /**
     * Launches with nothing in range, then lets the sub advertise so the running scan finds and
     * connects it.
     */
    MainActivity connected() throws Exception {
        MainActivity activity = launch();
        sub.advertise();
        AppHost.settle();
        return activity;
    }

    /**
     * Reads the bytes as one unsigned big-endian number: {0x01, 0x2C} gives 1 × 256 + 44 = 300. An
     * empty array gives 0, and with more than four bytes the leading ones are shifted out.
     */
    static int number(byte[] data) {
        int value = 0;
        for (byte b : data)
            value = (value << 8) | (b & 0xFF);
        return value;
    }

    /**
     * Records each DiscoveryCallback method name in call order. Boolean methods answer true and
     * all others answer null, which would throw on unboxing for any other primitive return type.
     */
    static DiscoveryCallback recorder(final List<String> calls) {
        return (DiscoveryCallback) Proxy.newProxyInstance(DiscoveryCallback.class.getClassLoader(),
                new Class<?>[]{DiscoveryCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    @Test
    public void launcherOpensTheDiscoveryScreenAndItsFragmentStaysAcrossRecreation() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent resolves to MainActivity, so these tests start the app as the home
        // screen does.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.right_actionbar_button).getVisibility());
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("DISCOVERY") instanceof DiscoveryFragment);

        controller.recreate();
        AppHost.settle();
        // After recreate exactly one fragment is attached, so the DISCOVERY fragment was restored
        // rather than added a second time.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("DISCOVERY") instanceof DiscoveryFragment);
        assertNotNull(controller.get().findViewById(R.id.subwoofer_list));
    }

    @Test
    public void withoutPermissionTheSystemIsAskedAndAGrantStartsTheScan() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = launch();
        // Without coarse location and with no rationale wanted, the launch asks the system
        // directly, and the scan is held back until a grant.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1339, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // The setup screen asks the same way.
        assertEquals(1339, shadowOf(Robolectric.buildActivity(SetupActivity.class).setup().get()).getLastRequestedPermission().requestCode);

        List<String> calls = new ArrayList<>();
        activity.setDiscoveryCallback(recorder(calls));
        // The shadow grant comes first so that the app's own permission checks agree with the
        // grant passed in the result.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1339, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        // A grant starts the scan directly, and the callback is told nothing.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aDenialIsToldToTheScreenAndTheRationaleAsksAgain() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With a rationale wanted, PermissionHelper shows the rationale dialog instead of asking
        // the system.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        MainActivity activity = launch();
        List<String> calls = new ArrayList<>();
        activity.setDiscoveryCallback(recorder(calls));
        activity.onRequestPermissionsResult(1339, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denial reaches the screen as onPermissionDenied before any other callback.
        assertEquals("onPermissionDenied", calls.get(0));

        // No system request has been made at any point in this run, since the launch took the
        // rationale path.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        DialogFragment rationale = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RationaleDialogFragmentCompat");
        ((AlertDialog) rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leads on to the system request, made with the same request code as a
        // direct ask.
        AppHost.settle();
        assertEquals(1339, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationOffShowsTheDialogWhoseOkOpensLocationSettings() throws Exception {
        // Only the GPS provider is switched off; Bluetooth and the permission stay as settingsOn
        // left them.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // The effect of the OK button shows as the action of the next started intent.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(1337, asked.requestCode);

        // Turned on, scanning; turned off, the scan ends with it; on again, the screen scans again.
        shadowOf(adapter).setEnabled(true);
        // A pause and resume, as when the enable dialog closes, makes the screen start scanning
        // now that the adapter is on.
        controller.pause().resume();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanCallback scan = shadowOf(scanner).getActiveScans().get(0).scanCallback();
        shadowOf(adapter).setEnabled(false);
        // The test stops the scan itself, so only a scan started by the next resume can be
        // counted.
        scanner.stopScan(scan);
        controller.pause();
        shadowOf(adapter).setEnabled(true);
        controller.resume();
        assertEquals(1, shadowOf(scanner).getActiveScans().size());

        // The setup screen asks once, not again on each resume.
        shadowOf(adapter).setEnabled(false);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().pause().resume().get();
        assertEquals(1337, shadowOf(setup).getNextStartedActivityForResult().requestCode);
        // There is no second request after the pause and resume, so the resume did not ask again.
        assertNull(shadowOf(setup).getNextStartedActivityForResult());
    }

    @Test
    public void findsConnectsStoresAndListsTheStandInWithItsValues() throws Exception {
        MainActivity activity = connected();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The scan filters follow BleConnectionManager.serviceUuids one for one and in the same
        // order, as the index-1 check shows.
        List<ScanFilter> filters = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters();
        assertEquals(BleConnectionManager.serviceUuids.length, filters.size());
        assertEquals(BleConnectionManager.serviceUuids[1], filters.get(1).getServiceUuid().toString());
        assertEquals(1, activity.getDevices().size());
        DeviceEntity entity = activity.getDevices().get(0);
        assertEquals("Sub One", entity.getName());
        assertEquals(42, entity.getVolume());
        assertEquals("SZ-12", entity.getModel());
        assertEquals(10, entity.getFilters().size());
        ListView subwoofers = activity.findViewById(R.id.subwoofer_list);
        // The list holds two rows for one device. The entity is at position 1, so position 0 holds
        // some other row.
        assertEquals(2, subwoofers.getAdapter().getCount());
        assertSame(entity, subwoofers.getAdapter().getItem(1));
        ListView volumes = activity.findViewById(R.id.volumes_list);
        // There are two volume rows: row 0 holds the master slider and the arrow, and row 1 holds
        // the device's slider, as the tests below use them.
        assertEquals(2, volumes.getAdapter().getCount());
    }

    @Test
    public void aDeviceSliderCommitSendsItsValueAndTheArrowExpandsAndCollapses() throws Exception {
        MainActivity activity = connected();
        ListView volumes = activity.findViewById(R.id.volumes_list);
        View container = (View) volumes.getParent();
        // The arrow in row 0 expands and collapses the list's parent container by changing its
        // layout height.
        View arrow = volumes.getChildAt(0).findViewById(R.id.ic_arrow);
        int collapsed = container.getLayoutParams().height;
        arrow.performClick();
        AppHost.settle();
        assertTrue(container.getLayoutParams().height > collapsed);
        // Expanded, the arrow is turned 180 degrees.
        assertEquals(180f, volumes.getChildAt(0).findViewById(R.id.ic_arrow).getRotation(), 0f);

        DiscreteThrottledSlider slider = volumes.getChildAt(1).findViewById(R.id.seekbar2);
        // A touch down and up at 80% of the width commits a value. The resulting progress, above
        // 60, is what must reach the sub.
        float x = slider.getWidth() * 0.8f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        int sent = slider.getProgress();
        assertTrue(sent > 60);
        AppHost.settle();
        // After settle, the sub's stored 0040 value and the saved entity volume both equal the
        // slider's progress.
        assertEquals(sent, number(sub.value("0040")));
        assertEquals(sent, activity.getDevices().get(0).getVolume());

        volumes.getChildAt(0).findViewById(R.id.ic_arrow).performClick();
        AppHost.settle();
        // Collapsing restores the exact starting height.
        assertEquals(collapsed, container.getLayoutParams().height);
    }

    @Test
    public void theMasterSliderShiftsLinkedDevicesAndTheSpeakerButtonUnlinks() throws Exception {
        MainActivity activity = connected();
        ListView volumes = activity.findViewById(R.id.volumes_list);
        volumes.getChildAt(0).findViewById(R.id.ic_arrow).performClick();
        AppHost.settle();
        DiscreteThrottledSlider master = volumes.getChildAt(0).findViewById(R.id.seekbar1);
        DiscreteThrottledSlider device = volumes.getChildAt(1).findViewById(R.id.seekbar2);
        // The master starts at the device's volume of 42.
        assertEquals(42, master.getProgress());
        float x = master.getWidth() / 4f;
        master.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        master.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        // A linked device's slider follows the master at once, before any settle, and the value is
        // then sent to the sub.
        assertEquals(master.getProgress(), device.getProgress());
        AppHost.settle();
        assertEquals(master.getProgress(), number(sub.value("0040")));

        // The speaker icon in the device row unlinks that device, and a later master move leaves
        // its slider where it was.
        volumes.getChildAt(1).findViewById(R.id.ic_vol2).performClick();
        assertFalse(activity.getDevices().get(0).isLinked());
        int before = device.getProgress();
        master.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, master.getWidth() * 0.9f, 5, 0));
        master.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, master.getWidth() * 0.9f, 5, 0));
        assertEquals(before, device.getProgress());
    }

    @Test
    public void collapsedTheMasterShiftsSavedValuesClampedToZeroAndHundred() throws Exception {
        MainActivity activity = connected();
        DeviceEntity entity = activity.getDevices().get(0);
        ListView volumes = activity.findViewById(R.id.volumes_list);
        DiscreteThrottledSlider master = volumes.getChildAt(0).findViewById(R.id.seekbar1);
        // Collapsed, only the master row is bound; a drag from 0 to the far right moves the saved 42
        // by +100, which is sent as 100.
        master.setProgress(0);
        master.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, master.getWidth(), 5, 0));
        master.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, master.getWidth(), 5, 0));
        AppHost.settle();
        assertEquals(100, number(sub.value("0040")));
        assertEquals(100, entity.getVolume());
        // Dragging back to the left end sends 0, the low end of the range.
        master.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, 0, 5, 0));
        master.dispatchTouchEvent(MotionEvent.obtain(0, 1010, MotionEvent.ACTION_UP, 0, 5, 0));
        AppHost.settle();
        assertEquals(0, number(sub.value("0040")));
    }

    @Test
    public void theFirstTimeHintShowsOnce() throws Exception {
        MainActivity activity = connected();
        ListView volumes = activity.findViewById(R.id.volumes_list);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstTimeVol", false));
        for (int i = 0; i < 3; i++) {
            // Expanded, collapsed, expanded: the device row is bound twice.
            volumes.getChildAt(0).findViewById(R.id.ic_arrow).performClick();
            AppHost.settle();
        }
        // The first showing of the hint sets the preference. The window count below proves that
        // the second binding did not show the hint again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstTimeVol", false));
        // The activity's window and one hint.
        assertEquals(2, WindowManagerGlobal.getInstance().getWindowViews().size());
    }

    @Test
    public void theDemoIsStoredAtStartListedByTheDemoButtonAndAppliesCommandsLocally() throws Exception {
        MainActivity activity = launch();
        DeviceRepository repository = DeviceRepository.getInstance(app);
        // With no sub advertising, no device is connected, yet the repository's current entity is
        // already the demo's.
        assertTrue(activity.getDevices().isEmpty());
        assertTrue(repository.getDevices().isEmpty());
        assertEquals("Demo Subwoofer", repository.getCurrentEntity().getName());

        ((Button) activity.findViewById(R.id.right_actionbar_button)).performClick();
        AppHost.settle();
        // The action-bar button adds the demo to the activity's device list.
        assertEquals("Demo Subwoofer", activity.getDevices().get(0).getName());
        ListView subwoofers = activity.findViewById(R.id.subwoofer_list);
        assertEquals(2, subwoofers.getAdapter().getCount());

        // The demo is found by its fixed address, made current, and changed in the same way as a
        // real device.
        repository.setCurrentDevice(repository.findDeviceByAddress(DeviceRepository.demoAddress));
        repository.setDelay(20);
        AppHost.settle();
        assertEquals(20, repository.getCurrentEntity().getDelay());
        AppHost.newProcess();
        launch();
        // After a fresh process and launch, the delay of 20 is read back from storage.
        assertEquals(20, DeviceRepository.getInstance(app).getCurrentEntity().getDelay());
    }

    @Test
    public void leavingDisconnectsAllAfterThreeSecondsUnlessTheScreenComesBack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
        sub.advertise();
        AppHost.settle();
        // Being paused for 2 seconds and then resumed is less than the 3-second delay, so no
        // disconnect happens, and the device is still there after a further 2 seconds.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.settle();
        assertEquals(1, controller.get().getDevices().size());

        // Paused for the full 3 seconds, both the activity and the repository lose every device.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.settle();
        assertTrue(controller.get().getDevices().isEmpty());
        assertTrue(DeviceRepository.getInstance(app).getDevices().isEmpty());
    }

    @Test
    public void aDroppedCurrentDeviceLeavesTheListsAndIsCurrentAgainOnReconnect() throws Exception {
        MainActivity activity = connected();
        DeviceRepository repository = DeviceRepository.getInstance(app);
        repository.setCurrentDevice(sub.device);
        // The lost current device becomes the previous one. By the rule DeviceRepositoryTest
        // checks, its entity still serves as the current entity.
        sub.powerOff();
        AppHost.settle();
        assertTrue(activity.getDevices().isEmpty());
        assertEquals(1, ((ListView) activity.findViewById(R.id.subwoofer_list)).getAdapter().getCount());
        assertNull(repository.getCurrentDevice());
        assertSame(sub.device, repository.getPreviousDevice());
        assertEquals("Sub One", repository.getCurrentEntity().getName());

        sub.advertise();
        AppHost.settle();
        // Advertising again reconnects the sub and restores it as current, which clears the
        // previous device.
        assertSame(sub.device, repository.getCurrentDevice());
        assertNull(repository.getPreviousDevice());
        assertEquals(1, activity.getDevices().size());
    }
}
