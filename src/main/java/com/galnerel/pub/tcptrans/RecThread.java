/*
 * Receive half of a TCP link. It connects either actively to the server or passively through a
 * listening socket, depending on the transmitter's TCP port. It logs in and hands the writer and
 * socket to the send thread through sndThread.connected. Then it reads lines, lets recPreCheck
 * filter them, and queues the kept ones before firing CommReceive. On end of stream or an I/O
 * error it reconnects. When a reconnect fails, or stoprun sets exitSign, it closes the streams and
 * fires TransExit.
 */
package com.galnerel.pub.tcptrans;

import com.galnerel.pub.LogerPub;
import com.galnerel.pub.TcpCommand;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Socket接收线程
 *
 */
public class RecThread extends Thread {
	// 如果为true则退出信号
	private boolean exitSign = false;

	// 网络连接套件
	protected Socket so = null;
	protected BufferedReader in = null;
	protected BufferedWriter out = null;

	// 通讯程序引用
	protected TcpTransmit tcpTrans = null;
	// 接收到的命令队列对象
	private final LinkedBlockingQueue<String> commQueue;

	/**
	 * ReConnect sets this so that run skips its one-second pause for the IOException caused by
	 * closing the socket. run then clears it.
	 */
	private boolean isrecon = false;

	/**
	 * Socket接收线程构造函数
	 * 
	 * @param tcpTrans
	 *            命令链接
	 */
	public RecThread(TcpTransmit tcpTrans) {
		this.tcpTrans = tcpTrans;
		// With no size given, at most 1000 received lines wait here. When the queue is full, run
		// blocks in put until a consumer polls.
		commQueue = new LinkedBlockingQueue<String>(1000);
	}

	/**
	 * Socket接收线程构造函数
	 * 
	 * @param tcpTrans
	 *            命令链接
	 * @param topSize
	 *            接收队列大小
	 */
	public RecThread(TcpTransmit tcpTrans, int topSize) {
		this.tcpTrans = tcpTrans;
		commQueue = new LinkedBlockingQueue<String>(topSize);
	}

