package com.telnedex.common;

public class Hotspot{
	/**
	 * Coordinates are ints, while the map query takes doubles.
	 */
	public int getLongitude(){return (int)0;}
	public int getLatitude(){return (int)0;}
}
