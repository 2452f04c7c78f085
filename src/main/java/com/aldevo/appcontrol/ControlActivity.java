/*
 * Drives a door remote over Bluetooth LE. Pressing a door button selects a door and stores it as
 * lightNum in shared preferences. Pressing an up, down, lock or unlock icon starts sending that
 * command to the selected door through bleHelper. Releasing the icon stops the send, but only
 * after a minimum duration. A QR scan stores a 10-character code for the selected door. The
 * listener and receiver are registered in onResume and removed in onPause. While registered, they
 * update the Bluetooth, signal and lock views and can open the scanner.
 */
package com.aldevo.appcontrol;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zbar.lib.CaptureActivity;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.rolldoorhy.R;

import java.util.ArrayList;

public class ControlActivity extends Activity {

	private static final String TAG = ControlActivity.class.getSimpleName();
	
	private BleHelper bleHelper;
	private SharedPreferences mSetting;
	
	private ImageView ivSignal;
	
	private Button btn1;
	private Button btn2;
	private Button btn3;
	private Button btn4;
	private Button btnAll;
	
	private ImageView ivUp;
	private ImageView ivDown;
	private ImageView ivLock;
	private ImageView ivUnlock;
	
	//二维码扫描请求码
    private static final int REQUEST_CODE_SCAN = 2019;
	
	/**
	 * Swaps the Bluetooth icon between its on and off images. Called on every resume and whenever
	 * the adapter reports fully on or off.
	 */
	private void initBtState(boolean isOpen){
    	if(isOpen){
    		ivBtState.setImageResource(R.drawable.ble_on_car8);
    	}else{
    		ivBtState.setImageResource(R.drawable.ble_off_car8);
    	}
    }
	
	/**
	 * Sets the signal image and the indicator image together, so the two always change as a pair.
	 */
	private void initSignalView(int signalResId, int pointResId){
		ivSignal.setImageResource(signalResId);
		ivPoint.setImageResource(pointResId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// When Bluetooth is off, the system enable dialog opens with request code 256.
		// onActivityResult then decides whether the activity stays open.
		if(!bleHelper.isBluetoothOpen()){
			initBtState(false);
			
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 256);
		}else{
			initBtState(true);
		}
		
		tvTitle.setText(PhoneUtil.getAppName());
		
		// Reloads the selected door on every resume, defaulting to 1. Door presses in the touch
		// listener write this key back, so the selection survives restarts.
		lightNum = mSetting.getInt("lightNum", 1);
		initLightNumViewState();
		
		// Both the BLE listener and the broadcast receiver are removed in onPause. Keep this
		// pairing intact when moving either call to another lifecycle method.
		boolean regRes = bleHelper.registListener(callback);
		LogUtil.log(TAG + " onResume regist ble listener:" + regRes + ",cb:" + callback);
		
		// The three custom action strings must match exactly what senders broadcast. Any other
		// action is ignored by the receiver.
		IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("action_start_send");
        filter.addAction("action_stop_send");
        filter.addAction(ACTION_SCAN_CODE);
        registerReceiver(receiver, filter);
	}
	
	private int lightNum;
	
