/*
 * The two states BleHelper reports to listeners: advertising started or stopped.
 */
package com.aldevo.appcontrol.bluetooth;

public enum CONNECTION_STATE {
	CONNECTED, DISCONNECTED
}
