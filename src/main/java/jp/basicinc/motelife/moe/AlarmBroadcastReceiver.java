/*
 * Turns an alarm broadcast into a notification that reopens MoteLifeMoe when tapped and removes
 * itself once tapped. cid serves as both the PendingIntent request code and the notification ID,
 * so a later alarm with the same cid replaces the shown notification instead of adding another.
 */
package jp.basicinc.motelife.moe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MoteLifeMoe.addNotification で登録したアラームを受けて通知を出す。通知IDはcid。
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing cid extra gives 0, so all such alarms share one notification slot.
		int cid = intent.getIntExtra("cid", 0);
		String body = intent.getStringExtra("body");

		Intent launch = new Intent(context, MoteLifeMoe.class);
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, cid, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(body)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(cid, notification);
	}
}
