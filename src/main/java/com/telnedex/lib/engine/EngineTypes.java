/*
 * Groups engine setup types; InitData takes directories, URLs, flags, agent and context but stores
 * none.
 */
package com.telnedex.lib.engine;

import android.content.Context;

public class EngineTypes{
	public static class InitData{
		public InitData(
				String dbDir,
				String tmpDir,
				String baseUrl,
				String contextListUrl,
				boolean development,
				String userAgent,
				Context ctx){
			
		}
	}
}
