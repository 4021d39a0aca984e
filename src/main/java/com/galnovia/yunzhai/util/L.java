package com.galnovia.yunzhai.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class L {
	/**
	 * All output is dropped until setDebug(true) is called.
	 */
	private static boolean sDebug = false;
	
	public static void d(Object tag, String message) {
		if (sDebug) {
			Log.d( getTagName(tag), message );
		}
	}

	public static void w(Object tag, String message) {
		if (sDebug) {
			Log.w(getTagName(tag), message);
		}
		
	}

	public static void w(Object tag, String message, Exception e) {
		if (sDebug) {
			Log.w(getTagName(tag), message, e);
		}
		}

	public static void e(Object tag, String message, Throwable throwable) {
		
		if (throwable != null) {
			StringWriter sw = new StringWriter();
			throwable.printStackTrace( new PrintWriter(sw) );
		}
		if (sDebug) {
			Log.e(getTagName(tag), message, throwable);
		}
	}
	
	private static String getTagName(Object tag) {
		// The tag is the simple class name of the object passed, or of the class when a class
		// literal is passed, so NetworkUtils.class gives "NetworkUtils".
		return tag instanceof Class ? ((Class<?>) tag).getSimpleName() : tag.getClass().getSimpleName();
	}
	
	public static void setDebug( boolean debug ) {
	    sDebug = debug;
	}
}
