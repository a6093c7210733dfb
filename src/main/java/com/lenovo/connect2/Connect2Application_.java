/*
 * Application subclass that stores itself as a static singleton when created and fills the
 * inherited config, core context and media store fields before the superclass onCreate runs.
 */
package com.lenovo.connect2;

import com.lenovo.connect2.core.Config_;
import com.lenovo.connect2.core.CoreContext_;
import com.lenovo.connect2.media.MediaStoreManager_;

public final class Connect2Application_
        extends Connect2Application {

    private static Connect2Application INSTANCE_;

    public static Connect2Application getInstance() {
        // Returns null until onCreate has stored the instance.
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        this.config = new Config_(this);
        this.coreContext = CoreContext_.getInstance_(this);
        this.manager = MediaStoreManager_.getInstance_(this);
    }
}
