/*
 * App-wide notification chores that MainActivity runs on resume.
 */
package com.notif;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {
    /** The id AppVpnService gives its disconnect warning. */
    public static final int DISCONNECT_WARNING_ID = 9201;

    /**
     * The user is back in the app, so the pending disconnect warning has done its job.
     */
    public static void onAppResumed(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(DISCONNECT_WARNING_ID);
    }
}
