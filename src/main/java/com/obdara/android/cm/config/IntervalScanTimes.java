/*
 * Computes the minutes until the next scan from the "interval_scan_times" setting, a
 * comma-separated list of HHMM times. The iterator turns the list into ascending minutes from
 * midnight. nextScanTime walks those minutes for the first one later than now, and otherwise wraps
 * around to the earliest time tomorrow.
 */
package com.obdara.android.cm.config;

import android.content.Context;

import java.util.Arrays;
import java.util.Calendar;

public class IntervalScanTimes {
	public static class ScanTimeIterator {

		private int i = 0;
		private int[] intValues = null;

		// Parses comma-separated HHMM values into sorted minutes from midnight
		public ScanTimeIterator(String intervalScanTimes)
		{			
			String[] values = intervalScanTimes.split(",");

			intValues = new int[values.length];

			int index = 0;

			for (String str : values)
			{
				String strValue = str.trim();
				int strValueLength = strValue.length();		
				// The last two characters are minutes and the rest are hours, so "0930" gives
				// 9*60+30 = 570; entries of two or fewer characters become -1, and non-numeric
				// text throws NumberFormatException to the caller.
				if (strValueLength > 2)
				{
					String h = strValue.substring(0, strValueLength - 2);
					String m = strValue.substring(strValueLength - 2, strValueLength);				
					Integer hrs = Integer.valueOf(h);
					Integer min = Integer.valueOf(m);
					intValues[index] = (hrs * 60) + min;
				}
				else 
				{
					intValues[index] = -1;
				}

				index++;
			}

			Arrays.sort(intValues);
			// short or empty entries (-1) sort first: drop them
			int skip = 0;
			while (skip < intValues.length && intValues[skip] == -1) {
				skip++;
			}
			intValues = Arrays.copyOfRange(intValues, skip, intValues.length);
		}

		/**
		 * Returns the times in ascending order on successive calls, then -1 once they are
		 * exhausted.
		 */
		public int nextTime() {
			int ret = -1;

			if (i < intValues.length)
			{
				ret = intValues[i];
				i++;
			}

			return ret;
		}	

		private int firstTime() {
			int ret = -1;

			if(intValues.length > 0) {
				ret = intValues[0];
			}
			return ret;
		}	
	}

	public static int nextScanTime(String intervalScanTimes, int currentTimeFromMidnight) 
	{			
		int ret = -1;
		
		if(intervalScanTimes != null)
		{
			ScanTimeIterator fti = new ScanTimeIterator(intervalScanTimes);
			int time = fti.nextTime();

			// With null input or no valid entries the result stays -1. When no time is later
			// today, the minutes left until midnight plus the first time are used: at 900 with
			// [570, 840] that gives 540+570 = 1110.
			if (time != -1)
			{
				// Only strictly later times count: at 600 with [570, 840] the result is 840-600 =
				// 240, while at exactly 840 it moves on to tomorrow.
				while (time != -1 && ret == -1)
				{							
					if(currentTimeFromMidnight < time)
					{
						// Scan can be done today					
						ret = time - currentTimeFromMidnight;
					}

					time = fti.nextTime();				
				}			
 
				// Scan cannot be done today
				if(ret==-1) 
				{
					// Scan is done tomorrow because currentTime has passed the last value in list
					ret = (1440 - currentTimeFromMidnight) + fti.firstTime();  
				}
			}
		}

		return ret;								
	}

	public static int getNextIntervalScanTime(final Context context) {								
		ConfigXmlParser confParser = ConfigXmlParser.getConfigXmlParser(context);
		// A missing key gives the empty string, which parses to no times, so the result is -1.
		String intervalScanTimes = confParser.itemString("interval_scan_times");							

		Calendar c = Calendar.getInstance();					
		int hr = c.get(Calendar.HOUR_OF_DAY);
		int mn = c.get(Calendar.MINUTE);				
		int currentTimeFromMidnight = hr * 60 + mn; // Calculate current time in terms of minutes from midnight.	

		int nextTime = IntervalScanTimes.nextScanTime(intervalScanTimes, currentTimeFromMidnight);				

		return nextTime;
	}	
}
