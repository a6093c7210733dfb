/*
 * Each getInstance_ call builds a fresh manager with no caching, and its config preferences come
 * from the given context. rebind rebuilds config for a new context, but the content resolver stays
 * the one taken from the first context.
 */
package com.lenovo.connect2.media;

import android.content.Context;

import com.lenovo.connect2.core.Config_;

public final class MediaStoreManager_ extends MediaStoreManager {
    private Context context_;

    private MediaStoreManager_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static MediaStoreManager_ getInstance_(Context context) {
        return new MediaStoreManager_(context);
    }

    private void init_() {
        config = new Config_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
