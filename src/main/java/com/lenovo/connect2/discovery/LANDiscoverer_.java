/*
 * Keeps one process-wide LANDiscoverer, created on the first getInstance_ call with the
 * application context rather than the caller's context. The superclass constructor binds the UDP
 * port and starts the listener. init_ then fills in the network manager, the local device and the
 * default event bus. Later calls return the same instance, and their context is ignored.
 */
package com.lenovo.connect2.discovery;

import android.content.Context;

import com.lenovo.connect2.core.LocalDevice_;
import com.lenovo.connect2.net.NetworkManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.greenrobot.eventbus.EventBus;

public final class LANDiscoverer_ extends LANDiscoverer {
    private Context context_;
    private static LANDiscoverer_ instance_;

    private LANDiscoverer_(Context context) {
        context_ = context;
    }

    public static LANDiscoverer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside and put back after init_ has run.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LANDiscoverer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        networkManager = NetworkManager_.getInstance_(context_);
        localDevice = LocalDevice_.getInstance_(context_);
        eventBus = EventBus.getDefault();
    }

}
