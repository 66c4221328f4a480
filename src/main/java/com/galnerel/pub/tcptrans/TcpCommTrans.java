package com.galnerel.pub.tcptrans;

import com.galnerel.pub.DataCommand;

/**
 * 
 * 连续通讯函数Tcp保证一次的配套响应
 *
 */
public class TcpCommTrans extends TcpTransmit {
	// 指令ID
	private static long commandid = 0;
	// 指令id锁
	private static Object commlock = new Object();

	/**
	 * TCP带REC应答的通讯程序<br/>
	 * 注意：分被动和主动两种，构造函数不同
	 */
	public TcpCommTrans() {
		this.passStr = "Pass";
	}

	/**
	 * TCP带REC应答的通讯程序<br/>
	 * 注意：分被动和主动两种，构造函数不同
	 * 
	 * @param srvIP
	 *            服务器地址
	 * @param srvPort
	 *            服务器端口
	 * @param Name
	 *            登陆名称
	 * @param Pwd
	 *            登陆密码
	 * @param loginType
	 *            登陆类别，用户自己管理
	 * @param passStr
	 *            登陆成功应答字符串，与服务器配套
	 */
	public TcpCommTrans(String srvIP, int srvPort, String Name, String Pwd,
			int loginType, String passStr) {
		// params用name=value&name=value方式。
		super(srvIP, srvPort, "Login Name=" + Name + "&Pwd=" + Pwd
				+ "&Type=" + loginType, passStr);
	}

	/**
	 * TCP带REC应答的通讯程序<br/>
	 * 注意：分被动和主动两种，构造函数不同
	 * 
	 * @param srvIP
	 *            服务器地址
	 * @param srvPort
	 *            服务器端口
	 * @param Name
	 *            登陆名称
	 * @param Pwd
	 *            登陆密码
	 * @param loginType
	 *            登陆类别，用户自己管理
	 */
	public TcpCommTrans(String srvIP, int srvPort, String Name, String Pwd,
			int loginType) {
		super(srvIP, srvPort, "Login Name=" + Name + "&Pwd=" + Pwd
				+ "&Type=" + loginType, "Pass");
	}

	/**
	 * TCP带REC应答的通讯程序<br/>
	 * 注意：分被动和主动两种，构造函数不同
	 * 
	 * @param srvIP
	 *            服务器地址
	 * @param srvPort
	 *            服务器端口
	 * @param Name
	 *            登陆名称
	 * @param Pwd
	 *            登陆密码
	 * @param loginType
	 *            登陆类别，用户自己管理
	 * @param tcpPort
	 *            本地监听端口，用于被动连接
	 */
	public TcpCommTrans(String srvIP, int srvPort, String Name, String Pwd,
			int loginType, int tcpPort) {
		// params用name=value&name=value方式。
		super(srvIP, srvPort, "Login Name=" + Name + "&Pwd=" + Pwd
				+ "&Type=" + loginType, "Pass", tcpPort);
	}

	/**
	 * 发送指令
	 * 
	 * @param comm
	 *            指令对象
	 * @throws InterruptedException 线程中断异常
	 */
	public void SendCommand(DataCommand comm) throws InterruptedException {
		if (!comm.isCommandId("received")) {
			long idnum = 0;
			synchronized (commlock) {
				idnum = commandid++;
				if (commandid < 0) {
					commandid = 0;
				}
			}
			// 此程序的返回响应指令有ID号
			comm.AddNewItem("CommandId", String.valueOf(idnum));
        }
		super.SendCommand(comm.getCommand());
	}

	/**
	 * 得到最大每秒发送
	 * 
	 * @return 最大个数
	 */
	@Override
	public int getMaxNumPerSec() {
		return maxNumPerSec / 2;
	}

	/**
	 * 设置最大每个发送数
	 * 
	 * @param maxNumPerSec
	 *            最大个数
	 */
	@Override
	public void setMaxNumPerSec(int maxNumPerSec) {
		this.maxNumPerSec = maxNumPerSec * 2;
	}

	/**
	 * 返回对保存在接收队列里的检查,由应用程序开发者管理接收队列里的指令
	 * 
	 * @param strCommand
	 *            接收队列中的检查
	 * @return 是否保存到接收队列中
	 */
	@Override
	protected boolean recPreCheck(String strCommand) {
		// 检查是否需要返回指令的接受
		String commid = "";
		DataCommand comm = new DataCommand(strCommand);
		commid = comm.getItemValue("CommandId");
		// 如果不是返回指令则发送收到响应指令
		if (!comm.isCommandId("received") && commid.compareTo("") != 0) {
            try {
				this.SendCommand(new DataCommand("Received CommandId=" + commid));
			} catch (InterruptedException e) {
				// 如果中断则不保存命令
				return false;
			}
		}
		if (comm.isCommandId("received")) {
			return false;
		}
		// 心跳指令不保存入队列
		if (comm.isCommandId("activetest")) {
			return false;
		} else {			
			return true;
		}
	}
}
