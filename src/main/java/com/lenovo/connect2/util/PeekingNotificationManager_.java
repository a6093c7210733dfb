/*
 * Subclass that creates instances bound to a Context and fills notificationManager from that
 * Context's NOTIFICATION_SERVICE. rebind switches to another Context and looks the service up
 * again.
 */
package com.lenovo.connect2.util;

import android.app.NotificationManager;
import android.content.Context;

public final class PeekingNotificationManager_
    extends PeekingNotificationManager
{

    private Context context_;

    private PeekingNotificationManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new, separately initialized instance.
     */
    public static PeekingNotificationManager_ getInstance_(Context context) {
        return new PeekingNotificationManager_(context);
    }

    private void init_() {
        notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
