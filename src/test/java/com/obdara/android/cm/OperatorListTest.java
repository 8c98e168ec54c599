package com.obdara.android.cm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperatorListTest {

	@Test
	public void operatorListIsImportedFromAssetsAndAnswersOperatorAp() throws Exception {
		AndroidHost host = new AndroidHost();
		host.start();
		final IBinder[] binder = new IBinder[1];
		host.app.bindService(new Intent(host.app, UpdaterService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		host.run(0);
		IUpdaterService service = IUpdaterService.Stub.asInterface(binder[0]);
		// the import runs on its own thread from the service's start
		for (int i = 0; i < 200 && !service.OperatorAp("PartnerWLAN"); i++) {
			Thread.sleep(25);
		}
		assertTrue(service.OperatorAp("PartnerWLAN"));
		assertTrue(service.OperatorAp("OperatorWLAN"));
		assertFalse(service.OperatorAp("CoffeeShop"));
	}
}
