/*
 * Holds the string constants shared across the package: intent action names, SharedPreferences
 * keys, and file names and extensions. Public constants can be used from other packages; those
 * without a modifier are package-private, so only classes in com.obdara.android.cm can reference
 * them. Every value is a compile-time constant, which Java copies into the classes that use it, so
 * changing one means rebuilding those classes as well.
 */
package com.obdara.android.cm;

public class GlobalDefinitions {
	/**
	 * Log tag passed to every Log call in HFACompletion, HotSpotGetter and PhoneListener.
	 */
	public static final String TAG = "EasySmart";

	// Intents
	public static final String ACTION_EULA_ANSWERED = "com.obdara.cm.ACTION_EULA_ANSWERED";
	/**
	 * Action strings use the com.obdara.cm prefix, which differs from PACKAGE_NAME; senders and
	 * receivers must use these exact strings, as PhoneListener does with ACTION_SHOW_ROAMING_TOAST
	 * when it starts UpdaterService.
	 */
	public static final String ACTION_NEW_EULA = "com.obdara.cm.ACTION_NEW_EULA";
	public static final String ACTION_ES_APPS_UPDATE = "com.obdara.cm.ACTION_ES_APPS_UPDATE";
	public static final String ACTION_RESET_OPERATOR_MESSAGES = "com.obdara.cm.ACTION_RESET_OPERATOR_MESSAGES";
	/**
	 * Constants without public can be used only inside com.obdara.android.cm.
	 */
	static final String ACTION_WIFI_DISABLED = "com.obdara.cm.ACTION_WIFI_DISABLED";

	public static final String ACTION_WIFI_CONNECTING_CANCEL = "com.obdara.cm.ACTION_WIFI_CONNECTING_CANCEL";
	public static final String ACTION_WIFI_DISCONNECTED = "com.obdara.cm.ACTION_WIFI_DISCONNECTED";
	public static final String ACTION_WIFI_CONNECTED = "com.obdara.cm.ACTION_WIFI_CONNECTED";
	public static final String ACTION_EMS_EVENT = "com.obdara.cm.ACTION_EMS_EVENT";
	public static final String ACTION_EMS_UPDATE = "com.obdara.cm.ACTION_EMS_UPDATE";
	public static final String ACTION_RELOAD_CONFIG = "com.obdara.cm.ACTION_RELOAD_CONFIG";
	public static final String ACTION_STATISTICS_DETAILS_CHANGED = "com.obdara.cm.ACTION_STATISTICS_DETAILS_CHANGED";
	public static final String ACTION_CHECK_ACTIVATION = "com.obdara.cm.ACTION_CHECK_ACTIVATION";

	public static final String ACTION_NEW_OPERATOR_MESSAGE = "com.obdara.cm.ACTION_NEW_OPERATOR_MESSAGE";
	public static final String ACTION_QUOTA_CHANGED = "com.obdara.cm.ACTION_QUOTA_CHANGED";
	public static final String ACTION_SHOW_TOAST = "com.obdara.cm.ACTION_SHOW_TOAST";
	public static final String ACTION_OPEN_BROWSER = "com.obdara.cm.ACTION_OPEN_BROWSER";
	/**
	 * The only action taken from the Android platform rather than this app: the system broadcast
	 * for an incoming SMS, so it must keep this exact value.
	 */
	public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public static final String ACTION_SHOW_ROAMING_TOAST = "com.obdara.cm.ACTION_SHOW_ROAMING_TOAST";
	public static final String ACTION_OPERATOR_SMS_RECEIVED = "com.obdara.cm.ACTION_OPERATOR_SMS_RECEIVED";
	public static final String ACTION_WISPR_STATUS_CHANGED = "com.obdara.cm.ACTION_WISPR_STATUS_CHANGED";

