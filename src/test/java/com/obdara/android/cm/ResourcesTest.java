package com.obdara.android.cm;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void layoutAndStringLoadThroughR() {
		Context context = RuntimeEnvironment.getApplication();
		View layout = LayoutInflater.from(context).inflate(R.layout.headless_wifi_list_dialog, null);
		assertTrue(layout.findViewById(R.id.message) instanceof TextView);
		assertTrue(layout.findViewById(R.id.items) instanceof ListView);
		assertTrue(context.getString(R.string.wifidialogmessage).contains("###"));
	}
}