	/**
	 * Maps lightNum 1–4 to btn1–btn4 and 5 to btnAll; any other value leaves no button
	 * highlighted. Door labels come from keys "door_name_0" to "door_name_3", defaulting to the
	 * position plus one. For example, index 2 with no saved name shows "3". btnAll keeps its own
	 * text.
	 */
	private void initLightNumViewState(){
		Button selBtn = null;
		if(lightNum == 1){
			selBtn = btn1;
		}else if(lightNum == 2){
			selBtn = btn2;
		}else if(lightNum == 3){
			selBtn = btn3;
		}else if(lightNum == 4){
			selBtn = btn4;
		}else if(lightNum == 5){
			selBtn = btnAll;
		}
		
		//门名称
		Button[] items = new Button[]{btn1,btn2,btn3,btn4};
		for(int i=0; i<items.length; i++){
			String doorName = mSetting.getString("door_name_" + i, String.valueOf(i+1));
			items[i].setText(doorName);
		}
		
		// Every button is reset to the normal background before one is highlighted, so exactly one
		// selection (or none) is shown.
		btn1.setBackgroundResource(R.drawable.rb_bg_nor);
		btn2.setBackgroundResource(R.drawable.rb_bg_nor);
		btn3.setBackgroundResource(R.drawable.rb_bg_nor);
		btn4.setBackgroundResource(R.drawable.rb_bg_nor);
		btnAll.setBackgroundResource(R.drawable.rb_bg_nor);
		if(selBtn != null){
			selBtn.setBackgroundResource(R.drawable.rb_bg_sel);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 256){
            // A cancel on a Samsung Note 3 and an OK result both leave the activity open. Any
            // other result closes it.
            if(PhoneUtil.isSamsungNote3() && resultCode == Activity.RESULT_CANCELED){
                //三星note3开关蓝牙
            }else if(resultCode == Activity.RESULT_OK){
            }else{
            	finish();
            }
        }else if (requestCode == REQUEST_CODE_SCAN) {

            if (resultCode == RESULT_OK) {
                String content = data.getStringExtra("code");
                LogUtil.log(TAG + " onActivityResult content:" + content);
                
                if(TextUtils.isEmpty(content)){
                	return;
                }
                
                // Both ASCII and full-width commas are stripped before the length check. For
                // example, "12,345,67890" becomes "1234567890" (10 characters) and is kept. Any
                // other length is silently dropped.
                content = content.replace(",", "");
                content = content.replace("，", "");
                if(content.length() != 10){
                	return;
                }
                
                // The key combines "phone_identity" with the selected door read fresh from
                // preferences. For example, door 3 gives "phone_identity3". The local lightNum
                // hides the field of the same name.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                int lightNum = sp.getInt("lightNum", 1);
                sp.edit().putString("phone_identity" + lightNum, content).commit();
            }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control);
		
		// mSetting and bleHelper must be assigned here because onResume, which runs after
		// onCreate, uses both.
		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		bleHelper = BleHelper.getInstance(this);
		
		tvTitle = findViewById(R.id.tv_title);
		
		//信号强度
		ivSignal = findViewById(R.id.iv_signal);
		
		//扫码
		ivScan = findViewById(R.id.iv_scan);
		
		//---------------------------------------
		//蓝牙状态
		ivBtState = findViewById(R.id.iv_bt);
		
		//门编号
		btn1 = findViewById(R.id.btn1);
		btn2 = findViewById(R.id.btn2);
		btn3 = findViewById(R.id.btn3);
		btn4 = findViewById(R.id.btn4);
		btnAll = findViewById(R.id.btnAll);
		
		ivPoint = findViewById(R.id.iv_point);
		
		ivUp = findViewById(R.id.iv_up);
		ivDown = findViewById(R.id.iv_down);
		ivLock = findViewById(R.id.iv_lock);
		ivUnlock = findViewById(R.id.iv_unlock);
		
        // The click listener only acts on ivScan. Door selection and commands are handled in the
        // touch listener.
        ivScan.setOnClickListener(onClickListener);
        btn1.setOnClickListener(onClickListener);
        btn2.setOnClickListener(onClickListener);
        btn3.setOnClickListener(onClickListener);
        btn4.setOnClickListener(onClickListener);
        btnAll.setOnClickListener(onClickListener);
        ivUp.setOnClickListener(onClickListener);
        ivDown.setOnClickListener(onClickListener);
        ivLock.setOnClickListener(onClickListener);
        ivUnlock.setOnClickListener(onClickListener);
        
        // The same views get both listeners. The touch listener returns false so their clicks
        // still fire.
        btn1.setOnTouchListener(touchListener);
        btn2.setOnTouchListener(touchListener);
        btn3.setOnTouchListener(touchListener);
        btn4.setOnTouchListener(touchListener);
        btnAll.setOnTouchListener(touchListener);
        ivUp.setOnTouchListener(touchListener);
        ivDown.setOnTouchListener(touchListener);
        ivLock.setOnTouchListener(touchListener);
        ivUnlock.setOnTouchListener(touchListener);
        
		LogUtil.log(TAG + " onCreate----------");
	}
	
