package com.lanretra.syzygysubcontrol;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ListView;

import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.standin.StandInSubwoofer;
import com.lanretra.syzygysubcontrol.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryScreenTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = AppHost.settingsOn();
    }

    @Test
    public void findsConnectsStoresAndListsTheStandIn() throws Exception {
        StandInSubwoofer sub = new StandInSubwoofer(app, "00:11:22:33:44:55", "Sub One", 42, "SZ-12");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        sub.advertise();
        AppHost.settle();
        assertEquals(1, activity.getDevices().size());
        DeviceEntity entity = activity.getDevices().get(0);
        assertEquals("Sub One", entity.getName());
        assertEquals(42, entity.getVolume());
        assertEquals("SZ-12", entity.getModel());
        ListView subwoofers = activity.findViewById(R.id.subwoofer_list);
        assertEquals(2, subwoofers.getAdapter().getCount());
    }
}
