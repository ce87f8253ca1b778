/*
 * Converts AlarmSettings for display and back. The weekDays bit mask is read and written as a
 * seven-entry boolean array, Sunday first, and the alarm time is formatted with the device's date,
 * time and 12/24-hour settings.
 */
package alarm;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Date;

import android.content.Context;
import android.text.format.DateFormat;

/** The reminder's texts: its date, weekdays and time, in the device's formats. */
public class PlanLabels {
	private final Context context;

	public PlanLabels(Context context) {
		this.context = context;
	}

	public boolean[] getCheckedWeekDays(AlarmSettings settings) {
		// Index i is bit i, Calendar weekday i + 1. For example, weekDays 34 (bits 1 and 5) checks
		// days[1] and days[5], which are Monday and Friday.
		boolean[] days = new boolean[7];
		for (int i = 0; i < 7; i++)
			days[i] = (settings.weekDays & (1 << i)) != 0;
		return days;
	}

	public void setWeekDays(AlarmSettings settings, boolean[] days) {
		// The mask is cleared first so that unchecked days drop out.
		settings.weekDays = 0;
		for (int i = 0; i < days.length; i++)
			if (days[i])
				settings.weekDays |= 1 << i;
	}

	public String[] getWeekDayNames() {
		// getWeekdays leaves index 0 empty and puts Sunday at 1, so copying 1 to 7 lines the names
		// up with the bit indexes.
		return Arrays.copyOfRange(DateFormatSymbols.getInstance().getWeekdays(), 1, 8);
	}

	public String getWeekDaysLabel(AlarmSettings settings) {
		String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
		StringBuilder label = new StringBuilder();
		for (int i = 0; i < 7; i++)
			if ((settings.weekDays & (1 << i)) != 0)
				label.append(label.length() > 0 ? " " : "").append(names[i + 1]);
		return label.toString();
	}

	public String getDateLabel(AlarmSettings settings) {
		return DateFormat.getDateFormat(context).format(new Date(settings.getAlarmTime()));
	}

	public String getTimeLabel(AlarmSettings settings) {
		return DateFormat.getTimeFormat(context).format(new Date(settings.getAlarmTime()));
	}

	public boolean is24HourView() {
		return DateFormat.is24HourFormat(context);
	}
}
