/*
 * Acts on a broadcast only when its action is the notification action and its command extra is the
 * stop-service command; any other intent is ignored.
 */
package kr.or.pridazo.folderplayer4me;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.or.pridazo.folderplayer4me.utils.UtilStatic;

/**
 * Target of the notification's close button. Stop_Service stops PlayerService and removes the
 * notification; PlayerService.onDestroy then tells MainActivity to finish.
 */
public class ReceiverNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (UtilStatic.ACTION_NOTIFICATION.equals(intent.getAction())
                && UtilStatic.STOP_SERVICE.equals(intent.getStringExtra(UtilStatic.COMMAND))) {
            context.stopService(new Intent(context, PlayerService.class));

            // Without an id extra the cancel falls back to UtilStatic.NOTIFICATION_ID_NUMBER, so
            // the notification to cancel is still known.
            int notificationId = intent.getIntExtra(UtilStatic.NOTIFICATION_ID, UtilStatic.NOTIFICATION_ID_NUMBER);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }
}
