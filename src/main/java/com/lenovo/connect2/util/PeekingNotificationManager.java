/*
 * Posts a high-priority notification with the default sound and a vibration pattern. Tapping it
 * reopens the passed Context's own class. The notificationManager field is only filled by the
 * subclass's init_ from the system service, so an instance needs to come from getInstance_. Each
 * post uses the same id, so it replaces the previous one.
 */
package com.lenovo.connect2.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lenovo.connect2.R;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class PeekingNotificationManager {

    private static final String TAG = "NotificationManager";

    private static long[] VibrationPatterShort = new long[] { 300L, };

    @SystemService
    NotificationManager notificationManager;

    /**
     * Post a high-priority notification that reopens the calling activity
     */
    public void notify(Context context, String title, String content)
    {
        Preconditions.checkNotNull(context);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(title));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(content));


        // On API level 15 (ICE_CREAM_SANDWICH_MR1) or lower, the call only logs and posts nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            LocalLog.d(TAG, "API level is too low to support notification peeking");
            return;
        }

        // The Context's own class is the target, so context is expected to be an activity.
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task instead of stacking a
        // new one.
        Intent intent = new Intent(context, context.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and flags 0, an equal intent from an earlier call gets the existing
        // PendingIntent back.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(VibrationPatterShort)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();
        // The fixed id 0 makes each notification replace the one this method posted before.
        notificationManager.notify(0, notification);

    }

}
