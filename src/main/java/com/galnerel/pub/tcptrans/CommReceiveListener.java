package com.galnerel.pub.tcptrans;

import java.util.EventListener;

/**
 * 
 * 命令接收监听
 *
 */
public interface CommReceiveListener extends EventListener {
	/**
	 * 命令接收事件
	 * 
	 * @param evt
	 *            命令接收事件的增加信息
	 */
	void CommReceive(CommReceiveEvent evt);

	/**
	 * TCP传输异常退出事件
	 * 
	 * @param evt
	 *            事件信息
	 */
	void TransExit(CommReceiveEvent evt);

	/**
	 * TCP传输登陆事件
	 * 
	 * @param evt
	 */
	void TransLogined(CommReceiveEvent evt);
}
