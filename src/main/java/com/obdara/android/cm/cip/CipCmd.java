/*
 * Sends newline-terminated text commands over one static loopback TCP connection on port 4111. It
 * also switches policy profiles by copying a chosen file over policy.xml and then sending
 * "reload". All state is static, so every caller in the process shares one socket.
 */
package com.obdara.android.cm.cip;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class CipCmd {
	private static Socket socket;
	private static OutputStream out;
	/**
	 * False before first use and after any write failure; the next CipCmd call then reconnects.
	 */
	private static boolean socketAlive = false;

	private static void init() throws IOException {
		if (socket != null) {
			socket.close(); // the one whose write failed
		}
		socket = new Socket("127.0.0.1", 4111);
		socket.setKeepAlive(true);
		// Disables Nagle batching so each short command is sent without delay.
		socket.setTcpNoDelay(true);
		out = socket.getOutputStream();
		socketAlive = true;
	}

	public static void CipCmd(String cmd) {
		try {
			if (!socketAlive) {
				// If connecting throws, the catch below leaves the flag false, so the next call
				// tries again.
				init();
			}
			out.write(cmd.getBytes());
			out.write("\n".getBytes());
		} catch (IOException e) {
			Log.e("EasySmart", e.getMessage());
			socketAlive = false;
		}
	}

	public static void CipProfile(String pname) {
		Process p = null;
		try {
			String confDir = new File("/data/data/cip/conf").getCanonicalPath() + File.separator;
			// The canonical path must stay under confDir. "../x" resolves outside it and is
			// rejected, and an empty name resolves to the folder itself without the trailing
			// separator, so it is rejected too.
			if (!new File(confDir + pname).getCanonicalPath().startsWith(confDir)) {
				Log.e("EasySmart", "Profile not in configuration folder: " + pname);
				return;
			}
			// passed as separate arguments so a profile name cannot add further arguments
			p = Runtime.getRuntime().exec(new String[] { "cp", "/data/data/cip/conf/" + pname,
					"/data/data/cip/conf/policy.xml" });
			p.waitFor();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reload is sent even when the copy failed or was interrupted, because those exceptions
		// are only printed.
		CipCmd("reload");
		try {
			// Starts ping without waiting for it or keeping the Process.
			Runtime.getRuntime().exec("ping -c 3 8.8.8.8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
