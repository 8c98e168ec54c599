package com.obdara.android.cm.emsc;

import android.content.Intent;

import com.obdara.android.cm.config.ConfigXmlParser;

import host.AndroidHost;
import host.EmsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The app on its host with its config (files/config.xml) pointing EMS at a stand-in EMS server. */
class EmsRun {
	final AndroidHost host = new AndroidHost();
	final EmsServer ems = new EmsServer();

	EmsRun() throws IOException {
		host.config(config(""));
		ConfigXmlParser.reloadConfigXmlParser(host.app);
	}

	String config(String more) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><config><ems_url>" + ems.solicitUrl()
				+ "</ems_url><ems_xpi>ES</ems_xpi><ems_xcg>test group</ems_xcg>" + more + "</config>";
	}

	/** Sends the EMS update action as the app's own triggers do, and waits for the solicit numbered count. */
	void update(int count) throws InterruptedException {
		host.broadcast(new Intent("com.obdara.cm.ACTION_EMS_UPDATE"));
		host.run(1000);
		awaitSolicits(count);
	}

	/** Runs the host until the stand-in has had this many solicits and the app's EMS thread has ended. */
	void awaitSolicits(int count) throws InterruptedException {
		for (int i = 0; i < 400 && (ems.solicits.size() < count || emsThreadRunning()); i++) {
			host.run(50);
			Thread.sleep(50);
		}
		host.run(0);
	}

	private static boolean emsThreadRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(EMSHandler.class.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	static String emsLog() throws IOException {
		return new String(Files.readAllBytes(new File(AndroidHost.DATA_DIR, "files/ems.log").toPath()));
	}
}
