/*
 * Starts the app: it keeps itself in a static field, gives PhoneUtil the application context and
 * opens ControlActivity. A granted answer to permission request 1 is broadcast as
 * ControlActivity.ACTION_SCAN_CODE.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.aldevo.appcontrol.util.PhoneUtil;

/**
 * The launcher's start: opens the control screen and takes the camera permission's answer for it.
 */
public class MainActivity extends Activity {

	private static MainActivity mainActivity;

	public static MainActivity getMainActivity(){
		return mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		PhoneUtil.init(getApplicationContext());
		startActivity(new Intent(this, ControlActivity.class));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 counts, and only when the first result is granted. An empty result
		// array sends nothing.
		if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			sendBroadcast(new Intent(ControlActivity.ACTION_SCAN_CODE));
		}
	}
}