	/**
	 * 断开重连通讯
	 */
	protected void ReConnect() {
		// Closing the streams makes the readLine blocked in run throw. run's IOException path then
		// reconnects at once because isrecon is set.
		isrecon = true;
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (so != null) {
				so.close();
			}
			so = null;
		} catch (IOException e1) {
		}
	}

	// 异常中止
	protected void stoprun() {
		// Three steps stop the thread: the flag ends the loop, the interrupt breaks any sleep, and
		// closing the socket unblocks a pending readLine.
		exitSign = true;
		this.interrupt();
		try {
			if (so != null) {
				so.close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		String strCommand = "";

		// If the first connect fails, any half-opened streams are closed and the exit event fires
		// without entering the read loop.
		if (!connect()) {
			// 关闭不用的资源
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (so != null) {
					so.close();
				}
			} catch (Exception e2) {
			}
			tcpTrans.fireExit(new CommReceiveEvent(tcpTrans));
			return;
		}

		while (!exitSign) {
			try {
				msgOut("信息", "等待数据");
				// readLine waits at most the 180-second SO timeout set when connecting. A timeout
				// throws SocketTimeoutException, an IOException, so an idle link goes through the
				// reconnect path.
				strCommand = in.readLine();
				if (strCommand != null) {
					msgOut("信息", "接收到指令：" + strCommand);
					// 是否预处理
					if (tcpTrans.recPreCheck(strCommand)
							&& strCommand.trim().length() > 0) {
						// 收到命令
						commQueue.put(strCommand);
						// The event fires only after the line is queued, so a listener can poll it
						// at once. Blank lines and lines rejected by recPreCheck are neither
						// queued nor announced.
						tcpTrans.fireCommReceive(new CommReceiveEvent(tcpTrans));
					}
				} else {
					// A null line means the peer closed the stream. The thread waits one second
					// and tries one reconnect. If that fails, the loop ends.
					msgOut("与短信中心Socket连接中止，重试");
					// 1秒
					try {
						sleep(1000);
					} catch (InterruptedException e1) {
						break;
					}
					if (connect()) {
						continue;
					}
					// 重连失败则退出
					break;
				}
			} catch (IOException e) {
				// The pause applies only to unplanned failures. A reconnect started by ReConnect
				// goes on at once.
				if (!isrecon) {
					msgOut("Socket连接被中断：" + e);
					// 1秒
					try {
						sleep(1000);
					} catch (InterruptedException e1) {
						break;
					}
				}
				isrecon = false;
				// 重连失败则退出
				if (!connect()) {
					break;
				}
			} catch (Exception e) {
				// Other exceptions end up here, including an InterruptedException from a put
				// blocked on a full queue. After the pause the loop re-checks exitSign.
				msgOut("未捕获异常：" + e);
				// 1秒
				try {
					sleep(1000);
					continue;
				} catch (InterruptedException e1) {
					break;
				}
			}
		}

		// 关闭网络资源
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (so != null) {
				so.close();
			}
		} catch (Exception e) {
		}
		// 中断其他线程
		synchronized (this) {
			// Wakes any thread waiting on this thread's monitor before the exit event is fired.
			this.notifyAll();
		}

		// 激活退出事件
		tcpTrans.fireExit(new CommReceiveEvent(tcpTrans));
	}

	/**
	 * Does not block, and returns null when nothing has been received.
	 */
	public String poll() {
		return commQueue.poll();
	}

	/**
	 * Waits up to the timeout for a line, and returns null if none arrives.
	 */
	public String poll(long timeout, TimeUnit unit)
			throws InterruptedException {
		return commQueue.poll(timeout, unit);
	}

	/**
	 * 信息输出函数
	 * 
	 * @param strMsg
	 *            消息
	 */
	protected void msgOut(String strMsg) {
		msgOut("系统", strMsg);
	}

	/**
	 * 信息输出函数
	 * 
	 * @param strParam
	 *            标记
	 * @param strMsg
	 *            消息
	 */
	protected void msgOut(String strParam, String strMsg) {
		LogerPub.PrintMsg(strParam, strMsg);
	}

	/**
	 * Connection旧有登陆程序
	 * 
	 * @return 成功后返回true
	 * @throws IOException
	 */
	protected boolean login() throws IOException {
		// 网络发送输入
		String strResult = "";

		// Active login sends the login string ended by CRLF and treats the next line as the
		// server's verdict.
		out.write(tcpTrans.getLoginStr() + "\r\n");
		out.flush();

		strResult = in.readLine();

		// A null reply means the server closed the connection. After a 10-second pause false is
		// returned, and connectOut retries unless interrupted.
		if (strResult == null) {
			msgOut("连接服务器失败IP=" + tcpTrans.getSrvIP() + "，端口="
					+ tcpTrans.getSrvPort());

			// 10秒
			try {
				sleep(10000);
			} catch (InterruptedException e) {
				// 退出
				exitSign = true;
			}
			return false;
		}

		// Only an exact match with the pass string counts as success. The send thread gets the
		// writer and socket so it can start writing.
		if (strResult.compareTo(tcpTrans.getPassStr()) == 0) {
			msgOut("注册成功");
			tcpTrans.sndThread.connected(out, so);
			return true;
		} else {
			msgOut("注册失败");
			// 关闭资源
			out.close();
			in.close();
			so.close();
			// Rejection is final: exitSign stops both connectOut's retry loop and run's read loop.
			exitSign = true;
			return false;
		}

	}

	/**
	 * 根据本地端口选择被动或主动连接
	 */
	protected boolean connect() {
		boolean rc = false;
		// A port of 0 or below means connecting out to the server, and a positive port means
		// waiting for a peer. onConnected runs after either kind succeeds.
		if (tcpTrans.getTcpPort() <= 0) {
			rc = connectOut();
		} else {
			rc = connectIn();
		}
		if (rc) {
			tcpTrans.onConnected();
		}
		return rc;
	}

	/**
	 * 被动接收连接，并进行简单信息认证。用户名称和密码相符后发送Pass
	 * 
	 * @return 成功后返回true
	 */
	protected boolean connectIn() {
		ServerSocket srvSocket = null;

		try {
			// 关闭已经存在的连接
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			// 重置状态
			in = null;
			out = null;
			// 重新打开服务
			srvSocket = tcpTrans.getServerSocket();

			msgOut("信息," + this.getClass().getName() + ",connectIn", "等待连接请求...");
		} catch (IOException ex) {
			msgOut("告警," + this.getClass().getName() + ",login", "创建服务失败：" + ex);
			return false;
		}

		String ipAddr = "";
		// Keeps accepting peers until one logs in. It gives up with false when exitSign is set or
		// tryConnect returns false.
		while (!exitSign && tcpTrans.tryConnect()) {
			try {
				// The accept runs while holding the server socket's monitor, so threads sharing
				// that socket accept one at a time.
				synchronized (srvSocket) {
					// 无超时设置
					so = srvSocket.accept();
				}
				in = new BufferedReader(new InputStreamReader(
						so.getInputStream()));
				out = new BufferedWriter(new OutputStreamWriter(so
						.getOutputStream()));

				ipAddr = so.getInetAddress().getHostAddress();
				msgOut("信息," + this.getClass().getName() + ",connectIn",
						"接收到来自" + ipAddr + "的连接请求");
			} catch (IOException ex) {
				msgOut("告警," + this.getClass().getName() + ",login", "建立连接失败：" + ex);
				continue;
			}

			try {
				// 设置超时
				so.setSoTimeout(180000);
			} catch (SocketException e) {
				msgOut("告警," + this.getClass().getName() + ",login", "设置Tcp超时失败" + e);
			}

			TcpCommand loginComm = null;
			// The peer's login line must carry the same Name and Pwd items as this side's own
			// login string. Other items are not compared.
			TcpCommand oldLogin = new TcpCommand(tcpTrans.getLoginStr());
			try {
				// 帐号验证通知
				String loginStr = in.readLine();
				if (loginStr == null) {
					so.close();
					continue;
				}
				loginComm = new TcpCommand(loginStr);
				// 判断是否相同用户名称和密码
				if (loginComm.getItemValue("Name").equals(
						oldLogin.getItemValue("Name"))
						&& loginComm.getItemValue("Pwd").equals(
								oldLogin.getItemValue("Pwd"))) {
					out.write(tcpTrans.getPassStr() + "\r\n");
					out.flush();
					msgOut("注册成功");
					tcpTrans.sndThread.connected(out, so);
					// The login type reported by the peer's "type" item is stored on the
					// transmitter after the pass reply is sent.
					tcpTrans.loginType = loginComm.getByteItemValue("type");
					// 触发Login事件
					tcpTrans.fireTransLogined(new CommReceiveEvent(tcpTrans));
					return true;
				} else {
					msgOut("注册失败");
					// 调转到循环头
					out.close();
					in.close();
					so.close();
					continue;
				}
			} catch (InterruptedIOException e) {
				// Raised when no login line arrives within the 180-second timeout. The socket is
				// dropped and the loop waits for the next peer.
				msgOut("告警," + this.getClass().getName() + ",login",
						"等待用户登陆时Tcp超时，地址：" + ipAddr + "，原因：" + e);
				// 关闭接头以释放资源
				try {
					so.close();
				} catch (IOException e1) {
				}
				so = null;
			} catch (IOException e) {
				msgOut("告警," + this.getClass().getName() + ",login",
						"等待用户登陆时Tcp断开，地址：" + ipAddr + "，原因：" + e);
				// 关闭接头以释放资源
				try {
					so.close();
				} catch (IOException e1) {
				}
				so = null;
			}
		}
		return false;
	}

	/**
	 * 连接发送端口进行登录
	 * 
	 * @return 成功后返回true
	 */
	protected boolean connectOut() {
		// Each attempt first closes the previous socket, so a retry never leaves an earlier
		// connection open.
		while (!exitSign && tcpTrans.tryConnect()) {
			try {
				if (so != null)
					so.close();
				msgOut("正在连接服务器IP=" + tcpTrans.getSrvIP() + "，端口="
						+ tcpTrans.getSrvPort());
				so = new Socket(tcpTrans.getSrvIP(), tcpTrans.getSrvPort());
				try {
					// 设置超时
					so.setSoTimeout(180000);
				} catch (SocketException e) {
					msgOut("设置Tcp超时失败" + e);
				}
				in = new BufferedReader(new InputStreamReader(
						so.getInputStream()));
				out = new BufferedWriter(new OutputStreamWriter(so
						.getOutputStream()));
				// A false result without an exception loops again. If the server rejected the
				// login, exitSign is now set and the loop ends.
				if (login()) {
					// 触发Login事件
					tcpTrans.fireTransLogined(new CommReceiveEvent(tcpTrans));
					return true;
				}
			} catch (IOException e) {
				msgOut("连接服务器失败IP=" + tcpTrans.getSrvIP() + "，端口="
						+ tcpTrans.getSrvPort() + ",Error=" + e);
				// 10秒
				try {
					// A failed connect is retried after 10 seconds. An interrupt during the wait
					// ends connecting.
					sleep(10000);
				} catch (InterruptedException ex) {
					// 退出
					exitSign = true;
					return false;
				}
			}
		}
		return false;
	}
}
