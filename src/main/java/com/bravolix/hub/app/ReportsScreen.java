/*
 * Loads the data behind a reports view and keeps its date ranges in step with that data.
 * startLoading moves state from 1 to 2 and starts four transfers: a total, a range, and week and
 * month period data. onEvent matches each completion (event 79) to its transfer by token and
 * stores the result. It then calls checkAllLoaded, which sets state 3 and dispatches 88 once all
 * four requests have reached a final state. When the range data arrives, updateRanges widens the
 * history range to cover it and copies that range into the progress range.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.chart.HistoryReportRange;
import com.bravolix.hub.app.chart.ProgressReportRange;
import com.bravolix.hub.app.chart.ReportRange;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.Transfer;
import com.bravolix.hub.net.requests.PeriodRequest;
import com.bravolix.hub.net.requests.TotalRequest;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Reports screen model: fetches report data and manages ranges
 */
public class ReportsScreen extends BaseComponent
{
	public ArrayList<DoubleSeries> weekEntries = new ArrayList();
	public ArrayList<DoubleSeries> monthEntries = new ArrayList();

	public int state;
	public boolean totalLoaded;
	public boolean rangeLoaded;
	public boolean weekLoaded;
	public boolean monthLoaded;

	public TotalStatistics total;
	public ProgressData rangeData;
	public ProgressData weekData;
	public ProgressData monthData;

	Transfer totalRequest;
	Transfer rangeRequest;
	Transfer weekRequest;
	Transfer monthRequest;

	public TimeSeries summary = new TimeSeries(null);

	/**
	 * After the constructor runs, this holds midnight UTC at the start of the next day. Both
	 * ranges are built from it, and updateRanges reads the current year and month from it.
	 */
	public GregorianCalendar calendar = new GregorianCalendar();
	public ReportRange historyRange;
	public ReportRange progressRange;

	/**
	 * Both scales and progressGroupBy start at 1 and are replaced from preferences in
	 * loadSettings, with 1 as the fallback.
	 */
	public float historyScale;
	public float progressScale;
	public int progressGroupBy;

	/**
	 * The calendar is moved forward one day and then truncated to the hour, so the ranges end at
	 * the coming midnight and today is inside them.
	 */
	public ReportsScreen(WebaApp app)
	{
		super(app);

		calendar.setTimeZone(AppUtils.utcTimeZone);
		calendar.add(GregorianCalendar.DAY_OF_MONTH, 1); // include today, not the last day
		calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		calendar.set(GregorianCalendar.MINUTE, 0);
		calendar.set(GregorianCalendar.SECOND, 0);

		historyRange = new HistoryReportRange(this.app, calendar);
		progressRange = new ProgressReportRange(this.app, calendar);
		historyScale = 1f;
		progressScale = 1f;
		progressGroupBy = 1;

		reset();
	}

	/**
	 * Returns to state 1 with no data and no transfers, so startLoading will run again. Events
	 * from old transfers no longer match any token and are ignored.
	 */
	public void reset()
	{
		state = 1;

		totalLoaded = false;
		rangeLoaded = false;
		weekLoaded = false;
		monthLoaded = false;

		total = null;
		rangeData = null;
		weekData = null;
		monthData = null;

		totalRequest = null;
		rangeRequest = null;
		weekRequest = null;
		monthRequest = null;
	}

	/**
	 * Acts only while loading (state 2). A failed request leaves its loaded flag false and its
	 * data field unchanged. Week and month data are wrapped in ProgressData with period 1 and 2
	 * respectively.
	 */
	@Override
	public void onEvent(IntBitSet event, Object token)
	{
		if(state == 2 && event.contains(79) && token != null)
		{
			if(totalRequest == token)
			{
				if(totalRequest.request.getState() == Request.SUCCEEDED)
				{
					total = ((TotalRequest) totalRequest.request).statistics;
					totalLoaded = total != null;
				}
			}
			else if(rangeRequest == token)
			{
				if(rangeRequest.request.getState() == Request.SUCCEEDED)
				{
					rangeData = ((PeriodRequest) rangeRequest.request).data;
					rangeLoaded = rangeData != null;

					// The range data can move the start of the history range, so the ranges are
					// recomputed as soon as it arrives.
					updateRanges();
				}
			}
			else if(weekRequest == token)
			{
				if(weekRequest.request.getState() == Request.SUCCEEDED)
				{
					weekData = new ProgressData(app.service.dataStore);
					weekData.setPeriodData(1, ((PeriodRequest) weekRequest.request).data);

					weekLoaded = true;
				}
			}
			else if(monthRequest == token)
			{
				if(monthRequest.request.getState() == Request.SUCCEEDED)
				{
					monthData = new ProgressData(app.service.dataStore);
					monthData.setPeriodData(2, ((PeriodRequest) monthRequest.request).data);

					monthLoaded = true;
				}
			}

			// This runs for any non-null token while loading, not only the four matched above. A
			// failed request therefore still lets loading finish once every request state is
			// final.
			checkAllLoaded();
		}
	}

	public void restart()
	{
		reset();
	}

	/**
	 * The stored range settings are loaded first, but updateRanges then overwrites selectedFrom
	 * and selectedTo from the current data. refreshIfLatest runs on the result.
	 */
	public void loadSettings()
	{
		historyRange.loadSettings();
		progressRange.loadSettings();
		updateRanges();
		historyRange.refreshIfLatest();
		progressRange.refreshIfLatest();

		historyScale = app.service.preferences.getFloat("reports_history_scale", 1f);
		progressScale = app.service.preferences.getFloat("reports_progress_scale", 1f);
		progressGroupBy = app.service.preferences.getInt("reports_progress_group_by", 1);
	}

