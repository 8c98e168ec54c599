/*
 * Prepares a working directory for the Telnedex engine library by copying three raw resources into
 * it. It then creates an engine instance pointed at that directory.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.util.Log;

import com.telnedex.lib.engine.BWEngineFactory;
import com.telnedex.lib.engine.BWEngineInterface;
import com.telnedex.lib.engine.EngineTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TelnedexAdapter {

	private static final String TAG = "EasySmart";

	private BWEngineInterface bw;
	
	/**
	 * Any failure while copying or creating the engine is logged and leaves bw null, so callers
	 * check telnedexInitialized.
	 */
	TelnedexAdapter(Context ctx, String filename) {
		File f = new File(filename);
	    // Creates only the last directory level and ignores the result; a missing directory makes
	    // the copy below throw, which the catch logs.
	    f.mkdir();        
		try {
			copyResource(R.raw.def,  filename+"/def.xml",   ctx);
			copyResource(R.raw.caps, filename+"/caps.xml",  ctx);
			copyResource(R.raw.sdk,  filename+"/sdk.properties",ctx);			
			EngineTypes.InitData initData = new EngineTypes.InitData(filename, filename, "1.0", "ES", false, "en", ctx);
			bw = BWEngineFactory.createInstance(initData);
		}catch (Exception e) {
			Log.e(TAG, "Error init telnedex sdk: " + e.getMessage());
		}
	}
	
	boolean telnedexInitialized() {
		return bw != null;
	}
	
	/**
	 * Copies a raw resource byte for byte in 4096-byte chunks, replacing any existing file. read
	 * returns -1 at the end, and both streams are closed in finally even when a write fails.
	 */
	private static void copyResource(int resId, String outputFileName, Context ctx) throws IOException {
		InputStream bufReader = ctx.getResources().openRawResource(resId);
		OutputStream bufWriter = null;
		try {
			bufWriter = new FileOutputStream(new File(outputFileName));
			byte[] byteBuf = new byte[4096];
		    int readBytes;
		    while((readBytes = bufReader.read(byteBuf)) >= 0) {
		        bufWriter.write(byteBuf, 0, readBytes);
		    }
		    bufWriter.flush();
		} finally {
			if (bufWriter != null)
				bufWriter.close();
			bufReader.close();
		}
	}
	
}
