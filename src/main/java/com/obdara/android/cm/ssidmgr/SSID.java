package com.obdara.android.cm.ssidmgr;

import com.obdara.android.cm.config.ConfigXmlParser;

import java.util.Calendar;

/**
 * Sighting and prompting statistics for one ssid/baseid pair. Day fields hold getday() values.
 */
public
class SSID
{
	String ssid; // SSID name
	int baseid; // baseid - basestation id
	int seentimes; // number of different days we've seen it
	int seenhometime; // number of times we've seen this at home time (evening)
	int seenofficetime; // ditto office time (day)
	int seenpoweron; // ditto power on (when user turns on phone)
	int prompted; // number of times we prompted for this
	int closed; // number of times we've closed the auth dlg for this
	int connected; // are we already connected to this SSID
	int lastseenday; // last day of year we've seen it
	public int lastpromptedday; // lastdayofyear prompted for this
	String blacklistts; // blacklisted

	String extra; // extra data
	public int groupId;

	public
	SSID(String _ssid, int _baseid)
	{
		ssid=_ssid;
		baseid=_baseid;
		seentimes=0;
		seenhometime=0;
		seenofficetime=0;
		seenpoweron=0;
		prompted=0;
		closed=0;
		connected=0;
		lastseenday=0;
		lastpromptedday=0;
		blacklistts="";
		extra="";
		groupId=0;
	}

	/**
	 * If office and home+poweron counts are equal, both isHome and isOffice are true, so the
	 * office penalty below does not apply.
	 */
	public
	boolean isHome()
	{
		// If we have seen this enough times - and more often at home (or at power on time) than at office - we think it's a home
		return ((seentimes >= 3) && 
				(seenofficetime <= seenhometime+seenpoweron));
	}

	public
	boolean shouldShow()
	{
		boolean result = false;
		// last prompted day lies in the future: move it far enough back
		if (lastpromptedday > getday())
			lastpromptedday = getday() - 99; 

		if (lastpromptedday != getday())
		{
			// index by prompt number and you get the number of days to wait before prompting again
			int backoffdeltas[] = {1,1,1,1,1,2,2,1,1,1,1,1,3,2,3,3,3,3,3,3,3,4,4,4,4,4,4,4};
			
			if (prompted < backoffdeltas.length)
			{
				// have we waited long enough since we prompted last
				int promptdelta = getday() - lastpromptedday;
				int requireddelta = backoffdeltas[prompted];

				// Punish out-of-home connections
				if ( !isHome() && isOffice() ) {
					requireddelta*=3;
					// At an office-only SSID, only the first three prompts (0 to 2) can ever show.
					if (prompted>2){
						// prompted often enough at the office already
						return false;
					}
				}
				// if we've prompted enough times and at home, prompt
				// if we've prompted enough times and at office, prompt
				if((promptdelta >= requireddelta) &&  ( (isHome()) || (isOffice()) ) )
					result = true;
			}
		}
		return (result);
	}

	public
	boolean isOffice()
	{
		// If we have seen this enough times - and more often at office (not home or at power on time) than at home - we think it's an office
		return ((seentimes >= 3) && 
				(seenhometime+seenpoweron <=seenofficetime));
	}

	public
	void promptNow()
	{
		prompted++;
		lastpromptedday = getday();
	}

	public
	void seenNow(boolean officetime, boolean poweron)
	{
		int day = getday();
		// Counted at most once per day. Power-on counts in addition to the home or office count.
		if (day != lastseenday)
		{
			seentimes++;
			lastseenday = getday();

			if (officetime)
				seenofficetime++;
			else
				seenhometime++;

			if (poweron)
				seenpoweron++;
		}
	}

	public
	static int getday()
	{
		int day;
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(null);

		boolean testme = false;
		if (confParse != null)
			testme = confParse.itemBoolean("wifidialogtest");
		
		day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		if (testme)
			day+= Calendar.getInstance().get(Calendar.MINUTE);

		return day;
	}

	public
	void dumpMe()
	{
	}
}
