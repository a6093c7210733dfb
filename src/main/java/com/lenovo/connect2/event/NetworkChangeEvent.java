/*
 * Immutable-style event that carries one Wi-Fi network state, set at construction and read through
 * its getter.
 */
package com.lenovo.connect2.event;

import android.net.NetworkInfo;

public class NetworkChangeEvent {
    private NetworkInfo.State wifiState;
     public NetworkChangeEvent(NetworkInfo.State state){
         wifiState = state;
     }

    public NetworkInfo.State getWifiState() {
        return wifiState;
    }
}
