package com.bravolix.hub.app;

import com.bravolix.hub.database.DatabaseHelper;

/**
 * Report data of one period request (PeriodRequest.data): the dates of its entries. ReportsScreen
 * builds one per grouping and hands it the data received for that period.
 */
public class ProgressData
{
	public DatabaseHelper database;
	public TimeSeries date = new TimeSeries("date");
	/** 0 until set; 1 week, 2 month */
	public int period;

	public ProgressData(DatabaseHelper database)
	{
		this.database = database;
	}

	/** Takes over the dates of data received for the given period (1 week, 2 month). */
	public void setPeriodData(int period, ProgressData data)
	{
		this.period = period;
		if (data != null) date = data.date;
	}
}
