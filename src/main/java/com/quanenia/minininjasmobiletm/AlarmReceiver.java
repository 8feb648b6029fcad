/*
 * Builds and posts a notification when its broadcast arrives. Only the numeric extras have
 * fallbacks: a missing icon uses the app icon, and missing defaults or flags add nothing. Missing
 * texts and a missing tag come through as null.
 */
package com.quanenia.minininjasmobiletm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the notification that Kernel.PostNotif scheduled, from the extras it put in; a tap opens
 * the game.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent game = new Intent(context, KandActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, which is updated in place rather than duplicated.
		PendingIntent open = PendingIntent.getActivity(context, 0, game, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(intent.getIntExtra("icon", R.drawable.icon))
			.setDefaults(intent.getIntExtra("defaults", 0))
			.setContentTitle(intent.getStringExtra("contentTitle"))
			.setContentText(intent.getStringExtra("contentText"))
			.setContentIntent(open)
			.build();
		// OR-ed in after build, so the flags the builder set stay.
		notification.flags |= intent.getIntExtra("flag", 0);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is always 0, so notifications differ only by tag: a second alarm with the same
		// tag replaces the first.
		manager.notify(intent.getStringExtra("Tag"), 0, notification);
	}
}
