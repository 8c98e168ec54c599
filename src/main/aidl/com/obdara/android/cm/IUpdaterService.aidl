package com.obdara.android.cm;

import com.obdara.android.cm.wispr.WisprStatus;

interface IUpdaterService {
	WisprStatus getWisprStatus();
	void setWisprStatus(in WisprStatus newstatus);
	void doWisprLogin();
	void doWisprLogout();
	void WifiDialogOn();
	void WifiDialogOff(int ap);
	boolean getScreenWlanActivation();
	void setScrenWlanActivation(boolean activation);
	void WisprDialogOn();
	void WisprDialogOff();
	boolean EasySmartNotActivated();
	boolean OperatorAp(String bssid);
}
