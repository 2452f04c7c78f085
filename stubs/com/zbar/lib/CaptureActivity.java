package com.zbar.lib;

import android.app.Activity;

/**
 * Stand-in for the ZBar QR scanner's screen, which needs a camera. It scans nothing; under
 * Robolectric the scanner's answer, a "code" extra, is delivered to the screen that opened it.
 */
public class CaptureActivity extends Activity {
}
