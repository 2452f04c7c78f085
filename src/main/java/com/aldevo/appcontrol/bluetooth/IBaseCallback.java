/*
 * What BleHelper tells its listeners: send results and advertising state.
 */
package com.aldevo.appcontrol.bluetooth;

public interface IBaseCallback {

	void onDataCallback(CallbackData cd);

	void onBleStateChanged(CONNECTION_STATE connState);
}
