package com.aldevo.appcontrol.util;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class PhoneUtil {

	// Command names in the order of their codes, 1 to 4.
	private static final List<String> CMD_NAMES = Arrays.asList("up_code", "down_code", "lock_code", "unlock_code");

	private static Context context;

	/**
	 * Called once by MainActivity with the application context.
	 */
	public static void init(Context appContext){
		context = appContext;
	}

	public static String getAppName(){
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static boolean isSamsungNote3(){
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("SM-N900");
	}

	public static byte getCmd(String name){
		return (byte) (CMD_NAMES.indexOf(name) + 1);
	}
}
