/*
 * Writes debug messages to logcat under the single tag "appcontrol".
 */
package com.aldevo.appcontrol.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "appcontrol";

	public static void log(String msg){
		Log.d(TAG, msg);
	}
}