	/**
	 * Picks the history window. If the first data point is more than 11 months before the current
	 * month, the window starts on the 1st of that point's month. Otherwise it covers the year
	 * ending just after the current month. The progress range then receives the same bounds.
	 */
	public void updateRanges()
	{
		final int currentYear = calendar.get(GregorianCalendar.YEAR);
		final int currentMonth = calendar.get(GregorianCalendar.MONTH);
		boolean allDefault = true;

		if(rangeData != null && rangeData.date.times.length > 0)
		{
			// update calendar info
			historyRange.selectedFrom.setTimeInMillis(rangeData.date.times[0]);
			final int firstYear = historyRange.selectedFrom.get(GregorianCalendar.YEAR);
			final int firstMonth = historyRange.selectedFrom.get(GregorianCalendar.MONTH);
			// Compares month counts. For example, a first point in month 2 of year Y and a current
			// month of 5 in year Y+1 gives (12(Y+1)+5) - (12Y+2) = 15, which is above 11, so the
			// window is widened.
			final int diff = (currentYear * 12 + currentMonth) - (firstYear * 12 + firstMonth);
			final int maxDiff = 11; // = 12 months

			if(diff > maxDiff)
			{
				historyRange.selectedFrom.set(firstYear, firstMonth, 1, 0, 0, 0);
				historyRange.selectedTo.set(currentYear, currentMonth, 1, 0, 0, 0);
				historyRange.selectedTo.add(GregorianCalendar.MONTH, 1); // include this month

				allDefault = false;
			}
		}

		if(allDefault)
		{
			// default range
			historyRange.selectedTo.set(currentYear, currentMonth, 1, 0, 0, 0);
			historyRange.selectedTo.add(GregorianCalendar.MONTH, 1); // include this month

			// The default start is exactly one year before the exclusive end, so it covers the
			// current month and the 11 before it.
			historyRange.selectedFrom.setTimeInMillis(historyRange.selectedTo.getTimeInMillis());
			historyRange.selectedFrom.add(GregorianCalendar.YEAR, -1); // one year ago
		}

		progressRange.selectedFrom.setTimeInMillis(historyRange.selectedFrom.getTimeInMillis());
		progressRange.selectedTo.setTimeInMillis(historyRange.selectedTo.getTimeInMillis());
		historyRange.syncIfAll();
		progressRange.syncIfAll();

		MiscUtils.accepts("updateAllRange " + AppUtils.DateFormats.timezoneDateFormat.format(historyRange.selectedFrom.getTimeInMillis()) + ", " + AppUtils.DateFormats.timezoneDateFormat.format(historyRange.selectedTo.getTimeInMillis()));
	}

	/**
	 * Only works from state 1. Without login permission or an online connection, it goes straight
	 * to state 3 with no requests.
	 */
	public void startLoading()
	{
		if(state == 1)
		{
			if(app.service.currentUser.isLoginAllowed() && app.service.serverConnection.isOnline())
			{
				state = 2;
				// Held until the four are set: their ends (event 79) come from the worker thread
				// under this lock.
				synchronized (app.service.eventListener) {
				requestTotal();
				requestRange();
				requestWeek();
				requestMonth();
				}
			}
			else
			{
				state = 3;
			}

			// Dispatched in both branches, so listeners see the move to state 2 or 3.
			app.dispatch(new int[]{88});
		}
	}

	public void requestTotal()
	{
		totalLoaded = false;
		totalRequest = app.service.serverConnection.send(new TotalRequest(app, app.service.currentUser.account.id));
	}

	/**
	 * The range request asks for data from historyRange.from with no grouping argument. The week
	 * and month requests use progressRange.from with "week" and "month".
	 */
	public void requestRange()
	{
		rangeLoaded = false;
		rangeRequest = app.service.serverConnection.executeWithTimeouts(new PeriodRequest(app,
				app.service.currentUser.account.id,
				ReportRange.periodName(4),
				null,
				historyRange.from,
				app.service.dataStore), 15000, 0);
	}

	public void requestWeek()
	{
		weekLoaded = false;
		weekRequest = app.service.serverConnection.executeWithTimeouts(new PeriodRequest(app,
				app.service.currentUser.account.id,
				ReportRange.periodName(4),
				"week",
				progressRange.from,
				app.service.dataStore), 15000, 0);
	}

	public void requestMonth()
	{
		monthLoaded = false;
		monthRequest = app.service.serverConnection.executeWithTimeouts(new PeriodRequest(app,
				app.service.currentUser.account.id,
				ReportRange.periodName(4),
				"month",
				progressRange.from,
				app.service.dataStore), 15000, 0);
	}

	/**
	 * A transfer that was never created counts as 0, which keeps loading from finishing. Only when
	 * every request state is 3 or more do the state and the 88 notification change.
	 */
	public void checkAllLoaded()
	{
		int totalState = (totalRequest != null) ? totalRequest.request.getState() : 0;
		int rangeState = (rangeRequest != null) ? rangeRequest.request.getState() : 0;
		int weekState = (weekRequest != null) ? weekRequest.request.getState() : 0;
		int monthState = (monthRequest != null) ? monthRequest.request.getState() : 0;

		if(totalState >= 3 &&
				rangeState >= 3 &&
				weekState >= 3 &&
				monthState >= 3)
		{
			state = 3;
			app.dispatch(new int[]{88});
		}
	}
}
