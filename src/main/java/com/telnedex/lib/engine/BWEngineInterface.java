/*
 * Empty engine type; it declares no fields or methods.
 */
package com.telnedex.lib.engine;

public class BWEngineInterface{
}
