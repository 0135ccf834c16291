/*
 * Holds a shown range (from, to) and a user-selected range, all in UTC, for a week, month, year or
 * all period, and recomputes the shown start from its end.
 */
package com.bravolix.hub.app;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Date range for displaying or retrieving exercise data. */
public class DateRange {
	/** Period: 1 week, 2 month, 3 year, 4 all. */
	public int period;
	public GregorianCalendar from, to;
	public GregorianCalendar selectedFrom, selectedTo;

	////////////////////////////////////////////////////////////////////////
	public DateRange() {
		period = 3;
		from = new GregorianCalendar();
		to = new GregorianCalendar();
		selectedFrom = new GregorianCalendar();
		selectedTo = new GregorianCalendar();

		from.setTimeZone(AppUtils.utcTimeZone);
		to.setTimeZone(AppUtils.utcTimeZone);
		selectedFrom.setTimeZone(AppUtils.utcTimeZone);
		selectedTo.setTimeZone(AppUtils.utcTimeZone);
	}

	public static String periodName(int period) {
		switch (period) {
			case 1: return "week";
			case 2: return "month";
			case 4: return "all";
			// Any period other than 1, 2 or 4 is named year.
			default: return "year";
		}
	}
	
	public void syncSelection() {
		from.setTimeInMillis(selectedFrom.getTimeInMillis());
		to.setTimeInMillis(selectedTo.getTimeInMillis());
	}
	
	public void syncIfAll() {
		if (period == 4)
			syncSelection();
	}
	
	public void shiftRange() { //back in time
		switch (period) {
			case 3:
				int year = to.get(Calendar.YEAR);
				int month = to.get(Calendar.MONTH);
				// Year: to moves to midnight on the first of its month, or of the next month if
				// past day 1, and from is one year earlier; e.g. 15 March gives to 1 April and
				// from 1 April of the year before.
				boolean incrMonth = to.get(Calendar.DAY_OF_MONTH) > 1;
				
				to.set(year, month, 1, 0, 0, 0);
				if (incrMonth)
					to.add(Calendar.MONTH, 1);
				from.setTimeInMillis(to.getTimeInMillis());
				from.add(Calendar.YEAR, -1);
				break;
			case 2:
				from.setTimeInMillis(to.getTimeInMillis());
				// Adding to DAY_OF_WEEK shifts by days, so this is 31 days back.
				from.add(Calendar.DAY_OF_WEEK, -31);
				break;
			case 1:
				from.setTimeInMillis(to.getTimeInMillis());
				from.add(Calendar.DAY_OF_WEEK, -7);
				break;
			default:
				// All, and any other period, takes the selected range as is.
				syncSelection();
		}
	}
}
