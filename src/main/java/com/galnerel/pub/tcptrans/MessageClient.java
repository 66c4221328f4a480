/*
 * Client for a message queue server that works through one TcpTransmit connection. Each
 * constructor builds a "login" DataCommand, creates the transmitter with "Pass" as its pass string
 * and starts it, so the connection is live once construction returns. put and reInit queue text
 * lines for sending, and poll reads received lines and turns them into MsgData. Listener
 * registration and stop are passed straight to the transmitter.
 */
package com.galnerel.pub.tcptrans;

import com.galnerel.pub.DataCommand;

import java.util.concurrent.TimeUnit;

public class MessageClient {
	TcpTransmit trans;

	public class MsgData {
		private String from;
		private byte[] data;

		/**
		 * @param from
		 * @param data
		 */
		public MsgData(String from, byte[] data) {
			super();
			this.from = from;
			this.data = data;
		}

		public String getFrom() {
			return from;
		}

		public byte[] getData() {
			return data;
		}

		public String getStrData() {
			// Decodes with the platform default charset.
			return new String(data);
		}
	}

	/**
	 * @param loginName
	 * @param loginPassword
	 * @param maxCacheSize
	 */
	public MessageClient(String queueServerIP,int queueServerPort,String loginName, String loginPassword,
			int maxCacheSize) {
		DataCommand logincomm = new DataCommand();
		logincomm.setCommID("login");
		logincomm.AddNewItem("name", loginName.getBytes(), true);
		logincomm.AddNewItem("pwd", loginPassword.getBytes(), true);
		logincomm.AddNewItem("type", "0");
		trans = new TcpTransmit(queueServerIP, queueServerPort,
				logincomm.getCommand(), "Pass");
		trans.start(maxCacheSize);
	}

	/**
	 * @param loginName
	 * @param loginPassword
	 * @param maxCacheSize
	 */
	public MessageClient(String queueServerIP,int queueServerPort,String loginName, String loginPassword, String fromName,
			int maxCacheSize) {
		DataCommand logincomm = new DataCommand();
		logincomm.setCommID("login");
		logincomm.AddNewItem("name", loginName.getBytes(), true);
		logincomm.AddNewItem("pwd", loginPassword.getBytes(), true);
		logincomm.AddNewItem("type", "0");
		logincomm.AddNewItem("from", fromName.getBytes(), true);
		trans = new TcpTransmit(queueServerIP, queueServerPort,
				logincomm.getCommand(), "Pass");
		trans.start(maxCacheSize);
	}

	/**
	 * 重新设置缓存个数
	 * 
	 * @param sizeforload
	 * @param topsize
	 * @throws InterruptedException
	 */
	public void reInit(int sizeforload, int topsize) throws InterruptedException {
		// The whole "init,<sizeforload>,<topsize>" line is encoded. In put only the message body
		// is encoded.
		trans.SendCommand(DataCommand.enCodeForLine("init," + sizeforload + ","
				+ topsize));
	}

	/**
	 * 发送信息
	 * 
	 * @param dest
	 *            目标队列
	 * @param msg
	 *            消息
	 * @throws InterruptedException
	 */
	public void put(String dest, String msg) throws InterruptedException {
		StringBuilder send = new StringBuilder("put,");
		// dest is written raw before the encoded body, so the server sees "put,<dest>,<encoded
		// msg>".
		send.append(dest).append(",").append(DataCommand.enCodeForLine(msg));
		trans.SendCommand(send.toString());
	}

	/**
	 * 接收信息
	 * 
	 * @param timeout
	 *            超时时间
	 * @param unit
	 *            超时单位
	 * @return 消息
	 * @throws InterruptedException
	 */
	public MsgData poll(long timeout, TimeUnit unit) throws InterruptedException {
		// A null from the transmitter, such as when the timeout passes, comes back as null.
		return formatMsg(trans.poll(timeout, unit));
	}

	/**
	 * 接收信息
	 * 
	 * @return 消息
	 */
	public MsgData poll() {
		return formatMsg(trans.poll());
	}

	protected MsgData formatMsg(String msg) {
		// return format:return,<queuename>,<msg>
		if (msg == null)
			return null;
		// A limit of 3 keeps commas in the payload inside the third part. For example,
		// "return,q1,a,b" splits into "return", "q1" and "a,b". A line with fewer parts or another
		// first word yields null, and that message is dropped.
		String[] smsg = msg.split(",", 3);
		if (smsg.length == 3) {
			if (smsg[0].equals("return")) {
				return new MsgData(smsg[1], DataCommand.deCodeFromLine(smsg[2].getBytes()));
			}
		}
		return null;
	}

	/**
	 * 设置侦听
	 * 
	 * @param listener
	 */
	public synchronized void SetCommReceiveListener(CommReceiveListener listener) {
		trans.SetCommReceiveListener(listener);
	}

	/**
	 * 析构
	 */
	public synchronized void stop() {
		trans.stop();
	}
}
