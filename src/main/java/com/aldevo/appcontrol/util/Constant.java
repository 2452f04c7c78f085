package com.aldevo.appcontrol.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class Constant {

	/**
	 * The shortest send in ms, from the default settings; 1500 when none is stored.
	 */
	public static long getSendCodeDuration(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("send_code_duration", 1500);
	}
}
