/*
 * Checks that UpdaterService answers OperatorAp from the operator list bundled in assets and from
 * one fetched by an EMS update. Each check polls, because the import runs off the test thread. The
 * second test also captures java.util.logging output during the update. It checks that the log
 * records the reply but leaves out the roamer password.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdara.android.cm.config.ConfigXmlParser;

import host.AndroidHost;
import host.EmsServer;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
		awaitOperatorAp(service, "PartnerWLAN");
		assertTrue(service.OperatorAp("OperatorWLAN"));
		assertFalse(service.OperatorAp("CoffeeShop"));
	}

	@Test
	public void operatorListFromEmsIsImportedAndItsPasswordsStayOutOfTheLog() throws Exception {
		// what the app logs through java.util.logging (ELog, at FINE), as a device's log handler takes it
		StringBuffer log = new StringBuffer();
		// Collects each record's message into the shared buffer; flush and close have nothing to
		// release.
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				log.append(r.getMessage()).append('\n');
			}

			public void flush() {
			}

			public void close() {
			}
		};
		EmsServer ems = new EmsServer();
		ems.files.put("OPERATORLIST.XML", ("<OperatorList><WLANRealmMap/><WLANRoamerMap><WLANRoamer Id=\"cafe\"><SSID>CafeWLAN</SSID>"
				+ "<Password>cafe-pass</Password></WLANRoamer></WLANRoamerMap></OperatorList>").getBytes());
		AndroidHost host = new AndroidHost();
		// Points the EMS URL at the local EmsServer, and the reload makes this config take effect
		// before start.
		host.config("<config><ems_url>" + ems.solicitUrl() + "</ems_url><ems_xpi>ES</ems_xpi></config>");
		ConfigXmlParser.reloadConfigXmlParser(host.app);
		host.start();
		IUpdaterService service = IUpdaterService.Stub.asInterface(host.bind(UpdaterService.class));
		// Added after start, the handler captures records only from the update onward.
		Logger.getLogger("").addHandler(handler);
		host.broadcast(new Intent("com.obdara.cm.ACTION_EMS_UPDATE"));
		host.run(1000);
		awaitOperatorAp(service, "CafeWLAN");
		// The handler is removed so later tests do not write into this buffer.
		Logger.getLogger("").removeHandler(handler);
		// The captured log text is the failure message, so a failing run shows what was logged.
		assertTrue(log.toString(), log.indexOf("myReply") >= 0 && log.indexOf("cafe-pass") < 0);
	}

	private static void awaitOperatorAp(IUpdaterService service, String ssid) throws Exception {
		// Polls up to 200 times, 25 ms apart, about five seconds, before the final assert.
		for (int i = 0; i < 200 && !service.OperatorAp(ssid); i++) {
			Thread.sleep(25);
		}
		assertTrue(service.OperatorAp(ssid));
	}
}
