/*
 * Builds a CoreContext and fills its shared fields from a Context: config, power manager, local
 * device, security, media store and network managers, and the default event bus. getInstance_
 * makes a new object on every call. rebind swaps the held context and reruns the same wiring.
 */
package com.lenovo.connect2.core;

import android.content.Context;
import android.os.PowerManager;

import com.lenovo.connect2.media.MediaStoreManager_;
import com.lenovo.connect2.net.NetworkManager_;
import com.lenovo.connect2.security.SecurityManager_;

import org.greenrobot.eventbus.EventBus;

public final class CoreContext_
        extends CoreContext {

    private Context context_;

    private CoreContext_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static CoreContext_ getInstance_(Context context) {
        return new CoreContext_(context);
    }

    private void init_() {
        config = new Config_(context_);
        powerManager = ((PowerManager) context_.getSystemService(Context.POWER_SERVICE));
        // LocalDevice_ is a singleton, so every CoreContext_ gets the same local device whichever
        // context it was built with.
        localDevice = LocalDevice_.getInstance_(context_);
        securityManager = SecurityManager_.getInstance_(context_);
        mediaStoreManager = MediaStoreManager_.getInstance_(context_);
        networkManager = NetworkManager_.getInstance_(context_);
        eventBus = EventBus.getDefault();
    }

    public void rebind(Context context) {
        context_ = context;
        // All fields are reassigned here, so objects handed out before rebind keep the old
        // references.
        init_();
    }
}
