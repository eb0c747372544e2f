/*
 * Holds compile-time switches for toast, debug and error output, all of them turned off.
 */
package com.telvoto.adagiosdk;

/**
 * Source code of AdAgioSDK
 * 
 * 
 */
public abstract class DebugLog {
	
	public static final boolean TOAST = false;
	public static final boolean DEBUG = false;
	public static final boolean ERROR = false;

}
