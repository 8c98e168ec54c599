/*
 * Coordinate holder whose getters both return zero.
 */
package com.telnedex.common;

public class Hotspot{
	public int getLongitude(){return 0;}
	public int getLatitude(){return 0;}
}
