/*
 * Drives the app under Robolectric as a user would. start launches MainActivity and then the
 * ControlActivity it started. The helpers touch views, advance the main looper, send Bluetooth
 * state broadcasts, and read back drawables, texts, stored settings, the shadow advertiser and log
 * lines. Each test checks one behaviour of the control screen, and settings written before start
 * are seen by the screen it opens.
 */
package com.aldevo.appcontrol;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.rolldoorhy.R;
import com.zbar.lib.CaptureActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	private MainActivity main;
	private ActivityController<ControlActivity> controller;
	private ControlActivity control;

	/** Starts the app as the launcher does: MainActivity, then the screen it started. */
	private void start(boolean bluetoothOn) {
		// This is set before the activities are built, so the screen sees this state at its first
		// resume.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity starts ControlActivity rather than creating it, so the started intent is
		// taken from the shadow and built into a real activity here.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildActivity(ControlActivity.class, started).setup();
		control = controller.get();
	}

	private int image(int id) {
		// Compares resource ids, since Robolectric records which drawable resource each drawable
		// was created from.
		return shadowOf(((ImageView) control.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int background(int id) {
		return shadowOf(control.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) control.findViewById(id)).getText().toString();
	}

	private void touch(int id, int action) {
		// Sends a bare event at 0,0 with the given action. Idling afterwards runs what the touch
		// posted to the main looper.
		control.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		idle(0);
	}

	private void idle(long millis) {
		// Advances the main looper's clock, running delayed work that falls due within the given
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void bluetoothState(Integer state) {
		Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		// A null state leaves the extra out, to check that such a broadcast changes nothing.
		if (state != null) {
			intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
		}
		app.sendBroadcast(intent);
		idle(0);
	}

	private ShadowBluetoothLeAdvertiser advertiser() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
	}

	private IntentForResult nextForResult() {
		return shadowOf(control).getNextStartedActivityForResult();
	}

	private void scan() {
		control.findViewById(R.id.iv_scan).performClick();
	}

	/** The scanner that the screen opened answers with this code. */
	private void scanAnswers(String code) {
		// Fails unless the screen's latest request for a result opened CaptureActivity, then
		// delivers RESULT_OK with the code in the "code" extra.
		IntentForResult scanner = nextForResult();
		assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
		shadowOf(control).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("code", code));
	}

	private boolean logged(String part) {
		return ShadowLog.getLogsForTag("appcontrol").stream().anyMatch(item -> item.msg.contains(part));
	}

	@Test
	public void startShowsControlScreenWithAppName() {
		start(true);
		String name = app.getString(R.string.app_name);
		assertEquals(name, control.getTitle().toString());
		assertEquals(name, text(R.id.tv_title));
	}

	@Test
	public void bluetoothStateAtResume() {
		start(true);
		assertEquals(R.drawable.ble_on_car8, image(R.id.iv_bt));
		assertNull(nextForResult());
		// Starting again with Bluetooth off shows the off icon and asks to enable Bluetooth with
		// request code 256.
		start(false);
		assertEquals(R.drawable.ble_off_car8, image(R.id.iv_bt));
		IntentForResult prompt = nextForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
		assertEquals(256, prompt.requestCode);
	}

	private boolean closedAfterPrompt(int resultCode) {
		start(false);
		shadowOf(control).receiveResult(nextForResult().intent, resultCode, null);
		return control.isFinishing();
	}

	@Test
	public void enablePromptAnswered() {
		// Refusing the enable prompt finishes the screen; accepting it does not.
		assertTrue(closedAfterPrompt(Activity.RESULT_CANCELED));
		assertFalse(closedAfterPrompt(Activity.RESULT_OK));
		// SM-N9005 makes PhoneUtil.isSamsungNote3 true. Then result 0, the value of
		// RESULT_CANCELED, leaves the screen open.
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-N9005");
		assertFalse(closedAfterPrompt(0));
	}

	@Test
	public void bluetoothIconFollowsFinalStatesOnly() {
		start(false);
		bluetoothState(BluetoothAdapter.STATE_ON);
		assertEquals(R.drawable.ble_on_car8, image(R.id.iv_bt));
		// Intermediate states and a broadcast with no state leave the icon unchanged; only
		// STATE_ON and STATE_OFF change it.
		bluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
		bluetoothState(null);
		assertEquals(R.drawable.ble_on_car8, image(R.id.iv_bt));
		bluetoothState(BluetoothAdapter.STATE_OFF);
		assertEquals(R.drawable.ble_off_car8, image(R.id.iv_bt));
	}

	@Test
	public void doorsNamedHighlightedAndStored() {
		// Each door button shows door_name_N, with N counted from 0, or else its number. lightNum
		// 3 highlights the third button.
		settings.edit().putString("door_name_0", "Garage").putInt("lightNum", 3).commit();
		start(true);
		assertEquals("Garage", text(R.id.btn1));
		assertEquals("2", text(R.id.btn2));
		assertEquals(R.drawable.rb_bg_sel, background(R.id.btn3));
		// Pressing a door moves the highlight and stores its number.
		touch(R.id.btn2, ACTION_DOWN);
		assertEquals(R.drawable.rb_bg_sel, background(R.id.btn2));
		assertEquals(R.drawable.rb_bg_nor, background(R.id.btn3));
		assertEquals(2, settings.getInt("lightNum", 0));
	}

	@Test
	public void doorChoiceRules() {
		start(true);
		assertEquals(R.drawable.rb_bg_sel, background(R.id.btn1));
		touch(R.id.btnAll, ACTION_DOWN);
		assertEquals(R.drawable.rb_bg_sel, background(R.id.btnAll));
		// The all-doors button stores 5, which BleHelper treats as all doors.
		assertEquals(5, settings.getInt("lightNum", 0));
		// A stored lightNum of 9 matches no button, so after resume none is highlighted.
		settings.edit().putInt("lightNum", 9).commit();
		controller.pause().resume();
		for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btnAll}) {
			assertEquals(R.drawable.rb_bg_nor, background(id));
		}
	}

	@Test
	public void holdSendsCommandWithDoorCode() {
		// Door 2 has code 1234567890, so each send is the ten digits, then 2, then command 1 to 4
		// in the order up, down, lock, unlock.
		settings.edit().putInt("lightNum", 2).putString("phone_identity2", "1234567890").commit();
		start(true);
		int[] buttons = {R.id.iv_up, R.id.iv_down, R.id.iv_lock, R.id.iv_unlock};
		for (int i = 0; i < buttons.length; i++) {
			touch(buttons[i], ACTION_DOWN);
			byte[] sent = advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF);
			assertArrayEquals(("1234567890\2" + (char) (i + 1)).getBytes(), sent);
			assertEquals(1, advertiser().getAdvertisementRequestCount());
			// Idling 2000 ms, past the default 1500 ms duration, lets the release stop the send at
			// once.
			idle(2000);
			touch(buttons[i], ACTION_UP);
			assertEquals(0, advertiser().getAdvertisementRequestCount());
			// The press and the release each start AppService once, with the down action first.
			assertEquals("pause_down_auto_lock", shadowOf(app).getNextStartedService().getAction());
			assertEquals("pause_up_auto_lock", shadowOf(app).getNextStartedService().getAction());
		}
	}

	@Test
	public void shortPressSendsForTheWholeDuration() {
		start(true);
		touch(R.id.iv_up, ACTION_DOWN);
		idle(400);
		touch(R.id.iv_up, ACTION_UP);
		// Released after 400 ms, the send still runs at 1400 ms and stops at 1500 ms, the default
		// duration.
		idle(1000);
		assertEquals(1, advertiser().getAdvertisementRequestCount());
		idle(100);
		assertEquals(0, advertiser().getAdvertisementRequestCount());
		// A tap on up followed by a held down leaves exactly one advertisement running 1500 ms
		// later.
		touch(R.id.iv_up, ACTION_DOWN);
		touch(R.id.iv_up, ACTION_UP);
		touch(R.id.iv_down, ACTION_DOWN);
		idle(1500);
		assertEquals(1, advertiser().getAdvertisementRequestCount());
	}

	@Test
	public void bluetoothOffSendsNothing() {
		start(false);
		touch(R.id.iv_up, ACTION_DOWN);
		touch(R.id.iv_up, ACTION_UP);
		// With Bluetooth off, the signal icon stays at zero and no send result is logged.
		assertEquals(R.drawable.icon_net_signal_0, image(R.id.iv_signal));
		assertFalse(logged("callback type"));
	}

	@Test
	public void sendSwitchesSignalAndLight() {
		start(true);
		touch(R.id.iv_up, ACTION_DOWN);
		// While sending, the views show icon_net_signal_5 and indicator_light_r; release returns
		// them to icon_net_signal_0 and indicator_light_w.
		assertEquals(R.drawable.icon_net_signal_5, image(R.id.iv_signal));
		assertEquals(R.drawable.indicator_light_r, image(R.id.iv_point));
		idle(2000);
		touch(R.id.iv_up, ACTION_UP);
		assertEquals(R.drawable.icon_net_signal_0, image(R.id.iv_signal));
		assertEquals(R.drawable.indicator_light_w, image(R.id.iv_point));
	}

	@Test
	public void scanStoresCodeForSelectedDoor() {
		settings.edit().putInt("lightNum", 3).commit();
		start(true);
		// Without camera permission, the scan button asks MainActivity for it with request code 1
		// and opens no scanner.
		scan();
		assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextForResult().intent.getAction());
		assertNull(nextForResult());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		scan();
		// Once the permission is granted, the scanner's answer is stored without its comma under
		// phone_identity3, for the selected door.
		scanAnswers("12345,67890");
		assertEquals("1234567890", settings.getString("phone_identity3", null));
	}

	@Test
	public void scannedCodeRules() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		start(true);
		// Neither an empty code nor a nine-digit code is stored.
		for (String code : new String[] {"", "123456789"}) {
			scan();
			scanAnswers(code);
		}
		assertNull(settings.getString("phone_identity1", null));
		scan();
		// The full-width comma is dropped like the ASCII one, giving ten digits for door 1.
		scanAnswers("12345\uff0c67890");
		assertEquals("1234567890", settings.getString("phone_identity1", null));
	}

	@Test
	public void grantedCameraOpensScanner() {
		start(true);
		String[] camera = {Manifest.permission.CAMERA};
		// A denied answer opens nothing. A granted one reaches the screen through the
		// ACTION_SCAN_CODE broadcast and opens the scanner.
		main.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_DENIED});
		idle(0);
		assertNull(nextForResult());
		main.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_GRANTED});
		idle(0);
		scanAnswers("1234567890");
	}

	@Test
	public void sendResultsReachScreenWhileResumed() {
		start(true);
		touch(R.id.iv_lock, ACTION_DOWN);
		// Lock is command 3, so its result is logged with type 1003. After pause, results are no
		// longer logged.
		assertTrue(logged("callback type:1003"));
		ShadowLog.clear();
		controller.pause();
		touch(R.id.iv_unlock, ACTION_DOWN);
		assertFalse(logged("callback type"));
	}

	@Test
	public void resultsWithStatusThreeDropped() {
		start(true);
		// Takes the screen's own listener by reflection to feed it results directly. Status 3 is
		// dropped, while status 1 is logged.
		IBaseCallback callback = ReflectionHelpers.getField(control, "callback");
		callback.onDataCallback(new CallbackData(1003, 3, false));
		idle(0);
		assertFalse(logged("callback type"));
		callback.onDataCallback(new CallbackData(1003, 1, false));
		idle(0);
		assertTrue(logged("callback type:1003"));
	}
}