	private TextView tvTitle;
	
	private ImageView ivScan;
	
	private ImageView ivPoint;
	
	/**
	 * 蓝牙状态
	 */
	private ImageView ivBtState;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                // A missing extra yields 0, which matches neither case. Turning-on and turning-off
                // states are ignored, so the icon changes only on a final on or off state.
                switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)){
                    case BluetoothAdapter.STATE_OFF:
                        initBtState(false);
                        LogUtil.log(TAG + " onReceive bluetooth off-------------");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        initBtState(true);
                        LogUtil.log(TAG + " onReceive bluetooth on---------------");
                        break;
                }
            }else if("action_start_send".equals(action)){
            	// A start-send broadcast shows a full signal with the red indicator. A stop-send
            	// broadcast shows zero signal with the white indicator.
            	initSignalView(R.drawable.icon_net_signal_5, R.drawable.indicator_light_r);
            }else if("action_stop_send".equals(action)){
            	initSignalView(R.drawable.icon_net_signal_0, R.drawable.indicator_light_w);
            }else if(ACTION_SCAN_CODE.equals(action)){
            	goScan();
            }
		}
	};
	
	private IBaseCallback callback = new IBaseCallback() {
		
		@Override
		public void onDataCallback(final CallbackData cd) {
			// Returns early once the activity is no longer alive, so no UI work is queued for a
			// finished screen.
			if (!ActivityUtil.isActivityAlive(ControlActivity.this)) {
                return;
            }
			
			// View changes are posted with runOnUiThread, so the callback may be delivered on any
			// thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Status 3 is dropped before logging. Otherwise 1003 and 1007 successes set
					// locked (1007 also animates), a 1004 success hides engine status and sets
					// unlocked, and 1006 hides engine status whatever its outcome.
					if (cd.getStatus() == 3) {
						return;
					}
					
					LogUtil.log(TAG + " callback type:" + cd.getType()
                            + ",fromShake:" + bleHelper.isFromShake()
                            + ",cb:" + callback);

					if (cd.getType() == 1003) {
						if(cd.isSuccess()){
							initLockStatus(true);
						}
					}else if (cd.getType() == 1004) {
						if(cd.isSuccess()){
							hideEngineStatus();
							initLockStatus(false);
						}
					} else if (cd.getType() == 1006) {
						hideEngineStatus();
					} else if (cd.getType() == 1007) {
						if(cd.isSuccess()){
							initLockStatus(true);
							startAnim();
						}
					}
				}
			});
		}
		
		@Override
        public void onBleStateChanged(CONNECTION_STATE connState) {
            LogUtil.log(TAG + " onBleStateChanged state:" + connState + ",isActive:" + ActivityUtil.isActivityAlive(ControlActivity.this));
            if (!ActivityUtil.isActivityAlive(ControlActivity.this)) {
                return;
            }
            
            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

				}
			});
        }
	};
	
	private void hideEngineStatus(){
	}
	
	private void initLockStatus(boolean isLock){
	}
	
	private void startAnim(){
	}
	
	
	/**
	 * Set on each press and read on release to measure how long the press lasted.
	 */
	private long startTouchTime = 0;
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				// The service is told "pause_down_auto_lock" on every press and
				// "pause_up_auto_lock" on every release or cancel.
				Intent intentDis = new Intent(ControlActivity.this, AppService.class);
                intentDis.setAction("pause_down_auto_lock");
                startService(intentDis);
				
                //记录按下时间
				startTouchTime = System.currentTimeMillis();
				
				// A delayed stop still pending from the previous release is cancelled and any
				// current send is stopped first. This keeps the old timer from cutting the new
				// command short.
				handler.removeCallbacks(stopSendTask);
				bleHelper.stopSend();
				
				// Door buttons only change and persist the selection; they send nothing.
				if(v == btn1 || v == btn2 ||
						v == btn3 || v == btn4 || v == btnAll){
					if(v == btn1){
						lightNum = 1;
					}else if(v == btn2){
						lightNum = 2;
					}else if(v == btn3){
						lightNum = 3;
					}else if(v == btn4){
						lightNum = 4;
					}else{
						lightNum = 5;
					}
					
					initLightNumViewState();
					mSetting.edit().putInt("lightNum", lightNum).commit();
				}else if(v == ivUp){
					//升门
			        // Commands go to the door selected at the moment of pressing; 5 means all
			        // doors.
			        bleHelper.startSend(lightNum, PhoneUtil.getCmd("up_code"), true);
					
				}else if(v == ivDown){
					//降门
			        bleHelper.startSend(lightNum, PhoneUtil.getCmd("down_code"), true);
				}else if(v == ivLock){
					//上锁
			        bleHelper.startSend(lightNum, PhoneUtil.getCmd("lock_code"), true);
				}else if(v == ivUnlock){
					//解锁
			        bleHelper.startSend(lightNum, PhoneUtil.getCmd("unlock_code"), true);
				}
				
                break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:{
				LogUtil.log(TAG + " onTouch up------");
				
				Intent intentDis = new Intent(ControlActivity.this, AppService.class);
                intentDis.setAction("pause_up_auto_lock");
                startService(intentDis);
                
				// Sending lasts at least the configured duration. For example, with a 1000 ms
				// duration and release after 300 ms, the stop is posted 700 ms later. A press held
				// for 1500 ms stops at once.
				long delay = Constant.getSendCodeDuration(ControlActivity.this);
				long execTime = System.currentTimeMillis() - startTouchTime;
				
				if(execTime < delay){
					handler.postDelayed(stopSendTask, delay - execTime);
				}else{
					bleHelper.stopSend();
				}

				break;
			}

			default:
				break;
			}
			// Returning false leaves the event unconsumed, so normal click handling still runs.
			return false;
		}
	};
	
	private ArrayList<Integer> cacheSound = new ArrayList<Integer>();
	
	/**
	 * The scanner result comes back in onActivityResult under REQUEST_CODE_SCAN, read from the
	 * "code" extra.
	 */
	private void goScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(view == ivScan){
		       	// On API 23 and later, a missing camera permission only triggers the request; the
		       	// scan does not start, so the user must tap again after granting it.
		       	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		       		if(ContextCompat.checkSelfPermission(ControlActivity.this, Manifest.permission.CAMERA)
		       				 != PackageManager.PERMISSION_GRANTED){
		       			LogUtil.log(TAG + " request camera permission----------");
		       			 ActivityCompat.requestPermissions(MainActivity.getMainActivity(),
		       	                    new String[]{Manifest.permission.CAMERA},
		       	                    1);
		       		}else{
		       			LogUtil.log(TAG + " start scan----------");
		       			
		       			goScan();

		       		}
		       	} else {
		       		LogUtil.log(TAG + " start scan----------");
		       		
		       		goScan();
		       	}
			}
		}
	};
	
	/**
	 * Used only to post and remove stopSendTask. handleMessage adds nothing to the base behaviour.
	 */
	private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    
    private Runnable playWeiXiangSoundTask = new Runnable() {
		
		@Override
		public void run() {
			
		}
	};
    
    /**
     * Posted by the touch listener when a press is shorter than the minimum send duration. It is
     * removed again on the next press.
     */
    private Runnable stopSendTask = new Runnable() {
		
		@Override
		public void run() {
			bleHelper.stopSend();
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Undoes both registrations made in onResume.
		boolean res = bleHelper.unRegistListener(callback);
		unregisterReceiver(receiver);
		LogUtil.log(TAG + " onPause-----------unregist ble listener:" + res + ",cb:" + callback);	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG + " onDestroy-----------");
	}

	private void updateTime(final int cost){
	}
	
	/**
	 * Splits seconds into minutes and seconds, each padded to two digits. For example, 125 gives
	 * "02:05". Minutes are not wrapped at 60, so 3725 gives "62:05".
	 */
	private String formatTime(int second) {
		int mm = second / 60;
		int ss = second % 60;
		return String.format("%1$02d:%2$02d", mm,ss);
	}
	
	/**
	 * A broadcast with this action makes the receiver open the scanner, but only while the
	 * receiver is registered between onResume and onPause.
	 */
	public static final String ACTION_SCAN_CODE = "action_scan_code";
	
}
