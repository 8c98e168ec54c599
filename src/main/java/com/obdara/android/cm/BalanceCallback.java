/*
 * Callback interface whose Balance method receives a BalanceParser holding a parsed reply.
 */
package com.obdara.android.cm;

public interface BalanceCallback {
	
	public void Balance(BalanceParser balance);

}
