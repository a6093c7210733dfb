/*
 * Process-wide singleton for LocalDevice. It is created on the first getInstance_ call with the
 * application context and wired with config, network manager and run-token tool. Later calls
 * return that same object whatever context they pass.
 */
package com.lenovo.connect2.core;

import android.content.Context;

import com.lenovo.connect2.net.NetworkManager_;
import com.lenovo.connect2.util.RunTokenTool_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocalDevice_
        extends LocalDevice {

    private static LocalDevice_ instance_;

    private Context context_;

    private LocalDevice_(Context context) {
        context_ = context;
    }

    public static LocalDevice_ getInstance_(Context context) {
        // Singleton cannot be created before 'afterSetContentView' is called (explicitly or implicitly via findViewById)
        // because the view constructors may use it
        if (instance_ == null) {
            // The view notifier is cleared while the bean is built and restored afterwards, so
            // creating it does not hook into a view under construction.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeping the application context means the first caller's activity is not held for
            // the process lifetime.
            instance_ = new LocalDevice_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        config = new Config_(context_);
        networkManager = NetworkManager_.getInstance_(context_);
        runTokenTool = RunTokenTool_.getInstance_(context_);
    }
}
