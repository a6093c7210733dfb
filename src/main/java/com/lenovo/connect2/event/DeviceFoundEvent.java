/*
 * Event wrapping one found remote device; a null device throws NullPointerException, so getDevice
 * never returns null.
 */
package com.lenovo.connect2.event;

import com.google.common.base.Preconditions;
import com.lenovo.connect2.core.RemoteDevice;

public class DeviceFoundEvent {
    private RemoteDevice device;

    public DeviceFoundEvent(RemoteDevice device) {
        this.device = Preconditions.checkNotNull(device);
    }

    public RemoteDevice getDevice() {
        return device;
    }

}
