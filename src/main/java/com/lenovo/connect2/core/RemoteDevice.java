/*
 * Holds what is known about one PC: identity, state, OS, model, type, address, app version, run
 * token and hotspot details. Each value is filled in through its setter and read back through a
 * getter, and most getters implement Device. pair copies five of these values into the stored
 * settings in a fixed order, each through put on its own Config_ entry. No field is checked for
 * null or validated before it is stored.
 */
package com.lenovo.connect2.core;

/**
 * A PC that the phone pairs with, found from a QR code, a Connect message or a LAN broadcast.
 */
public class RemoteDevice implements Device {
    private String id;
    private String name;
    /**
     * Plain int state. setState is the only setter declared by Device, so code that holds a Device
     * rather than a RemoteDevice can still change it.
     */
    private int state;
    private int os;
    private String osVersion;
    private String model;
    private int type;
    private String ipAddress;
    private String appVersion;
    private String runToken;
    private String hotspotName;
    /**
     * Starts false, so a device counts as reached over the LAN until setHotspot(true) is called.
     */
    private boolean hotspot;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getOS() {
        return os;
    }

    public void setOS(int os) {
        this.os = os;
    }

    @Override
    public String getOSVersion() {
        return osVersion;
    }

    public void setOSVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @Override
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getIPAddress() {
        return ipAddress;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String getRunToken() {
        return runToken;
    }

    public void setRunToken(String runToken) {
        this.runToken = runToken;
    }

    public String getHotspotName() {
        return hotspotName;
    }

    public void setHotspotName(String hotspotName) {
        this.hotspotName = hotspotName;
    }

    /**
     * Whether the phone reached this device over the device's hotspot.
     */
    public boolean isHotspot() {
        return hotspot;
    }

    public void setHotspot(boolean hotspot) {
        this.hotspot = hotspot;
    }

    /**
     * Stores this device as the paired one; CoreContext.handleUnpair clears the same settings.
     */
    public void pair(Config_ config) {
        // The paired flag is written first, then id, name, last known IP and hotspot name; a null
        // field is passed to put as it is.
        config.isPaired().put(true);
        config.pairedDeviceId().put(id);
        config.pairedDeviceName().put(name);
        config.pairedDeviceLastKnownIp().put(ipAddress);
        // The hotspot name goes last, and PairingTest waits for this entry as the sign that the
        // whole pairing has been stored.
        config.pairedDeviceHotspotName().put(hotspotName);
    }
}
