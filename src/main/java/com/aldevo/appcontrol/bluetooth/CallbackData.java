package com.aldevo.appcontrol.bluetooth;

/**
 * The result of a send: type is 1000 plus the command, status 0 or the advertising error code.
 */
public class CallbackData {

	private final int type;
	private final int status;
	private final boolean success;

	public CallbackData(int type, int status, boolean success){
		this.type = type;
		this.status = status;
		this.success = success;
	}

	public int getType(){
		return type;
	}

	public int getStatus(){
		return status;
	}

	public boolean isSuccess(){
		return success;
	}
}
