/*
 * Builds a network.conf file for EAP-SIM networks by appending a copy of the "eap-sim.conf" asset
 * template each time addAp is called. clear deletes the file, and ImportOperatorList calls it at
 * the start of each import so the file is rebuilt for the SSIDs in the new list.
 */
package com.obdara.android.cm.wispr.operatorlist;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class OperatorListEapSim {
	private static final String NETWORK_CONF ="network.conf";

	public static void clear(Context ctx) {
		ctx.deleteFile(NETWORK_CONF);
	}

	public static void addAp(Context ctx, String ssid) throws IOException{
		// The whole template is read in 500-byte chunks into memory, then decoded with the
		// platform default charset.
		InputStream is= ctx.getAssets().open("eap-sim.conf");
		String out = null;
		byte[] buffer = new byte[500];  
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		int readBytes;
		while ((readBytes = is.read(buffer)) != -1) {
			content.write(buffer, 0, readBytes);
		}
		String dataAsString = new String(content.toByteArray());
		
		content.close();
		is.close();
	
		out = dataAsString.replace("", ssid);
    	// Writes to a fixed absolute path, while clear deletes network.conf through the context's
    	// own files directory.
    	File net = new File("/data/data/com.obdara.android.cm/files/network.conf");
    	
		// Append mode adds one template block per call and keeps the blocks written before it.
		FileWriter fw = new FileWriter(net, true);
		// Marks the file readable by all users, not just the owner.
		net.setReadable(true, false);
		fw.write(out);
		fw.flush();
		fw.close();
	}

}
