/*
 * Wraps android.util.Log behind one switch.
 */
package com.elteza.muslim.others;

import android.util.Log;

public class LOG{

	/**
	 * As a static final false constant it lets the compiler drop every Log call below, so nothing
	 * is logged.
	 */
	final static boolean LOG = 
			false;
	
	public static void i(String tag, String string){
		if ( LOG )
			Log.i(tag,string);
	}

	public static void e(String tag, String string){
		if ( LOG )
			Log.e(tag,string);
	}

	public static void d(String tag, String string){
		if ( LOG )
			Log.d(tag,string);
	}

	public static void d(String tag, String string, Throwable tr){
		if ( LOG )
			Log.d(tag,string,tr);
	}

	public static void v(String tag, String string){
		if ( LOG )
			Log.v(tag,string);
	}

	public static void w(String tag, String string){
		if ( LOG )
			Log.w(tag,string);
	}
	
}
