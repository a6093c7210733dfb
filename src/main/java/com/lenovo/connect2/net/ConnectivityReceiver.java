/*
 * Listens for broadcasts and, when Wi-Fi is connected at that moment, posts a WiFiConnectedEvent
 * on the default EventBus.
 */
package com.lenovo.connect2.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lenovo.connect2.event.WiFiConnectedEvent;

import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.SystemService;
import org.greenrobot.eventbus.EventBus;

@EReceiver
public class ConnectivityReceiver extends BroadcastReceiver {

	@SystemService
	ConnectivityManager connectivityManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is not read and the current Wi-Fi state is queried instead, so every
		// delivered broadcast triggers a check; nothing is posted when Wi-Fi is absent or
		// disconnected.
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnected()) {
			EventBus.getDefault().post(new WiFiConnectedEvent());
		}
	}

}
