/*
 * Holds two compile-time constants: a debug flag and an app type.
 */
package com.quanomex.wqh;

public class AppEnv {
	
	public static final boolean DEBUG = true;
	public static final int APP_TYPE = 0;
}
