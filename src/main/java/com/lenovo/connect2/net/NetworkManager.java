/*
 * Wraps Android's WifiManager and ConnectivityManager to query and toggle the Wi-Fi hotspot, read
 * the current Wi-Fi connection, and join a given WPA network. Hotspot calls go through reflection
 * on WifiManager, so they fall back to an INVALID state, an empty configuration or false when the
 * methods cannot be invoked. Both manager fields must be set before any method runs. switchToAp
 * blocks the calling thread while it polls.
 */
package com.lenovo.connect2.net;

import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.lenovo.connect2.util.LocalLog;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class NetworkManager {

	private static final String TAG = "NetworkManager";

	public static final int WIFI_AP_STATE_INVALID = 0;

	public static final int WIFI_AP_STATE_DISABLING = 10;

	public static final int WIFI_AP_STATE_DISABLED = 11;

	public static final int WIFI_AP_STATE_ENABLING = 12;

	public static final int WIFI_AP_STATE_ENABLED = 13;

	public static final int WIFI_AP_STATE_FAILED = 14;

	@SystemService
	WifiManager wifiManager;

	@SystemService
	ConnectivityManager connectivityManager;

	public boolean isWifiApEnabled() {
		return this.getWifiApState() == NetworkManager.WIFI_AP_STATE_ENABLED;
	}

	public boolean isWifiApDisabled() {
		return this.getWifiApState() == NetworkManager.WIFI_AP_STATE_DISABLED;
	}

	public int getWifiApState() {
		// Stays WIFI_AP_STATE_INVALID if the reflective call fails.
		int state = WIFI_AP_STATE_INVALID;
		try {
			Method method = WifiManager.class.getMethod("getWifiApState");
			state = (Integer) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	public WifiConfiguration getWifiApConfiguration() {
		WifiConfiguration config;
		try {
			Method method = WifiManager.class.getMethod("getWifiApConfiguration");
			config = (WifiConfiguration) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
			// On any reflection failure an empty WifiConfiguration is returned instead of null.
			config = new WifiConfiguration();
		}
		return config;
	}

	public boolean setWifiApEnabled(boolean enabled) {
		boolean ret = false;
		try {
			Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			// The reflective call only happens when the state is the exact opposite of the
			// request; while enabling, disabling, failed or INVALID, nothing is invoked and false
			// is returned. The current AP configuration, possibly the empty fallback, is passed
			// along.
			if ((enabled && this.isWifiApDisabled()) || (!enabled && this.isWifiApEnabled())) {
				ret = (Boolean) method.invoke(wifiManager, this.getWifiApConfiguration(), enabled);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public boolean isWifiConnected() {
		return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()
				: false;
	}

	public String getAssociatedApSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null ? info.getSSID() : null;
	}

	public Inet4Address getWifiAddress() {
		Inet4Address address = null;
		if (wifiManager.getConnectionInfo() != null) {
			int intaddr = wifiManager.getConnectionInfo().getIpAddress();
			// Check if this is a big or little endian system
			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) intaddr = Integer.reverseBytes(intaddr);
			address = InetAddresses.fromInteger(intaddr);
		}
		return address;
	}

	public WifiManager.WifiLock createWifiLock() {
		return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Connect2");
	}

	public boolean switchToAp(String targetSSID, String targetPASSWD, int maxConnectWaitTime) {

		Preconditions.checkArgument(!Strings.isNullOrEmpty(targetSSID));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(targetPASSWD));

		boolean ret = false;

		if (wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true)) {

			// -1 marks no network id, the same value addNetwork returns on failure.
			int network = -1;
			List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
			if (configs != null) {
				for (WifiConfiguration config : configs) {
					// Saved SSIDs are stored wrapped in double quotes, so the target is quoted to
					// compare; if several match, the last one wins.
					if (config.SSID != null && config.SSID.equals("\"" + targetSSID + "\"")) {
						network = config.networkId;
					}
				}
			}

			if (network == -1) {
				WifiConfiguration config = new WifiConfiguration();
				config.SSID = "\"" + targetSSID + "\"";
				config.preSharedKey = "\"" + targetPASSWD + "\"";
				LocalLog.d(TAG, "New configuration is ready for connect");
				network = wifiManager.addNetwork(config);
				if (network == -1) {
					return ret;
				}
			}

			Stopwatch stopwatch = Stopwatch.createStarted();

			// Polls every three seconds until maxConnectWaitTime seconds pass; success does not
			// end the loop early, and an interrupted sleep is ignored.
			while (stopwatch.elapsed(TimeUnit.SECONDS) < maxConnectWaitTime) {

				String ssid = getAssociatedApSSID();
				if (ssid != null) {
					// Success needs both association with the target and a nonzero IP address.
					if (ssid.equals("\"" + targetSSID + "\"")) {
						if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0)
							ret = true;
					} else {
						// Associated with another network, so enableNetwork with true asks the
						// system to prefer the target; a round with no reported SSID does nothing.
						wifiManager.enableNetwork(network, true);
					}
				}

				try {
					TimeUnit.SECONDS.sleep(3);
				} catch (InterruptedException ignore) {
					// Do nothing
				}

			}

			stopwatch.stop();
			// The configuration is saved only after a successful join.
			if (ret)
				wifiManager.saveConfiguration();
		}

		return ret;

	}

}