	public static final String ACTION_DO_WISPR_LOGON = "com.obdara.cm.ACTION_DO_WISPR_LOGON";
	static final String ACTION_SHOW_NOTIFICATION = "com.obdara.cm.ACTION_SHOW_NOTOFOCATION";
	static final String ACTION_GSM_LOCATION_CHANGED = "com.obdara.cm.ACTION_GSM_LOCATION_CHANGED";
	static final String ACTION_WIFI_ENABLED = "com.obdara.cm.ACTION_WIFI_ENABLED";
	static final String ACTION_APP_STARTED = "com.obdara.cm.ACTION_APP_STARTED";
	static final String ACTION_WISPR_CHECK_END = "com.obdara.cm.ACTION_WISPR_CHECK_END";
	static final String ACTION_GET_WISPR_CREDENTIALS = "com.obdara.cm.ACTION_GET_WISPR_CREDENTIALS";
	static final String ACTION_WIMAX_STATE_CHANGE = "com.obdara.cm.ACTION_WIMAX_STATE_CHANGE";
	static final String ACTION_STOP_ES = "com.obdara.cm.ACTION_STOP_ES";

	/**
	 * Keys into SharedPreferences; SP_ROAMING_WARNING_MNC holds the network code that
	 * PhoneListener last showed a roaming warning for, and is removed once the phone stops
	 * roaming.
	 */
	static final String SP_DISABLED_NETWORK = "DisabledNetwork";
	static final String SP_WAS_WIMAX_ON = "WasWimaxOn";
	public static final String SP_WIMAX_ON = "WimaxOn";
	public static final String SP_WIMAX_FORCED_ON = "WimaxForcedOn";
	public static final String SP_WLAN_FORCED_ON = "WlanForcedOn";
	static final String SP_WIFI_CONNECTED = "WifiWasConnectedWhenAddNetwork";
	static final String SP_WIFI_SSID = "WifiSSID";
	static final String SP_WIFI_NETWORK_ID = "WifiNetworkId";
	static final String SP_ROAMING_WARNING_MNC = "RoamingWarningMnc";
	/**
	 * Also preference keys: DAY_PASS is the boolean that HFACompletion writes to the default
	 * SharedPreferences after reading the activation properties.
	 */
	public static final String EULA_ANSWERED = "Eula-accepted";
	public static final String READY_TO_RUN = "Ready_to_run";
	public static final String DAY_PASS = "Day_pass";
	public static final String IE_OPERATOR_MESSAGE = "OperatorMessage";
	public static final String WEBVIEWTARGET = "WEBVIEWTARGET";
	static final String B_ES_OFFL_ENABLED = "b_es_offl_enabled";

	/**
	 * These values use the package prefix, not the com.obdara.cm prefix of the ACTION_
	 * constants.
	 */
	static final String START_BSID_REFRESH = "com.obdara.android.cm.BsidRefresh";
	static final String TURN_WLAN_POWER_ON = "com.obdara.android.cm.TurnWlanPowerOn";
	static final String BUSYHOUR_START = "com.obdara.android.cm.BusyhourStart";
	static final String BUSYHOUR_END = "com.obdara.android.cm.BusyhourEnd";

	/**
	 * Names of configuration and content files in upper case, followed by bare extensions with a
	 * leading dot that can be appended to a base name.
	 */
	public static final String POLICY_XML = "POLICY.XML";
	public static final String POLICY = "POLICY";
	public static final String CONFIG = "CONFIG.XML";
	public static final String OP_LIST = "OPERATORLIST.XML";
	public static final String EULA = "EULA.TXT";
	public static final String XML = ".XML";
	public static final String KML = ".KML";
	public static final String PEM = ".PEM";
	public static final String CRT = ".CRT";

	/**
	 * Equals the package declared at the top of this file.
	 */
	public static final String PACKAGE_NAME = "com.obdara.android.cm";
	public static final String APPS = "ES-APPS.ZIP";

	public static final String removeFile = "EasySmart_install.txt";
}
