/*
 * Drives the setup and About screens under Robolectric against a StandInSubwoofer. A tap starts
 * from a new process with settings on, opens MainActivity, lets the subwoofer advertise, taps its
 * row and builds SetupActivity from the intent that tap started. What reached the device is read
 * back with sub.value by characteristic id and turned into a number by DiscoveryScreenTest.number.
 * Stored state is read from DeviceRepository.getInstance. AppHost.settle follows every step whose
 * effects are asserted next.
 */
package com.lanretra.syzygysubcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretra.syzygysubcontrol.bluetooth.BleConnectionManager;
import com.lanretra.syzygysubcontrol.data.local.Database;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;
import com.lanretra.syzygysubcontrol.standin.StandInSubwoofer;
import com.lanretra.syzygysubcontrol.ui.MainActivity;
import com.lanretra.syzygysubcontrol.util.AppExecutors;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The setup screen and the About screen, opened from the discovery screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {
    /**
     * Reset in setUp for each test; main is set only once tapSubwoofer runs.
     */
    Application app;
    StandInSubwoofer sub;
    ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = AppHost.settingsOn();
        // The subwoofer is made after the app it belongs to; its model "SZ-15" is what the About
        // screen must show.
        sub = new StandInSubwoofer(app, "00:11:22:33:44:66", "Sub Two", 30, "SZ-15");
    }

    /**
     * Taps the connected stand-in in the discovery screen's list and opens the screen it starts.
     */
    SetupActivity tapSubwoofer() throws Exception {
        // setup() takes MainActivity to resumed before the subwoofer advertises, so the list is
        // showing when the subwoofer appears.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();
        sub.advertise();
        AppHost.settle();
        ListView subwoofers = main.get().findViewById(R.id.subwoofer_list);
        // Relies on the subwoofer being at list position 1; position, id and child all use 1.
        subwoofers.performItemClick(subwoofers.getChildAt(1), 1, 1);
        // Robolectric records the started intent instead of launching it, so SetupActivity is
        // built from that intent by hand. main is paused first, as it would be once covered.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, started).setup().get();
        AppHost.settle();
        return setup;
    }

    /**
     * The rows list is the first child of content_view. By position as used here: 0 phase, 1
     * delay, 3 a row that starts nothing, 6 auto EQ, 7 About.
     */
    static ListView rows(SetupActivity setup) {
        return (ListView) ((RelativeLayout) setup.findViewById(R.id.content_view)).getChildAt(0);
    }

    /**
     * Plays a drag in a real gesture's order (start, a user change to progress, stop), so code
     * that acts on stop sees the dragged value.
     */
    static void drag(View row, int progress) {
        SeekBar seeker = row.findViewById(R.id.seeker);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seeker).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seeker);
        listener.onProgressChanged(seeker, progress, true);
        listener.onStopTrackingTouch(seeker);
    }

    @Test
    public void theSetupSlidersSendPhaseAndDelayToTheTappedSubwoofer() throws Exception {
        SetupActivity setup = tapSubwoofer();
        DeviceRepository repository = DeviceRepository.getInstance(app);
        assertEquals(sub.device, repository.getCurrentDevice());
        assertEquals(View.GONE, setup.findViewById(R.id.indicator_view).getVisibility());
        ListView rows = rows(setup);
        // The phase slider runs from 0 to 360.
        assertEquals(360, ((SeekBar) rows.getChildAt(0).findViewById(R.id.seeker)).getMax());
        // Row 6 is built through the adapter rather than taken from the list's laid-out children.
        Switch autoEq = rows.getAdapter().getView(6, null, rows).findViewById(R.id.switch1);
        // For a device found fresh, the auto EQ switch takes no clicks and is drawn at alpha 0.25.
        assertFalse(autoEq.isClickable());
        assertEquals(0.25f, autoEq.getAlpha(), 0f);

        drag(rows.getChildAt(0), 90);
        drag(rows.getChildAt(1), 7);
        AppHost.settle();
        DeviceEntity entity = repository.getCurrentEntity();
        assertEquals(90, entity.getPhaseModule().getPhase());
        // Worked: phase 90 reaches the device as 90, while delay 7 reaches it as 70, ten times the
        // slider value.
        assertEquals(90, DiscoveryScreenTest.number(sub.value("0046")));
        assertEquals(7, entity.getDelay());
        assertEquals(70, DiscoveryScreenTest.number(sub.value("004B")));
        // The device's reports refreshed the rows.
        assertEquals("7", ((TextView) rows(setup).getChildAt(1).findViewById(R.id.label2)).getText().toString());
    }

    @Test
    public void autoEqIsUsableOnlyWhereSupportedAndSendsItsMode() throws Exception {
        // Stored calibrated before: a known device keeps its stored values when found again.
        AppExecutors.getInstance().getDiskIO().execute(() -> Database.getInstance(app).deviceDao().insertDevice(
                new DeviceEntity("uid-2", "Stored Name", sub.device.getAddress(), 30, 3, null, null, null, null,
                        false, true, false, BleConnectionManager.serviceUuids[0])));
        SetupActivity setup = tapSubwoofer();
        ListView rows = rows(setup);
        Switch autoEq = rows.getAdapter().getView(6, null, rows).findViewById(R.id.switch1);
        // The current entity carries the stored uid "uid-2", so the stored row was used rather
        // than a new one.
        assertEquals("uid-2", DeviceRepository.getInstance(app).getCurrentEntity().getUid());
        assertTrue(autoEq.isClickable());
        // One click writes 1 to characteristic 0172 and marks the entity enabled; row 6 built
        // afresh then shows checked.
        autoEq.performClick();
        AppHost.settle();
        assertEquals(1, DiscoveryScreenTest.number(sub.value("0172")));
        assertTrue(DeviceRepository.getInstance(app).getCurrentEntity().isAutoEqEnabled());
        assertTrue(((Switch) rows.getAdapter().getView(6, null, rows).findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void withoutACurrentDeviceTheScreenWaitsFiveSecondsThenReturns() throws Exception {
        // Built with no intent and no tap, so no device is current and the indicator is visible.
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        assertEquals(View.VISIBLE, setup.get().findViewById(R.id.indicator_view).getVisibility());
        // The sliders move with nothing to set.
        drag(rows(setup.get()).getChildAt(0), 90);
        drag(rows(setup.get()).getChildAt(1), 7);
        // The delay label still follows the slider with no device behind it.
        assertEquals("7", ((TextView) rows(setup.get()).getChildAt(1).findViewById(R.id.label2)).getText().toString());
        // After 4 s of main-looper time the screen is still open; the fifth second finishes it, so
        // the wait ends after 4 s and by 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(setup.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(setup.get().isFinishing());
    }

    @Test
    public void theAboutRowOpensAboutAndTheBackButtonReturns() throws Exception {
        SetupActivity setup = tapSubwoofer();
        ListView rows = rows(setup);
        // Row 7 starts AboutActivity; row 3 starts nothing, so the next started activity is null.
        rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
        assertEquals(AboutActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
        assertNull(shadowOf(setup).getNextStartedActivity());
        setup.findViewById(R.id.back_button).performClick();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aboutShowsTheDetailsAndResetAsksToConfirm() throws Exception {
        tapSubwoofer();
        // AboutActivity is built with no intent after tapSubwoofer made the subwoofer current, and
        // it shows that subwoofer's model.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AppHost.settle();
        assertEquals("SZ-15", ((TextView) about.findViewById(R.id.model)).getText().toString());

        about.findViewById(R.id.reset_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and writes nothing, so characteristic 0021 has no value.
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        AppHost.settle();
        assertNull(sub.value("0021"));

        about.findViewById(R.id.reset_btn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's own reset_btn confirms: the dialog closes, the toast appears, and an empty
        // value is written to 0021.
        dialog.findViewById(R.id.reset_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Resetting the Device", ShadowToast.getTextOfLatestToast());
        AppHost.settle();
        assertEquals(0, sub.value("0021").length);
        // The device reports the reset back and the app lets it go.
        assertTrue(DeviceRepository.getInstance(app).getDevices().isEmpty());
    }
}
