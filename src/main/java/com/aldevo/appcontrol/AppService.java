package com.aldevo.appcontrol;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.aldevo.appcontrol.util.LogUtil;

/**
 * Takes "pause_down_auto_lock" and "pause_up_auto_lock" from every press and release of the
 * control screen. No auto lock exists in the app, so the actions are only logged.
 */
public class AppService extends Service {

	private static final String TAG = AppService.class.getSimpleName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log(TAG + " onStartCommand action:" + (intent == null ? null : intent.getAction()));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
