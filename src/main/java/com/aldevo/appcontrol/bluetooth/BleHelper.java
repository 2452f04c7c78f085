/*
 * Turns a held command into a BLE advertisement. startSend reads the door's stored code, builds
 * the manufacturer payload and starts advertising, and stopSend stops it. Registered listeners
 * hear the outcome through IBaseCallback, and the start and stop are also broadcast as
 * "action_start_send" and "action_stop_send". The advertise callback field is shared by the two
 * calls, so stopSend stops the advertising that the latest startSend began.
 */
package com.aldevo.appcontrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.aldevo.appcontrol.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends a door command by BLE advertising while a button is held. The manufacturer data, under
 * company id 0xFFFF, is the code scanned for the door in ASCII, then the door number, then the
 * command.
 */
public class BleHelper {

	private static final String TAG = BleHelper.class.getSimpleName();

	private static final int COMPANY_ID = 0xFFFF;

	private static BleHelper instance;

	private final Context context;

	private final List<IBaseCallback> listeners = new CopyOnWriteArrayList<IBaseCallback>();

	private AdvertiseCallback advertiseCallback;

	private boolean fromShake;

	private BleHelper(Context context){
		this.context = context;
	}

	/**
	 * One helper per application.
	 */
	public static synchronized BleHelper getInstance(Context context){
		Context appContext = context.getApplicationContext();
		// The helper is rebuilt when it is handed a different application context, so it never
		// keeps an old one.
		if(instance == null || instance.context != appContext){
			instance = new BleHelper(appContext);
		}
		return instance;
	}

	public boolean isBluetoothOpen(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public boolean registListener(IBaseCallback callback){
		// A callback already in the list is refused and false is returned, so each listener hears
		// each event once.
		return !listeners.contains(callback) && listeners.add(callback);
	}

	public boolean unRegistListener(IBaseCallback callback){
		return listeners.remove(callback);
	}

	public boolean isFromShake(){
		return fromShake;
	}

	private BluetoothLeAdvertiser getAdvertiser(){
		return isBluetoothOpen() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser() : null;
	}

	/**
	 * Advertises cmd for door lightNum (5 is all doors) until stopSend.
	 */
	public void startSend(final int lightNum, final byte cmd, boolean isManual){
		// This is recorded before the Bluetooth check, so isFromShake reflects the latest call
		// even when nothing is sent.
		fromShake = !isManual;
		BluetoothLeAdvertiser advertiser = getAdvertiser();
		if(advertiser == null){
			LogUtil.log(TAG + " startSend no advertiser, bluetooth off");
			return;
		}
		String code = PreferenceManager.getDefaultSharedPreferences(context).getString("phone_identity" + lightNum, "");
		// Example: code "1234567890", lightNum 2 and cmd 1 give twelve bytes: the ten ASCII
		// digits, then 2, then 1. With no stored code the payload is just the two bytes.
		byte[] payload = Arrays.copyOf(code.getBytes(StandardCharsets.US_ASCII), code.length() + 2);
		payload[code.length()] = (byte) lightNum;
		payload[code.length() + 1] = cmd;
		AdvertiseSettings settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).build();
		AdvertiseData data = new AdvertiseData.Builder().addManufacturerData(COMPANY_ID, payload).build();
		advertiseCallback = new AdvertiseCallback() {

			@Override
			public void onStartSuccess(AdvertiseSettings settingsInEffect) {
				context.sendBroadcast(new Intent("action_start_send"));
				for(IBaseCallback cb : listeners){
					cb.onBleStateChanged(CONNECTION_STATE.CONNECTED);
					// The result type is 1000 plus cmd, so lock's code 3 reports 1003.
					cb.onDataCallback(new CallbackData(1000 + cmd, 0, true));
				}
			}

			@Override
			public void onStartFailure(int errorCode) {
				LogUtil.log(TAG + " startSend failed:" + errorCode);
				for(IBaseCallback cb : listeners){
					cb.onDataCallback(new CallbackData(1000 + cmd, errorCode, false));
				}
			}
		};
		advertiser.startAdvertising(settings, data, advertiseCallback);
	}

	public void stopSend(){
		BluetoothLeAdvertiser advertiser = getAdvertiser();
		// With Bluetooth off or no send started, nothing is stopped, but listeners still hear
		// DISCONNECTED and the stop broadcast still goes out.
		if(advertiser != null && advertiseCallback != null){
			advertiser.stopAdvertising(advertiseCallback);
		}
		advertiseCallback = null;
		context.sendBroadcast(new Intent("action_stop_send"));
		for(IBaseCallback cb : listeners){
			cb.onBleStateChanged(CONNECTION_STATE.DISCONNECTED);
		}
	}
}
