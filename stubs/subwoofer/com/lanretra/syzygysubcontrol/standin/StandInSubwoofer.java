// Stand-in for a subwoofer (a device, not rebuilt), on Robolectric's Bluetooth shadows: the start
// and the tests find, connect and command it as the app would a real one.
package com.lanretra.syzygysubcontrol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanretra.syzygysubcontrol.bluetooth.BleConnectionManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Advertises its name and the first of BleConnectionManager.serviceUuids, accepts the connection,
 * offers the command characteristic and speaks the packet layout that ConnectionState documents:
 * it answers each query with its current value, and keeps each value set and reports it back.
 */
public class StandInSubwoofer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final String serviceUuid = BleConnectionManager.serviceUuids[0];
    private final Map<String, byte[]> values = new HashMap<>();
    private final Map<Integer, byte[]> bands = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command;
    private BluetoothGattCallback app;

    public StandInSubwoofer(Context context, String address, String name, int volume, String model) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        values.put("0024", name.getBytes(UTF_8));
        values.put("0001", name.getBytes(UTF_8));
        values.put("0040", number(volume));
        values.put("0002", model.getBytes(UTF_8));
        values.put("0005", ("SN" + address.replace(":", "")).getBytes(UTF_8));
        values.put("01D0", "LINE".getBytes(UTF_8));
        values.put("004A", number(0));
        values.put("004B", new byte[]{0x00, 0x00});
        values.put("0022", number(0));
        values.put("0023", number(0));
        values.put("0172", number(0));
        values.put("0170", number(1));
        for (int index : new int[]{0, 1, 8, 9, 10, 11, 12, 13, 14, 15}) {
            bands.put(index, ByteBuffer.allocate(12).put((byte) index).put((byte) 0)
                    .putShort((short) (40 + 10 * index)).putFloat(0.707f).putFloat(0f).array());
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Hands one advertisement to every running scan.
     */
    public void advertise() {
        byte[] name = values.get("0024");
        UUID uuid = UUID.fromString(serviceUuid);
        int shortUuid = (int) (uuid.getMostSignificantBits() >>> 32);
        byte[] advertisement = ByteBuffer.allocate(9 + name.length)
                .put(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) shortUuid, (byte) (shortUuid >> 8)})
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name).array();
        // Signal strength is always -50 and the timestamp 0, and a scan started after this call
        // sees nothing until advertise() runs again, unlike a device, which keeps advertising at
        // intervals.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0L);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Drops the connection from the device's side.
     */
    public void powerOff() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /**
     * The data it holds for a command, as it would send it.
     */
    public byte[] value(String command) {
        return values.get(command);
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        command = new BluetoothGattCharacteristic(BleConnectionManager.COMMAND_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        command.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(command);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Radio());
        handler.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /**
     * Receives a written packet a moment after the write, as a device would.
     */
    private void receive(byte[] packet) {
        String code = String.format("%02X%02X", packet[0], packet[1]);
        boolean query = packet[2] == 0;
        byte[] data = Arrays.copyOfRange(packet, 3, packet.length);
        if (code.equals("0049")) {
            // A query names the band in its last byte; a band set names itself in its first.
            int index = (query ? data[data.length - 1] : data[0]) & 0xFF;
            if (!query)
                bands.put(index, data);
            report(code, bands.get(index));
            return;
        }
        if (!query)
            values.put(code, data);
        report(code, values.get(code));
    }

    private void report(String code, byte[] data) {
        if (data == null)
            return;
        int value = Integer.parseInt(code, 16);
        byte[] packet = ByteBuffer.allocate(3 + data.length)
                .put((byte) (value >> 8)).put((byte) value).put((byte) 1).put(data).array();
        command.setValue(packet);
        // The notification is sent whether or not the app has written the client configuration
        // descriptor, while under Bluetooth LE a server sends notifications only after the client
        // has enabled them there.
        app.onCharacteristicChanged(gatt, command, packet);
    }

    private static byte[] number(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Passes the shadow's calls on to the app's callback and takes each write.
     */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] packet = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            handler.post(() -> receive(packet));
        }
    }
}
