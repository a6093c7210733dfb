/*
 * Subclass that fetches the ConnectivityManager from the receiving context on each broadcast, so
 * the field is set before the parent's onReceive reads it.
 */
package com.lenovo.connect2.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public final class ConnectivityReceiver_ extends ConnectivityReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		this.init_(context);
		super.onReceive(context, intent);
	}

	private void init_(Context context) {
		connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}
}
