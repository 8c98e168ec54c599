package com.obdara.android.cm;

import android.net.wifi.ScanResult;

/**
 * Receives either the entered password with its network, or a cancel.
 */
public interface PasswordQueryObserver {
	public abstract void PasswordQueried( final String password, ScanResult wifi );

	public abstract void PasswordCancelled();
}
