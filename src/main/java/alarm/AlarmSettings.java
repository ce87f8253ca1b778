package alarm;

import java.util.Calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The study-plan reminder: whether it is on, whether it rings on a date (occurrence 0) or on
 * weekdays (1), and at what time. It is kept with the plan's preferences and set with
 * AlarmManager, which wakes AlarmReceiver.
 */
public class AlarmSettings {
	private final Context context;
	private boolean enabled;
	private int occurrence;
	private long alarmTime;
	// Bit d - 1 is set for Calendar weekday d, so Sunday is bit 0.
	int weekDays;

	public AlarmSettings(Context context) {
		this.context = context;
	}

	public void load(SharedPreferences prefs) {
		enabled = prefs.getBoolean("alarm_enabled", false);
		occurrence = prefs.getInt("alarm_occurrence", 0);
		alarmTime = prefs.getLong("alarm_time", System.currentTimeMillis());
		weekDays = prefs.getInt("alarm_weekdays", 0);
	}

	public void save(SharedPreferences.Editor editor) {
		editor.putBoolean("alarm_enabled", enabled);
		editor.putInt("alarm_occurrence", occurrence);
		editor.putLong("alarm_time", alarmTime);
		editor.putInt("alarm_weekdays", weekDays);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getOccurrence() {
		return occurrence;
	}

	public void setOccurrence(int occurrence) {
		this.occurrence = occurrence;
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}

	/** Sets the next reminder, or cancels it when no date or weekday is ahead. */
	public void scheduleAlarm() {
		long next = nextAlarm(System.currentTimeMillis());
		if (next == 0) {
			cancelAlarm();
			return;
		}
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.set(AlarmManager.RTC_WAKEUP, next, pendingIntent());
	}

	public void cancelAlarm() {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pendingIntent());
	}

	long nextAlarm(long now) {
		if (occurrence == 0)
			return alarmTime > now ? alarmTime : 0;
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(alarmTime);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(now);
		next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		next.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 8; i++, next.add(Calendar.DAY_OF_MONTH, 1)) {
			if (next.getTimeInMillis() > now && (weekDays & (1 << (next.get(Calendar.DAY_OF_WEEK) - 1))) != 0)
				return next.getTimeInMillis();
		}
		return 0;
	}

	private PendingIntent pendingIntent() {
		Intent intent = new Intent(context, AlarmReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
