/*
 * Posts the study-plan notification when the alarm broadcast arrives, and tapping it opens the
 * app's launch screen. AlarmManager.set in AlarmSettings fires only once, so this receiver reloads
 * the saved settings and arms the next weekday reminder itself.
 */
package alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvaren.R;

import app.dict.AppUtils;

/** Reminds the user of the study plan, and sets the next weekday reminder. */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The builder below posts to the channel id "plan", so the two strings must stay the same.
		manager.createNotificationChannel(new NotificationChannel("plan", context.getString(R.string.plan_reminder),
				NotificationManager.IMPORTANCE_DEFAULT));
		// This is null when the package has no launcher activity, and then the notification gets
		// no tap action.
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification.Builder builder = new Notification.Builder(context, "plan")
				.setSmallIcon(R.drawable.learnning_plan)
				.setContentTitle(context.getString(R.string.plan_reminder))
				.setAutoCancel(true);
		if (open != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
		// With the fixed id 1, a new reminder replaces one still showing instead of stacking.
		manager.notify(1, builder.build());

		AlarmSettings settings = new AlarmSettings(context);
		settings.load(AppUtils.getPreferences(context));
		// A date reminder (occurrence 0) is not re-armed, so it rings once.
		if (settings.isEnabled() && settings.getOccurrence() == 1)
			settings.scheduleAlarm();
	}
}
