/*
 * Builds ChannelManager instances for an Android Context and fills the networkManager field from
 * that context. rebind swaps in a new context and runs the same injection again, so the
 * NetworkManager is replaced as well.
 */
package com.lenovo.connect2.channel;

import android.content.Context;

import com.lenovo.connect2.net.NetworkManager_;

public final class ChannelManager_ extends ChannelManager {
    private Context context_;

    private ChannelManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call constructs a new instance; nothing is cached here.
     */
    public static ChannelManager_ getInstance_(Context context) {
        return new ChannelManager_(context);
    }

    private void init_() {
        networkManager = NetworkManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
