/*
 * Connects to subwoofers over GATT, finds their command characteristic, subscribes to its
 * notifications and feeds queued packet writes to it one at a time. connect creates one Connection
 * per address, and that Connection is also the GATT callback. Every callback hops to the main
 * thread, where the write queue, the busy flag and the shared requestId counter are touched. The
 * order is: connect, state connected, service discovery, then subscribe, which writes the
 * descriptor first and then the queued packets; incoming packets reach the listener through
 * onPacket. disconnect only asks the link to drop, so release must follow to close GATT and free
 * the address for a new connect.
 */
package com.lanretra.syzygysubcontrol.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.lanretra.syzygysubcontrol.util.AppExecutors;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * The GATT transport. Each subwoofer offers one of serviceUuids with the command characteristic,
 * which takes the written packets and notifies the device's packets. Android runs one GATT
 * operation at a time, so writes wait in a queue per device. GATT callbacks come on a binder
 * thread; everything here and every listener call runs on the main thread.
 */
public class BleConnectionManager implements BleManager {

    /**
     * Tried in this order after discovery. The first service that holds COMMAND_CHARACTERISTIC is
     * used, and its UUID is what BleDeviceInfo reports.
     */
    public static final String[] serviceUuids = {
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000fff0-0000-1000-8000-00805f9b34fb"
    };

    public static final UUID COMMAND_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * makes the device send notifications.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleConnectionManager instance;

    private final Context context;
    private final AppExecutors executors;
    /**
     * One entry per Bluetooth address, from connect until release; disconnect leaves the entry in
     * place.
     */
    private final Map<String, Connection> connections = new HashMap<>();
    /**
     * Shared by every connection and changed only on the main thread. The first notification after
     * start gets 1.
     */
    private int requestId = 0;

    private BleConnectionManager(Context context, AppExecutors executors) {
        this.context = context;
        this.executors = executors;
    }

    public static synchronized BleConnectionManager getInstance(Context context, AppExecutors executors) {
        // Only the first call's context and executors are kept. The application context is held so
        // that no activity is kept alive by the singleton.
        if (instance == null)
            instance = new BleConnectionManager(context.getApplicationContext(), executors);
        return instance;
    }

    /**
     * A device already connected or connecting keeps its connection.
     */
    @Override
    public void connect(BluetoothDevice device, BleListener listener) {
        // A second connect for the same address, even after disconnect, does nothing until release
        // removes the entry, and its listener is ignored.
        if (connections.containsKey(device.getAddress()))
            return;
        Connection connection = new Connection(device, listener);
        connections.put(device.getAddress(), connection);
        // The listener hears connecting before the GATT call. gatt is assigned when connectGatt
        // returns; callbacks reach the main thread only by posting, so when connect runs there
        // they find gatt already set.
        listener.onConnecting(device);
        connection.gatt = device.connectGatt(context, false, connection);
    }

    /**
     * The connection of a device, or null for none (or no device).
     */
    private Connection connectionOf(BluetoothDevice device) {
        return device == null ? null : connections.get(device.getAddress());
    }

    @Override
    public void send(BluetoothDevice device, ConnectionState state) {
        Connection connection = connectionOf(device);
        // Packets for a device without an entry are dropped, not kept for later.
        if (connection == null) {
            Log.d("BleConnectionManager", "Not connected, dropped " + state.getCommand());
            return;
        }
        // With a connection but no characteristic yet, the packet just waits; subscribe flushes
        // the queue once discovery finds the service.
        connection.queue.add(state.getBytes());
        connection.next();
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        Connection connection = connectionOf(device);
        // The entry stays, so release is still needed to close GATT.
        if (connection != null)
            connection.gatt.disconnect();
    }

    @Override
    public void release(BluetoothDevice device) {
        Connection connection = connections.remove(device.getAddress());
        if (connection != null)
            connection.gatt.close();
    }

    /**
     * State of one device: its write queue, the characteristic once it is found, and whether a
     * GATT operation is in flight. All of it is read and written on the main thread.
     */
    private class Connection extends BluetoothGattCallback {
        final BluetoothDevice device;
        final BleListener listener;
        final Queue<byte[]> queue = new LinkedList<>();
        BluetoothGatt gatt;
        BluetoothGattCharacteristic characteristic;
        boolean busy = false;

        Connection(BluetoothDevice device, BleListener listener) {
            this.device = device;
            this.listener = listener;
        }

        /**
         * Writes the next packet once the characteristic is known and no operation is running.
         */
        void next() {
            // Each packet is removed before it is written. If writeCharacteristic refuses to
            // start, busy stays false and the loop goes on to the next packet, so the refused one
            // is not retried. A started write sets busy and stops the loop until operationDone.
            while (!busy && characteristic != null && !queue.isEmpty()) {
                characteristic.setValue(queue.poll());
                busy = gatt.writeCharacteristic(characteristic);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            // The posted task uses this connection's gatt field rather than the callback argument,
            // and it checks only the new state, not status.
            executors.getMainThread().execute(new Runnable() {
                @Override
                public void run() {
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            // Connected is not passed to the listener; onReady follows only after
                            // discovery finds the command characteristic.
                            Connection.this.gatt.discoverServices();
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            listener.onConnecting(device);
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            listener.onDisconnecting(device);
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            listener.onDisconnected(device);
                            break;
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            executors.getMainThread().execute(new Runnable() {
                @Override
                public void run() {
                    // A device offering both services uses the first entry of serviceUuids.
                    for (String serviceUuid : serviceUuids) {
                        BluetoothGattService service = Connection.this.gatt.getService(UUID.fromString(serviceUuid));
                        if (service == null || service.getCharacteristic(COMMAND_CHARACTERISTIC) == null)
                            continue;
                        subscribe(service.getCharacteristic(COMMAND_CHARACTERISTIC));
                        // onReady comes before onServiceFound; by then subscribe has already
                        // started the descriptor write.
                        listener.onReady(device);
                        listener.onServiceFound(new BleDeviceInfo(device, serviceUuid));
                        return;
                    }
                    // With no matching service the listener gets no further callback, and the
                    // connection stays until disconnect and release.
                    Log.d("BleConnectionManager", "No subwoofer service on " + device.getAddress());
                }
            });
        }

        /**
         * Turns notifications on; the descriptor write is the first queued operation.
         */
        void subscribe(BluetoothGattCharacteristic command) {
            gatt.setCharacteristicNotification(command, true);
            BluetoothGattDescriptor config = command.getDescriptor(CLIENT_CONFIG);
            // Without the descriptor, busy is left as it was, so queued packets start at once.
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                busy = gatt.writeDescriptor(config);
            }
            // characteristic is set only after the descriptor write has started, so next() waits
            // behind it while busy is true.
            characteristic = command;
            next();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            operationDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            operationDone();
        }

        /**
         * The write status is ignored: a failed write advances the queue just like a successful
         * one.
         */
        void operationDone() {
            executors.getMainThread().execute(new Runnable() {
                @Override
                public void run() {
                    // busy is cleared on the main thread, where next() reads it, so the flag is
                    // only ever changed from one thread.
                    busy = false;
                    next();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read here, on the binder thread at notification time, instead of inside
            // the posted task, where the characteristic could already hold a later value.
            final byte[] packet = characteristic.getValue();
            executors.getMainThread().execute(new Runnable() {
                @Override
                public void run() {
                    // parse needs at least three bytes, so a shorter notification throws inside
                    // the main-thread task.
                    listener.onPacket(device, ConnectionState.parse(packet), ++requestId);
                }
            });
        }
    }
}
