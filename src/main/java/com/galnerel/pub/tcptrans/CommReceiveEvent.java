/*
 * Event for CommReceiveListener callbacks carrying only its source; the receive thread passes the
 * transmitter.
 */
package com.galnerel.pub.tcptrans;

import java.util.EventObject;

/**
 * 
 * 命令接收事件
 *
 */
public class CommReceiveEvent extends EventObject {

	private static final long serialVersionUID = -8248616697332670454L;

	public CommReceiveEvent(Object source) {
		super(source);
	}

}
