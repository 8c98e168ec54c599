package com.obdara.android.cm;

/** 
 * This class is used to keep the received accumulative data usage from the server.  
 */

public class BtsData {
	
	/**
	 *  Starting time of the Accumulative interval (epoch).
	 */
	
	public int startTime = 0; 
	
	/**
	 *  End of time of the Accumulative interval (epoch). 
	 */
	public int endTime = 0;
	
	/**
	 * Flag indicating whether Accumulative data usage over WiMAX.
	 */
	public Boolean wimaxFlag = false;

}
