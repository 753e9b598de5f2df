/*
 * Tests DeviceRepository through its public calls, with one StandInSubwoofer connected and the
 * demo device registered. Each sender's packet bytes are read back from the sub's GATT shadow, and
 * packets reaching the listener are recorded as command#requestId. The demo's locally applied
 * changes are checked after a fresh process, and the rules for which entity is current and what a
 * reset does are asserted.
 */
package com.lanretra.syzygysubcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.lanretra.syzygysubcontrol.bluetooth.BleDeviceInfo;
import com.lanretra.syzygysubcontrol.bluetooth.BleManager;
import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.data.local.filter.Filter;
import com.lanretra.syzygysubcontrol.repository.DeviceRepository;
import com.lanretra.syzygysubcontrol.standin.StandInSubwoofer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The repository's public calls, from DeviceRepository.getInstance, with the stand-in
 * subwoofer as the real device and the built-in demo.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryTest {
    Application app;
    DeviceRepository repository;
    StandInSubwoofer sub;
    BluetoothDevice demo;
    /**
     * The listener's onPacket fills this list; for example, a 0024 report with id 5 becomes
     * 0024#5. Tests read it to see which reports arrived and that none carried id 0.
     */
    final List<String> packets = new ArrayList<>();

    /**
     * Only onPacket records anything. The other callbacks are empty because these tests check
     * entity state and written bytes instead.
     */
    final BleManager.BleListener listener = new BleManager.BleListener() {
        public void onReady(BluetoothDevice device) {
        }

        public void onConnecting(BluetoothDevice device) {
        }

        public void onServiceFound(BleDeviceInfo device) {
        }

        public void onPacket(BluetoothDevice device, ConnectionState state, int requestId) {
            packets.add(state.getCommand() + "#" + requestId);
        }

        public void onDisconnecting(BluetoothDevice device) {
        }

        public void onDisconnected(BluetoothDevice device) {
        }
    };

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        app = AppHost.settingsOn();
        repository = DeviceRepository.getInstance(app);
        sub = new StandInSubwoofer(app, "00:11:22:33:44:77", "Sub Three", 50, "SZ-18");
        demo = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceRepository.demoAddress);
        // The sub is connected and the demo registered before the single settle, so each test
        // starts with entities for both devices.
        repository.connect(sub.device, listener);
        repository.registerDevice(new BleDeviceInfo(demo, "DEMO"), listener);
        AppHost.settle();
    }

    /**
     * Runs one sender, settles, and returns the last bytes written on the first GATT opened for
     * sub.device. It therefore sees only packets that actually went to the sub.
     */
    byte[] sent(Runnable sender) throws Exception {
        sender.run();
        AppHost.settle();
        BluetoothGatt gatt = shadowOf(sub.device).getBluetoothGatts().get(0);
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void eachSenderBuildsItsPacketAndARealDeviceGetsIt() throws Exception {
        // requestFilter and sendRawCommand name their device. Every other sender here goes to the
        // current device set on this line.
        repository.setCurrentDevice(sub.device);
        assertArrayEquals(new byte[]{0x01, 0x77, 0, 0, 5}, sent(() -> repository.sendMode(5)));
        assertArrayEquals(new byte[]{0x00, 0x49, 0, 0, 3}, sent(() -> repository.requestFilter(sub.device, 3, 9)));
        assertArrayEquals(new byte[]{0x00, 0x24, 1, 'D', 'e', 'n'}, sent(() -> repository.setName("Den")));
        assertArrayEquals(new byte[]{0x00, 0x23, 1, 0, 0, 0, 4}, sent(() -> repository.setTreble(4)));
        assertArrayEquals(new byte[]{0x01, 0x72, 1, 0, 0, 0, 1}, sent(() -> repository.setAutoEq(1)));
        assertArrayEquals(new byte[]{0x01, 0x74, 1, 0, 2}, sent(() -> repository.setOption(2)));
        assertArrayEquals(new byte[]{0x00, 0x22, 1, 0, 0, 0, 9}, sent(() -> repository.setFader(9)));
        assertArrayEquals(new byte[]{0x00, 0x4B, 1, 0, 30}, sent(() -> repository.setDelay(3)));
        assertArrayEquals(new byte[]{0x01, 0x75, 1}, sent(() -> repository.requestInfo()));
        assertArrayEquals(new byte[]{0x00, 0x48, 1, 7, 8}, sent(() -> repository.sendPayload(new byte[]{7, 8})));
        assertArrayEquals(new byte[]{0x00, 0x4A, 1, 0, 0, 0, 12}, sent(() -> repository.sendRawCommand(sub.device, "004A", 12)));
        assertArrayEquals(new byte[]{0x00, 0x49, 1, 2, 1, 0, 100, 0x3F, (byte) 0x80, 0, 0, 0x40, 0, 0, 0},
                sent(() -> repository.sendFilter(new Filter(2, 1, 100, 1.0, 2.0, null))));
        // The device's reports were applied and reached the listener with request ids that are not 0.
        assertTrue(packets.stream().anyMatch(p -> p.startsWith("0024#")));
        assertTrue(packets.stream().noneMatch(p -> p.endsWith("#0")));
        // The current entity took the values the device reported back: the name from
        // setName("Den"), the delay from setDelay(3), and the band-2 filter at 100.
        assertEquals("Den", repository.getCurrentEntity().getName());
        assertEquals(3, repository.getCurrentEntity().getDelay());
        assertTrue(repository.getCurrentEntity().getFilters().stream().anyMatch(f -> f.getIndex() == 2 && f.getFrequency() == 100));
    }

    @Test
    public void aDemoDeviceAppliesEachCodeLocallyAndSavesIt() throws Exception {
        repository.setCurrentDevice(demo);
        // Only the length of the sub's last write is kept. It is compared below to show that
        // nothing sent to the demo was written to the sub.
        int written = shadowOf(shadowOf(sub.device).getBluetoothGatts().get(0)).getLatestWrittenBytes().length;
        packets.clear();
        repository.setName("Den");
        repository.sendRawCommand(demo, "0040", 33);
        repository.setDelay(20);
        repository.setAutoEq(1);
        repository.send(demo, new ConnectionState("0002", 1, "SZ-9"));
        repository.send(demo, new ConnectionState("0004", 1, "2.1"));
        repository.sendFilter(new Filter(1, 1, 80, 0.5, 3, null));
        repository.sendFilter(new Filter(1, 1, 85, 0.5, 3, null));
        repository.sendFilter(new Filter(0, 1, 50, 2.0, 3, null));
        AppHost.settle();
        // No listener calls arrive at all, because the demo applies each code locally and reports
        // nothing back.
        assertTrue(packets.isEmpty());
        assertEquals(written, shadowOf(shadowOf(sub.device).getBluetoothGatts().get(0)).getLatestWrittenBytes().length);

        // The fresh process drops all singletons, so the values below must come from storage, not
        // memory.
        AppHost.newProcess();
        DeviceRepository again = DeviceRepository.getInstance(app);
        again.registerDevice(new BleDeviceInfo(demo, "DEMO"), listener);
        AppHost.settle();
        DeviceEntity entity = again.getCurrentEntity();
        assertEquals("Den", entity.getName());
        // Volume 33 comes from the raw 0040 command, model SZ-9 from the 0002 state, and firmware
        // 2.1 from the 0004 state.
        assertEquals(33, entity.getVolume());
        assertEquals(20, entity.getDelay());
        assertTrue(entity.isAutoEqEnabled());
        assertEquals("SZ-9", entity.getModel());
        assertEquals("2.1", entity.getFirmware());
        // Three filters were sent but only two bands exist, because the second band-1 filter
        // replaced the first instead of adding a row.
        assertEquals(2, entity.getFilters().size());
        for (Filter band : entity.getFilters()) {
            // Band 1 took the second values; band 0 always gets quality 0.707.
            assertEquals(band.getIndex() == 1 ? 85 : 50, band.getFrequency());
            assertEquals(band.getIndex() == 1 ? 0.5 : 0.707, band.getQuality(), 1e-6);
            // Each stored band is tied to the entity by the entity's uid.
            assertEquals(entity.getUid(), band.getDeviceId());
        }
    }

    @Test
    public void theCurrentEntityIsThePreviousThenTheCurrentThenTheDemo() throws Exception {
        // With neither a current nor a previous device set, the current entity is the demo's, the
        // same object the entities map holds.
        assertSame(repository.getEntities().get(demo), repository.getCurrentEntity());
        repository.setCurrentDevice(sub.device);
        assertSame(repository.getEntities().get(sub.device), repository.getCurrentEntity());
        repository.setCurrentDevice(null);
        repository.setPreviousDevice(sub.device);
        // With no current device, the previous device supplies the entity.
        assertSame(repository.getEntities().get(sub.device), repository.getCurrentEntity());
        repository.setCurrentDevice(demo);
        repository.setPreviousDevice(sub.device);
        // A current device wins over a previous one.
        assertSame(repository.getEntities().get(demo), repository.getCurrentEntity());
    }

    @Test
    public void aResetReportDisconnectsTheCurrentDevice() throws Exception {
        repository.setCurrentDevice(sub.device);
        repository.requestReset();
        AppHost.settle();
        // The reset report drops the sub from the connected devices and moves it from current to
        // previous. A dropped device makes the same shift in DiscoveryScreenTest.
        assertTrue(repository.getDevices().isEmpty());
        assertNull(repository.getCurrentDevice());
        assertSame(sub.device, repository.getPreviousDevice());
    }
}
