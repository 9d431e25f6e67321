/*
 * Shows or removes a persistent status-bar shortcut that opens the dialer. On boot the wanted mode
 * comes from the saved preference, and on an update broadcast it comes from an intent extra.
 * onReceive always cancels the current notification first, then sendNotification either posts a
 * new one or leaves it removed.
 */
package me.dialer.DialerOne.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.dialer.DialerOne.DialerActivity;
import me.dialer.DialerOne.R;
import me.dialer.DialerOne.utils.Constants;

public class StatusBarReceiver extends BroadcastReceiver {

    /**
     * A string resource id reused as the notification id, so cancel and notify address the same
     * notification.
     */
    private static final int SHORTCUT_NOTIFICATION_ID = R.string.app_name;

    private Notification mNotification;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any other action keeps this default, which only removes the shortcut.
        String status = "Do not add";

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            status = context.getSharedPreferences("me.dialer.DialerOne_preferences",
                    Context.MODE_PRIVATE)
                    .getString("status_bar_shortcut_integration_pref",
                            "Do not add");
        } else if ("me.dialer.DialerOne.ACTION_UPDATE_STATUS_BAR".equals(action)) {
            status = intent
                    .getStringExtra("EXTRA_UPDATE_STATUS_BAR");
        }

        mNotificationManager.cancel(SHORTCUT_NOTIFICATION_ID);
        sendNotification(context, status);
    }

    /**
     * Synchronized, so two calls on the same receiver instance do not interleave while building
     * and posting the shared fields.
     */
    private synchronized void sendNotification(Context context, String status) {

        // A new Notification is built each time, so no flags or icon carry over from the previous
        // post.
        mNotification = new Notification(R.drawable.icon, null, 0);

        // Makes sure the notification can't be cleared and stays ongoing.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.flags |= Notification.FLAG_NO_CLEAR;

        // There are three cases: "Do not add" cancels, "Add & hide icon" posts with the
        // placeholder icon, and any other value posts with the app icon.
        if (!"Do not add".equals(status)) {
            Intent intentDialer = new Intent(context, DialerActivity.class);
            intentDialer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            mNotification.contentIntent = PendingIntent.getActivity(context, 0,
                    intentDialer, 0);

            // The builder below stores this intent as contentIntent, replacing the one set just
            // above.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intentDialer, PendingIntent.FLAG_UPDATE_CURRENT);

            final boolean show = !status
                    .equals("Add & hide icon");

            mNotification.icon = (show ? R.drawable.icon : R.drawable.ic_placeholder);

            // The when value for hidden-icon mode; SDK level 9 and above use the second constant.
            long top = 0x7fffffffffffffffL;

            if (Constants.SDK_VERSION >= 9) {
                top = 0x8000000000000001L;
            }

            mNotification.when = show ? 0L : top;

            Notification.Builder.recoverBuilder(context, mNotification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.quick_launch))
                    .setContentIntent(pendingIntent).build();

            mNotificationManager.notify(SHORTCUT_NOTIFICATION_ID,
                    mNotification);
        } else {
            mNotificationManager.cancel(SHORTCUT_NOTIFICATION_ID);
        }
    }

}
