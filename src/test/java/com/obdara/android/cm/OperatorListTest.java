package com.obdara.android.cm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
		IUpdaterService service = IUpdaterService.Stub.asInterface(host.bind(UpdaterService.class));
		// the import runs on its own thread from the service's start
		for (int i = 0; i < 200 && !service.OperatorAp("PartnerWLAN"); i++) {
			Thread.sleep(25);
		}
		assertTrue(service.OperatorAp("PartnerWLAN"));
		assertTrue(service.OperatorAp("OperatorWLAN"));
		assertFalse(service.OperatorAp("CoffeeShop"));
	}
}
