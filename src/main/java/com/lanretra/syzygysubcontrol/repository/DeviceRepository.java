/*
 * Bridges the BLE transport and the local device store. Setters build ConnectionState packets from
 * a command code and send them to the current device, or apply them locally when that device's
 * entity is a demo. Packets received after connect go through applyCommand, which writes the
 * decoded value into the device's DeviceEntity in the entities map and then saves it through the
 * store. The devices list, entities map, current and previous device and the listener are shared
 * with EntityRegistrar, which fills them when a stored entity loads. An entity must be in the map
 * before packets for its device arrive, and a listener must be set before addDevice.
 */
package com.lanretra.syzygysubcontrol.repository;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanretra.syzygysubcontrol.bluetooth.BleConnectionManager;
import com.lanretra.syzygysubcontrol.bluetooth.BleDeviceInfo;
import com.lanretra.syzygysubcontrol.bluetooth.BleManager;
import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;
import com.lanretra.syzygysubcontrol.data.local.Database;
import com.lanretra.syzygysubcontrol.data.local.LocalDeviceRepository;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceDataSource;
import com.lanretra.syzygysubcontrol.data.local.devicedata.DeviceEntity;
import com.lanretra.syzygysubcontrol.data.local.filter.Filter;
import com.lanretra.syzygysubcontrol.util.AppExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceRepository implements DeviceDataSource, BleManager {

    /**
     * registerDevice compares each found device's address with this value to decide whether to
     * mark its entity as a demo.
     */
    public static String demoAddress = "AA:BB:CC:DD:EE:FF";
    private BluetoothDevice currentDevice;
    /**
     * Holds only non-demo devices, added by EntityRegistrar or addDevice and removed on
     * disconnect, so the bulk helpers below never reach the demo device.
     */
    List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Keyed by device; applyCommand, addDevice and getCurrentEntity all read from here, and
     * EntityRegistrar is what puts entries in.
     */
    Map<BluetoothDevice, DeviceEntity> entities = new HashMap<>();
    private static DeviceRepository instance;
    final DeviceDataSource store;
    private final BleManager transport;
    /**
     * connect and setListener replace this. The disconnect callbacks read this field, while the
     * other connect callbacks use the listener passed to connect, so after setListener only
     * disconnect events reach the new listener.
     */
    BleManager.BleListener listener;
    /**
     * Set when the current device disconnects. EntityRegistrar makes a device current again when
     * its address matches this one, then clears it.
     */
    BluetoothDevice previousDevice;
    private BluetoothDevice demoDevice;
    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor. Only
     * scheduleDisconnectAll posts to it.
     */
    private Handler handler;

    private DeviceRepository(BleManager transport, DeviceDataSource store) {
        this.transport = transport;
        this.store = store;
        handler = new Handler();
    }

    /**
     * The first call builds the single instance from the application context. Later calls return
     * that same object and do not use their context.
     */
    public static DeviceRepository getInstance(Context context) {

        if(instance == null) {
            Database database = Database.getInstance(context.getApplicationContext());

            instance = new DeviceRepository(BleConnectionManager.getInstance(context.getApplicationContext(), AppExecutors.getInstance()),
                    LocalDeviceRepository.getInstance(database.deviceDao(),
                            database.filterDao(), AppExecutors.getInstance()));
        }

        return instance;
    }

    /**
     * Scans the devices list linearly and compares address strings. Returns null when nothing
     * matches, which always includes the demo device because it is never put in the list.
     */
    public BluetoothDevice findDeviceByAddress(String address) {
        for(BluetoothDevice device : getDevices())
            if(device.getAddress().equals(address))
                return device;

        return null;
    }

    public void disconnectAll() {
        for(BluetoothDevice device : getDevices())
            transport.disconnect(device);
    }

    /**
     * Sends a two-byte payload: a zero byte, then the mode cut to its low 8 bits. For example,
     * mode 300 is sent as 44.
     */
    public void sendMode(int mode) {

        byte[] data = {0x00, (byte) mode};
        sendToCurrent(new ConnectionState("0177", 0, data));
    }

    @Override
    public void release(BluetoothDevice bluetoothDevice) {

    }

    /**
     * The payload is a zero byte followed by only the first byte of the encoded index.
     */
    public void requestFilter(BluetoothDevice device, int index, int quality) {
        byte[] data = {0x00, ConnectionState.encode(index)[0]};
        send(device, new ConnectionState("0049", 0, data));
    }

    @Override
    public void fetchEntity(BluetoothDevice device, DeviceLoadCallback handler) {

        store.fetchEntity(device, handler);
    }

    @Override
    public void connect(BluetoothDevice device, BleManager.BleListener l) {

        // A null listener throws NullPointerException before the listener field or the transport
        // is touched.
        java.util.Objects.requireNonNull(l);
        listener = l;

        transport.connect(device, new BleManager.BleListener(){

            @Override
            public void onReady(BluetoothDevice device) {

            }

            @Override
            public void onPacket(BluetoothDevice device, ConnectionState state, int requestId) {
                // Every incoming packet is applied with the listener passed to connect, not the
                // listener field.
                applyCommand(device, state, requestId, l);
            }

            @Override
            public void onServiceFound(BleDeviceInfo info) {

                // Builds an entity from the advertised name, the address and the service UUID,
                // then stores it the same way registerDevice does.
                DeviceEntity entity = new DeviceEntity(info.getDevice().getName(), info.getDevice().getAddress(), info.getServiceUuid());

                persistDevice(entity, info.getDevice(), l);
            }

            @Override
            public void onDisconnecting(BluetoothDevice device) {
                listener.onDisconnecting(device);
            }

            @Override
            public void onConnecting(BluetoothDevice device) {

                l.onConnecting(device);
            }

            @Override
            public void onDisconnected(final BluetoothDevice device) {

                // The cleanup is posted to the main looper so that the devices list and current
                // device change on the same thread where EntityRegistrar changes them.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        listener.onDisconnected(device);
                        devices.remove(device);

                        // Keeping the device as previous lets getCurrentEntity still return its
                        // entity, and lets EntityRegistrar make it current again when an entity
                        // for the same address loads.
                        if(currentDevice == device) {

                            previousDevice = currentDevice;
                            currentDevice = null;
                        }

                        // The transport is released only after the listener has been told and the
                        // repository state has been cleared.
                        transport.release(device);
                    }
                });
            }
        });
    }

    @Override
    public void send(BluetoothDevice device, final ConnectionState state) {
        // Demo devices have no hardware behind them, so the command is applied locally
        if (entities.get(device) != null && entities.get(device).isDemo()) {

            android.util.Log.d("Repository", "presist");
            // Request id 0 and a null listener are passed because no transport request exists for
            // a locally applied command.
            applyCommand(device, state, 0, null);
        } else {

            android.util.Log.d("Repository", "send out");
            transport.send(device, state);
        }
    }

    /**
     * Each case reads the packet value with the getter for its type and sets the matching entity
     * field. Every listed case dereferences entities.get(device), so the device's entity must
     * already be stored. Codes not listed fall through without changing anything.
     */
    public void applyCommand(final BluetoothDevice device, ConnectionState state, final int requestId, final BleManager.BleListener l) {
        switch (state.getCommand()) {

            case "0040":

                android.util.Log.d("Repository", "MASTER VOLUME IS: " + (int) state.getDouble());

                entities.get(device).setVolume(state.getDouble());
                break;

            case "0024":

                entities.get(device).setName(state.getText());
                break;

            case "0045":

                entities.get(device).setBass(state.getDouble());

                break;

            case "0023":

                entities.get(device).setTreble(state.getDouble());

                break;

            case "0022":

                entities.get(device).setFader(state.getDouble());

                break;

            case "004B":

                // Integer division reverses the times-ten in DeviceRepository.setDelay, the send. For example, 35 becomes 3.
                entities.get(device).setDelay(state.getInt() / 10);

                break;

            case "004A":

                entities.get(device).setLoudness(state.getDouble());

                break;

            case "01D0":

                entities.get(device).setInput(state.getText());

                break;

            case "0152":

                entities.get(device).setMidrange(state.getDouble());

                break;

            case "0049":

                Filter filter = state.getFilter();

                // For filter index 0 the quality from the packet is overwritten before the filter
                // is stored.
                if (filter.getIndex() == 0) {

                    filter.setQuality(0.707);
                }

                entities.get(device).setFilter(filter);

                android.util.Log.d("Repository", state.getFilter().toString());

                break;

            case "0172":

                entities.get(device).setAutoEqEnabled(state.getFlag());

                break;

            case "0170":

                entities.get(device).setPowered(state.getFlag());

                break;

            case "0001":

                entities.get(device).setAlias(state.getText());
                break;

            case "0002":

                entities.get(device).setModel(state.getText());
                break;

            case "0005":

                entities.get(device).setSerial(state.getText());
                break;

            case "0004":

                entities.get(device).setFirmware(state.getText());

                break;

            case "0021":

                // Disconnects the current device, not the device the packet came from.
                disconnect(getCurrentDevice());
                break;

            default:
                break;
        }

        // Saves even for codes that changed nothing. The request id decides whether the saved packet
        // is handed to the listener.
        store.updateEntity(entities.get(device), new SaveResultCallback(this, requestId, device, state));
    }

    public void sendRawCommand(BluetoothDevice device, String command, int value) {

        send(device, new ConnectionState(command, 1, value));
    }

    @Override
    public void saveEntity(DeviceEntity entity, DeviceStoreCallback callback) {

        store.saveEntity(entity, callback);
    }

    @Override
    public void updateEntity(DeviceEntity entity, DeviceSaveCallback saveCb) {

    }

    /**
     * The StoredEntityLoader carries this repository and the device. EntityLookupCallback and
     * EntityRegistrar reach both through it.
     */
    public void persistDevice(final DeviceEntity entity, final BluetoothDevice device, final BleManager.BleListener l) {
        saveEntity(entity, new StoredEntityLoader(this, device));
    }

    public void setListener(BleManager.BleListener l) {

        listener = l;
        // Removes every pending post on the handler, which cancels a disconnect-all queued by
        // scheduleDisconnectAll.
        cancelPending();
    }

    public void registerDevice(BleDeviceInfo info, final BleManager.BleListener l) {

        DeviceEntity entity = new DeviceEntity(info.getDevice().getName(), info.getDevice().getAddress(), info.getServiceUuid());

        // A demo entity is stored like any other, but EntityRegistrar does not add it to devices
        // or send it the initial requests.
        if (info.getDevice().getAddress().equals(demoAddress)) {
            demoDevice = info.getDevice();
            entity.setName("Demo Subwoofer");
            entity.setDemo(true);
        }

        persistDevice(entity, info.getDevice(), l);
    }

    public void sendToCurrent(ConnectionState state) {
        send(currentDevice, state);
    }

    public void sendFilter(Filter filter) {
        sendToCurrent(new ConnectionState("0049", 1, filter));
    }

    public void sendPayload(byte[] payload) {
        sendToCurrent(new ConnectionState("0048", 1, payload));
    }

    public BluetoothDevice getCurrentDevice() {
        return currentDevice;
    }

    @Override
    public void disconnect(BluetoothDevice device) {

        transport.disconnect(device);
    }

    public void setName(String name) {

        sendToCurrent(new ConnectionState("0024", 1, name));
    }

    public void setTreble(int level) {
        sendToCurrent(new ConnectionState("0023", 1, level));
    }

    public DeviceEntity getCurrentEntity() {
        // Picks a device in this order: the previous device if there is no current device and the
        // previous one has an entity, otherwise the current device if it has an entity, otherwise
        // the demo device. For example, right after the current device disconnects, this returns
        // the previous device's entity. The result can be null.
        return entities.get(currentDevice == null && entities.get(previousDevice) != null ? previousDevice : (entities.get(currentDevice) != null ? currentDevice : demoDevice));
    }

    public void setAutoEq(int mode) {
        sendToCurrent(new ConnectionState("0172", 1, mode));
    }

    /**
     * Sends one packet per code with second argument 0. The filter requests cover indexes 0, 1 and
     * 8 to 15. Any replies come back through onPacket into applyCommand.
     */
    public void initDevice(BluetoothDevice device) {

        android.util.Log.d("Repository", "initValues");

        send(device, new ConnectionState("0040", 0));
        send(device, new ConnectionState("004A", 0));
        requestFilter(device, 0, 4);
        requestFilter(device, 1, 7);
        requestFilter(device, 8, 9);
        requestFilter(device, 9, 9);
        requestFilter(device, 10, 9);
        requestFilter(device, 11, 9);
        requestFilter(device, 12, 9);
        requestFilter(device, 13, 9);
        requestFilter(device, 14, 9);
        requestFilter(device, 15, 9);
        send(device, new ConnectionState("004B", 0));
        send(device, new ConnectionState("0022", 0));
        send(device, new ConnectionState("0023", 0));
        send(device, new ConnectionState("0172", 0));
        send(device, new ConnectionState("0170", 0));
        send(device, new ConnectionState("0024", 0));
        send(device, new ConnectionState("0001", 0));
        send(device, new ConnectionState("0002", 0));
        send(device, new ConnectionState("0005", 0));
        send(device, new ConnectionState("01D0", 0));
    }


    public Map<BluetoothDevice, DeviceEntity> getEntities() {
        // Returns the live map, so a caller's change alters the repository's state.
        return entities;
    }

    public void setOption(int option) {
        // Uses the same zero-byte, low-byte layout as sendMode, under code 0174.
        byte[] data = { 0x00, (byte) option };
        sendToCurrent(new ConnectionState("0174", 1, data));
    }

    public void setCurrentDevice(BluetoothDevice device) {
        currentDevice = device;
    }

    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    public void setFader(int fader) {
        sendToCurrent(new ConnectionState("0022", 1, fader));
    }

    public void setPreviousDevice(BluetoothDevice previous) {
        previousDevice = previous;
    }

    public BluetoothDevice getPreviousDevice() {
        return previousDevice;
    }

    public void setDelay(int delay) {
        // Scales by ten before encoding and sends only the first encoded byte. For example, delay 3
        // is encoded as 30.
        byte[] floats = ConnectionState.encode(delay*10);
        byte[] data = {0x00, floats[0] };
        sendToCurrent(new ConnectionState("004B", 1, data));
    }

    public void addDevice(BluetoothDevice device) {

        // A device already in the list is ignored. Otherwise its entity must already be stored and
        // the listener must be set, because both are dereferenced.
        if(!devices.contains(device)) {

            devices.add(device);
            listener.onServiceFound(new BleDeviceInfo(device, entities.get(device).getServiceUuid()));
        }
    }

    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }

    public void requestReset() {

        // For a demo current device, send applies this locally, and applyCommand's 0021 case then
        // disconnects the current device.
        sendToCurrent(new ConnectionState("0021", 1));
    }

    public void requestInfo() {
        sendToCurrent(new ConnectionState("0175", 1));
    }

    public void scheduleDisconnectAll() {
        // Runs disconnectAll after 3000 ms on the handler's looper, unless setListener or
        // cancelPending removes it first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                disconnectAll();
            }
        }, 3 * 1000);
    }
}
