/*
 * Decides from the "officehours" setting, an "HHMM-HHMM" range, whether the current time falls in
 * office hours on a weekday. It also works out how many minutes remain until that state changes.
 * The constructor takes one snapshot of the clock through Update, and the two getters return that
 * snapshot. doUpdate accepts an explicit time, day and range, so any moment can be evaluated.
 */
package com.obdara.android.cm.config;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.ESLog;

import java.util.Calendar;

public class OfficeHours {
	public class StartEndTime {
		public int start = -1;
		public int end = 1;
	}
	
	private Boolean officeHour = false; // Check are we in between Business hours
	private int minutesToNextOfficeHour = -1;

	private Context context;

	public OfficeHours(Context ctx) {
		context = ctx;
		Update();
	}


	/**
	 * Expects "HHMM-HHMM", so "0800-1630" gives start 480 and end 990. Null input or text without
	 * '-' sets both fields to -1, and a side shorter than two characters or a non-numeric side
	 * throws.
	 */
	public void parseConfigString ( String str, StartEndTime startEndTimes ) 
	{
		if ( str == null ) 
		{
			startEndTimes.start = -1;
			startEndTimes.end = -1;
			return;
		}

		int split = str.indexOf("-");

		if ( split >= 0 ) 
		{
			String start = str.substring(0, split).trim();
			String end = str.substring(split+1).trim();

			int lengs = start.length();
			int h = Integer.valueOf(start.substring(0, lengs-2));
			int min = Integer.valueOf(start.substring(lengs-2, lengs));
			lengs = end.length();
			int h2 = Integer.valueOf(end.substring(0, lengs - 2));
			int min2 = Integer.valueOf(end.substring(lengs - 2, lengs));


			startEndTimes.start = h * 60 + min;
			startEndTimes.end = h2 * 60 + min2;


		}
		else
		{
			startEndTimes.start = -1;
			startEndTimes.end = -1;
		}
	}

	public Boolean isOfficeHour() 
	{
		return officeHour;
	}

	public int minutesToNextOfficeHour() 
	{		
		return minutesToNextOfficeHour;
	}

	private void Update() 
	{		
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
		if ( confParse != null )
		{
			String str = confParse.itemString("officehours");
			Calendar c = Calendar.getInstance();
			int h = c.get(Calendar.HOUR_OF_DAY);
			int min = c.get(Calendar.MINUTE);			
			int currentTimeFromMidnight = h * 60 + min;

			this.doUpdate(currentTimeFromMidnight, c.get(Calendar.DAY_OF_WEEK), str);						
		}		
	}

	public void doUpdate(int currentTimeFromMidnight, final int dayOfWeek, final String str) 
	{
		StartEndTime startEndTimes = new StartEndTime();
		parseConfigString(str, startEndTimes);
		this.officeHour = false;

		// An unparsed range, including the empty default from a missing key, leaves the result
		// unknown as -1.
		if (startEndTimes.start == -1 || startEndTimes.end == -1) 
		{
			this.minutesToNextOfficeHour = -1;
		}
		else 
		{
			// The range is half-open, so the end minute itself counts as outside, and a range
			// whose start is after its end never matches.
			if ( currentTimeFromMidnight >= startEndTimes.start && currentTimeFromMidnight < startEndTimes.end  ) 
			{
				this.officeHour = true;
				if(ESLog.on)Log.i("EasySmart", "OfficeHour on ");
			}

			boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;

			if (weekend) this.officeHour = false;						
							
			if (this.officeHour) 
			{
				int stoptime = startEndTimes.end - currentTimeFromMidnight;
				if(ESLog.on)Log.i("EasySmart", "Office hour stop " + String.valueOf(stoptime));								
				this.minutesToNextOfficeHour = stoptime;
			}
			else 
			{
				// Counts minutes to the next weekday start. Once today's start has passed, one day
				// is added, plus two more on Friday and one more on Saturday. Before today's
				// start, Saturday adds two days and Sunday one. Friday at 1080 with start 480
				// gives 480-1080+1440+2880 = 3720, which is Monday 08:00.
				int starttime = startEndTimes.start - currentTimeFromMidnight;
				if (starttime < 0) 
				{
					starttime += 1440;
					if (dayOfWeek == Calendar.FRIDAY) {
						starttime += 2880;
					}
					else if (dayOfWeek == Calendar.SATURDAY ) {
						starttime += 1440;
					}
				}
				else if (dayOfWeek == Calendar.SATURDAY) {
					starttime += 2880;
				}
				else if (dayOfWeek == Calendar.SUNDAY) {
					starttime += 1440;
				}
				if(ESLog.on)Log.i("EasySmart", "Office hour start " + String.valueOf(starttime));
				this.minutesToNextOfficeHour = starttime;
			}
		}		
	}
}
