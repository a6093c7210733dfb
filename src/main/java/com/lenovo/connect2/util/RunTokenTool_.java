/*
 * Lazily created single instance of RunTokenTool. The first call to getInstance_ builds it from
 * the application context rather than the caller's context, and later calls return that same
 * object and ignore their argument.
 */
package com.lenovo.connect2.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RunTokenTool_
        extends RunTokenTool {

    private static RunTokenTool_ instance_;

    private Context context_;

    private RunTokenTool_(Context context) {
        context_ = context;
    }

    public static RunTokenTool_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RunTokenTool_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }
}
