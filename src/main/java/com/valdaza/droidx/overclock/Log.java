/*
 * Thin wrapper that sends every message to android.util.Log under one fixed tag; v, e, w and i are
 * package-private, while d and isDebug are public.
 */
package com.valdaza.droidx.overclock;

/**
 * Log.v(debug info)	Log.d(debugging)	Log.e(error)	Log.i(Information)	Log.w(warn)	Log.e(error)
 * */
public final class Log {

	/**
	 * Fixed at false; isDebug only reports it, and the logging methods ignore it.
	 */
	private static final boolean DEBUG = false;
	public static final String LOGTAG = "Android Overclock";
	
	static final void v(String logMe){
		android.util.Log.v(LOGTAG, logMe);
	}
	
	static final void e(String logMe, Exception ex){
		android.util.Log.e(LOGTAG, logMe, ex);
	}
	
	static final void w(String logMe){
		android.util.Log.w(LOGTAG, logMe);
	}
	
	static final void e(String logMe){
		android.util.Log.e(LOGTAG, logMe);
	}
	
	static final void i(String logMe){
		android.util.Log.i(LOGTAG, logMe);
	}
	
	public static final void d(String logMe){
		android.util.Log.d(LOGTAG, logMe);
	}
	
	public static boolean isDebug(){
		return DEBUG;
	}
}
