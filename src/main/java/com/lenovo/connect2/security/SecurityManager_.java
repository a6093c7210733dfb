/*
 * Subclass that creates SecurityManager instances holding a Context; rebind swaps that Context,
 * and init_ has nothing to set up.
 */
package com.lenovo.connect2.security;

import android.content.Context;

public final class SecurityManager_
    extends SecurityManager
{

    private Context context_;

    private SecurityManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new instance.
     */
    public static SecurityManager_ getInstance_(Context context) {
        return new SecurityManager_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
