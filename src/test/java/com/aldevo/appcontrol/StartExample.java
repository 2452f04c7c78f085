/*
 * Prints what a user first sees. It builds MainActivity, then the ControlActivity from the intent
 * that MainActivity started, then prints the title, the Bluetooth state and each door button's
 * label, with the selected one marked.
 */
package com.aldevo.appcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevo.rolldoorhy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the launcher's MainActivity, then the control screen it started, printed.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ControlActivity control = Robolectric.buildActivity(ControlActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ImageView bt = control.findViewById(R.id.iv_bt);
		System.out.println("Title: " + ((TextView) control.findViewById(R.id.tv_title)).getText());
		// The Bluetooth state is read from which drawable resource the icon was made from.
		System.out.println("Bluetooth: " + (shadowOf(bt.getDrawable()).getCreatedFromResId() == R.drawable.ble_on_car8 ? "on" : "off"));
		int[] doors = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btnAll};
		for(int id : doors){
			Button door = control.findViewById(id);
			// Selection is read from the background's resource id, with rb_bg_sel marking the
			// chosen door.
			boolean selected = shadowOf(door.getBackground()).getCreatedFromResId() == R.drawable.rb_bg_sel;
			System.out.println("Door " + door.getText() + (selected ? " (selected)" : ""));
		}
	}
}
