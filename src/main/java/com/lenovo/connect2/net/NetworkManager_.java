/*
 * Builds a NetworkManager whose two service fields are filled from a Context; each getInstance_
 * call makes a new object, and rebind swaps the context and fetches both services again.
 */
package com.lenovo.connect2.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public final class NetworkManager_ extends NetworkManager {
	private Context context_;

	private NetworkManager_(Context context) {
		context_ = context;
		init_();
	}

	public static NetworkManager_ getInstance_(Context context) {
		return new NetworkManager_(context);
	}

	private void init_() {
		connectivityManager = ((ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE));
		wifiManager = ((WifiManager) context_.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
