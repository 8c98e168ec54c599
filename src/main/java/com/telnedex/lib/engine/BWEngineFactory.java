/*
 * createInstance ignores the given init data and returns null.
 */
package com.telnedex.lib.engine;

public class BWEngineFactory{
	public static BWEngineInterface createInstance(EngineTypes.InitData data) { return null; }
}
