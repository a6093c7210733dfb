/*
 * Contract for a device in a connection: identity, online state, OS, model, type, address, app
 * version and run token. Type, OS and state are reported as int codes, each starting at 1.
 */
package com.lenovo.connect2.core;

public interface Device
{
    static final int TYPE_DESKTOP = 1;
    static final int TYPE_ANDROID = 2;
    static final int TYPE_IOS = 3;

    static final int OS_WINDOWS = 1;
    static final int OS_ANDROID = 2;
    static final int OS_IOS = 3;

    static final int STATE_ONLINE = 1;
    static final int STATE_OFFLINE = 2;

    String getId();

    String getName();

    int getState();

    void setState(int state);

    int getOS();

    String getOSVersion();

    String getModel();

    int getType();

    String getIPAddress();

    String getAppVersion();

    String getRunToken();
}
