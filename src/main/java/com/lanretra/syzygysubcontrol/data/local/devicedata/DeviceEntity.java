/*
 * Holds one subwoofer's state: the identity and settings passed to the constructor, plus the live
 * values that incoming packets set. The short constructor creates a fresh device with a random uid
 * and blank values, and the long one rebuilds a stored row. Filters sit in a CopyOnWriteArrayList,
 * so the store can iterate them while setFilter changes or adds bands. PhaseModule is a
 * ConnectionState that keeps the phase as its own packet data.
 */
package com.lanretra.syzygysubcontrol.data.local.devicedata;

import com.lanretra.syzygysubcontrol.bluetooth.ConnectionState;
import com.lanretra.syzygysubcontrol.data.local.filter.Filter;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One subwoofer. The values with a DeviceData column are stored by DeviceDaoImpl; linked, the
 * filters, the phase and the other values that packets set live in memory only. The filters
 * change on the main thread while the store writes them on its own.
 */
public class DeviceEntity {
    /**
     * Primary key of the DeviceData row; filters point to it.
     */
    private final String uid;
    private String name;
    private final String address;
    private int volume;
    private int delay;
    private String firmware;
    private final String hardware;
    private final String manufacturer;
    private String model;
    private boolean autoEqEnabled;
    private final boolean autoEqSupported;
    private boolean demo;
    private final String serviceUuid;

    /**
     * Starts true for every new or loaded device.
     */
    private boolean linked = true;
    /**
     * Replaced as a whole by setFilters and changed in place by setFilter. The copy-on-write list
     * lets an iteration on the disk thread finish over the list as it was when the iteration
     * started.
     */
    private List<Filter> filters = new CopyOnWriteArrayList<>();
    private final PhaseModule phaseModule = new PhaseModule();
    private double bass;
    private double treble;
    private double fader;
    private double loudness;
    private double midrange;
    private String input;
    private boolean powered;
    private String alias;
    private String serial;

    public DeviceEntity(String name, String address, String serviceUuid) {
        // Example: new DeviceEntity(name, address, uuid) has volume 0, delay 0, no firmware,
        // hardware, manufacturer or model, and every flag false.
        this(UUID.randomUUID().toString(), name, address, 0, 0, null, null, null, null, false, false, false, serviceUuid);
    }

    public DeviceEntity(String uid, String name, String address, int volume, int delay, String firmware,
                        String hardware, String manufacturer, String model, boolean autoEqEnabled,
                        boolean autoEqSupported, boolean demo, String serviceUuid) {
        this.uid = uid;
        this.name = name;
        this.address = address;
        this.volume = volume;
        this.delay = delay;
        this.firmware = firmware;
        this.hardware = hardware;
        this.manufacturer = manufacturer;
        this.model = model;
        this.autoEqEnabled = autoEqEnabled;
        this.autoEqSupported = autoEqSupported;
        this.demo = demo;
        this.serviceUuid = serviceUuid;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The Bluetooth address, which the volume list hands on as the device's mac.
     */
    public String getId() {
        return address;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        // The fraction is dropped toward zero: 7.9 stores 7 and -7.9 stores -7.
        this.volume = (int) volume;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getHardware() {
        return hardware;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isAutoEqEnabled() {
        return autoEqEnabled;
    }

    public void setAutoEqEnabled(boolean autoEqEnabled) {
        this.autoEqEnabled = autoEqEnabled;
    }

    /**
     * Stored as autoeq_calibrated: auto EQ can be switched on once the device is calibrated.
     */
    public boolean isAutoEqSupported() {
        return autoEqSupported;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        // Copies into a new list, so later changes to the argument do not reach the entity and
        // loaded filters also get copy-on-write behaviour. A null list throws.
        this.filters = new CopyOnWriteArrayList<>(filters);
    }

    /**
     * A band already held takes the new values and keeps its uid and device; a new band joins the
     * filters under this device.
     */
    public void setFilter(Filter filter) {
        // Bands are matched by index only. With bands 1, 2 and 3 held, a filter with index 2
        // updates band 2 in place, and a filter with index 4 is appended.
        for (Filter band : filters) {
            if (band.getIndex() == filter.getIndex()) {
                band.copyFrom(filter);
                return;
            }
        }
        // A new Filter is made instead of adding the argument, so the caller's object is not
        // shared and the band carries this device's uid.
        filters.add(new Filter(filter.getIndex(), filter.getType(), filter.getFrequency(), filter.getQuality(), filter.getGain(), uid));
    }

    public PhaseModule getPhaseModule() {
        return phaseModule;
    }

    public void setBass(double bass) {
        this.bass = bass;
    }

    public void setTreble(double treble) {
        this.treble = treble;
    }

    public void setFader(double fader) {
        this.fader = fader;
    }

    public void setLoudness(double loudness) {
        this.loudness = loudness;
    }

    public void setMidrange(double midrange) {
        this.midrange = midrange;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * The phase packet ("0046"), which carries the phase in degrees, 0 to 360.
     */
    public static class PhaseModule extends ConnectionState {
        PhaseModule() {
            // Starts as a type 1 phase packet with value 0, so getPhase is 0 until setPhase
            // changes it.
            super("0046", 1, 0);
        }

        public int getPhase() {
            return getInt();
        }

        public void setPhase(int phase) {
            // Replaces the 4-byte data, high byte first: setPhase(180) stores {0, 0, 0, 0xB4}, and
            // getPhase then returns 180.
            data = toBytes(phase);
        }
    }
}
