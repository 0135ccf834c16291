package com.bravolix.hub.app.stroke;

/**
 * Finds the span where the signal stays at or above SIGNAL_THRESHOLD, judged by three samples in a
 * row, and averages over that span.
 */
public class ActiveRangeDetector 
{
	public int startIndex;
	public int endIndex;
	public float average;
	
	//! Constructor
	public ActiveRangeDetector()
	{
		reset();
	}
	
	//! Signal average across active range
	public float averageOf(float[] signal)
	{
		return averageRange(signal, 0, signal.length);
	}
	
	//! Reset detector
	public void reset()
	{
		startIndex = -1;
		endIndex = -1;
		average = 0.0f;
	}
	
	//! Signal threshold
	static final float SIGNAL_THRESHOLD = 20.0f;
	
	//! Detect active range of signal
	/*
	 * 	- active range starts and ends where 3 consecutive samples are above or under threshold
	 */
	public boolean detectRange(float[] signal, int startOffset, int NPoints)
	{
		// empty data
		if (signal.length <= 0)
			return false;		// default invalid
		
		// default to full signal
		startIndex = -1;
		// A negative NPoints means scan to the array end, whatever startOffset is.
		int end = NPoints < 0 ? signal.length : startOffset + NPoints;
		
		// boundary treatment	
		end -= 2;
		
		// detect start
		int i = startOffset;
		// The end was pulled back by two so that signal[i + 2] stays in bounds.
		while (i < end)
		{
			if (signal[i] >= SIGNAL_THRESHOLD && signal[i + 1] >= SIGNAL_THRESHOLD && signal[i + 2] >= SIGNAL_THRESHOLD) // threshold crossed
			{
				startIndex = i;
				break;			
			}
			i++;
		}
		
		// active range exists?
		if (startIndex != -1)
		{
			// default active end to end of scanned range
			endIndex = end + 2;
			
			// detect end
			i = startIndex + 3;
			while (i < end)
			{
				if (signal[i] < SIGNAL_THRESHOLD && signal[i + 1] < SIGNAL_THRESHOLD && signal[i + 2] < SIGNAL_THRESHOLD) // threshold crossed
				{
					endIndex = i;
					break;
				}
				i++;
			}
			return true;
		}
		else
			return false;
	}
	
	//! Average over range
	public float averageRange(float[] signal, int startOffset, int NPoints)
	{
		average = 0.0f;
		
		// find data
		if (detectRange(signal, startOffset, NPoints))
		{
			// average data in range
			for (int i = startIndex; i < endIndex; i++)
				average += signal[i];
			// Never divides by zero: endIndex is at least startIndex + 3.
			// Example: start 4, end 10 averages 6 samples.
			average /= (endIndex - startIndex);
		}
		return average;
	}
}
