/*
 * Shows the preference screen only after the EULA step, and never in the Day_pass state.
 * Preferences load when the launching intent carries a true flag keyed by EulaDialog's class name,
 * or when the b_es_offl_enabled preference is set; otherwise it opens EulaDialog and finishes.
 */
package com.obdara.android.cm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsDialog extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if(settings.getBoolean("Day_pass", false)) {
			finish(); // Do not show Settings on Day Pass state
			return;
		}
		boolean iseula_shown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("b_es_offl_enabled", false);
		boolean show_eula = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			show_eula = extras.getBoolean(EulaDialog.class.getName());
		}
		if (show_eula || iseula_shown) {
			addPreferencesFromResource(R.xml.settingsdialog);
		} else {
			startActivity(new Intent(this, EulaDialog.class));
			finish();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause keeps this screen out of the back stack once the user leaves
		// it.
		super.finish();
	}

}
