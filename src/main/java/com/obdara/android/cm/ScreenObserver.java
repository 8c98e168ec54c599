/*
 * Callbacks for the screen turning on or off, as ScreenReceiver delivers them.
 */
package com.obdara.android.cm;

public interface ScreenObserver {
	
	public void ScreenOn();
	public void ScreenOff();
}
