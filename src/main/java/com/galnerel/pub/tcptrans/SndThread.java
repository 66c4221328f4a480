/*
 * Send half of a TCP link. The thread waits on outLock until connected supplies a writer. It then
 * takes lines from a bounded queue, applies an optional per-second limit, checks each with
 * sndPreCheck and writes it with a trailing newline. When a write fails it drops the writer, sets
 * ready and waits for the next connected call. The pending line stays in waitSendMsg, so it is
 * sent again after reconnecting.
 */
package com.galnerel.pub.tcptrans;

import com.galnerel.pub.LogerPub;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Socket发送线程
 *
 */
public class SndThread extends Thread {
	// 如果为true则退出信号
	private boolean exitSign = false;

	// 下层连接
	protected BufferedWriter out = null;
	// 通讯程序引用
	protected TcpTransmit tcpTrans = null;
	/**
	 * Guards out and so, and is the monitor that run waits on until connected installs a writer.
	 */
	private final Object outLock = new Object();
	// 发送信息队列
	private final LinkedBlockingQueue<String> commQueue;

	/**
	 * Is true only while run is waiting for a new connection after a failed write.
	 */
	private boolean ready = false;
	// 保存网络连接
	protected Socket so = null;

	/**
	 * Holds the line taken from the queue until it is written or rejected, so a failed write does
	 * not lose it.
	 */
	String waitSendMsg = null;

	/**
	 * 发送线程构造函数
	 * 
	 * @param tcpTrans
	 *            命令通道
	 */
	public SndThread(TcpTransmit tcpTrans) {
		this.tcpTrans = tcpTrans;
		// Holds at most 100 lines. SendCommand blocks when the queue is full.
		commQueue = new LinkedBlockingQueue<String>(100);
	}

	// 异常中止
	protected void stoprun() {
		exitSign = true;
		this.interrupt();
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * 信息输出函数
	 * 
	 * @param strMsg
	 */
	protected void msgOut(String strMsg) {
		msgOut("系统", strMsg);
	}

	/**
	 * 信息输出函数
	 * 
	 * @param strParam
	 * @param strMsg
	 */
	protected void msgOut(String strParam, String strMsg) {
		LogerPub.PrintMsg(strParam, strMsg);
	}

	@Override
	public void run() {
		int count = 0;

		Date oldTime = new Date();
		msgOut("服务启动...");
		synchronized (outLock) {
			// 等待网络连接
			try {
				// The first wait happens only if no writer has been installed yet. If connected
				// ran earlier, the wait is skipped.
				if (!exitSign && out == null) {
					outLock.wait();
				}
			} catch (InterruptedException e1) {
				return;
			}
		}
		while (!exitSign) {
			try {
				if (waitSendMsg == null) {
					// The one-minute timeout lets the loop re-check exitSign at least once a
					// minute even when nothing is sent.
					waitSendMsg = commQueue.poll(1, TimeUnit.MINUTES);
				}
				// The check is repeated under the lock so a writer installed between the two tests
				// is not missed.
				if (out == null) {
					synchronized (outLock) {
						if (out == null) {
							outLock.wait();
						}
					}
				}
				if (waitSendMsg == null) {
					// 超时了
					continue;
				}

				// Rate limit example with maxNumPerSec 2: the third line makes count 3. If 400 ms
				// have passed since oldTime, the thread sleeps 600 ms, then the window restarts
				// with count 1.
				if (tcpTrans.maxNumPerSec > 0) {
					// 流量控制
					count++;
					if (count > tcpTrans.maxNumPerSec) {
						// 计算1秒的时间
						Date curTime = new Date();
						if (curTime.getTime() - oldTime.getTime() < 1000) {
							// 等待
							sleep(1000 - (curTime.getTime() - oldTime.getTime()));
						}
						oldTime = curTime;
						count = 1;
					}
				}

				msgOut("信息", "发送：" + waitSendMsg);
				try {
					// 检查是否需要增加信息到队列
					if (tcpTrans.sndPreCheck(waitSendMsg)) {
						// 发送数据
						if (waitSendMsg.endsWith("\n")) {
							out.write(waitSendMsg);
						} else {
							out.write(waitSendMsg + "\n");
						}
						out.flush();
					}
					// Cleared after a successful write and also when sndPreCheck rejects the line,
					// so rejected lines are dropped.
					waitSendMsg = null;
					continue;
				} catch (SocketException e) {
					msgOut("发送时网路中断，原因" + e);
					synchronized (outLock) {
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e1) {
						}
						// 需要重新进入连接等待
						out = null;
						// SocketException is caught before IOException. Only the writer is closed
						// here, and a single wait follows.
						ready = true;
						if (!exitSign) {
							outLock.wait();
						}
						ready = false;
						continue;
					}
				} catch (IOException e) {
					msgOut("发送时网路中断，原因" + e);
					synchronized (outLock) {
						try {
							if (out != null) {
								out.close();
							}
							if (so != null) {
								so.close();
							}
						} catch (IOException e1) {
						}
						// 需要重新进入连接等待
						out = null;
						so = null;
						// This branch also closes the socket, and keeps waiting until connected
						// supplies a writer or exitSign is set.
						while (!exitSign && out == null) {
							ready = true;
							outLock.wait();
							ready = false;
						}
						continue;
					}
				}
			} catch (InterruptedException ex) {
			} catch (IllegalMonitorStateException e) {
				msgOut("同步异常：" + e);
			} catch (IllegalArgumentException ex) {
				msgOut("超时异常：" + ex);
				continue;
			} catch (Exception ex) {
				msgOut("未捕获异常：" + ex);
				// 1秒
				try {
					sleep(1000);
					continue;
				} catch (InterruptedException e1) {
					break;
				}
			}
			// Only an interrupt or an IllegalMonitorStateException reaches here and ends the
			// thread. All other paths continue the loop.
			break;
		}
		// 发送线程退出
		msgOut("MO Sock服务中止");
		// 中断其他线程
		synchronized (this) {
			// Wakes any thread waiting on this thread's monitor before run returns.
			this.notifyAll();
		}
	}

	/**
	 * 发送命令
	 * 
	 * @param comm
	 *            命令
	 * @throws InterruptedException
	 */
	protected void SendCommand(String comm) throws InterruptedException {
		// Blocks while 100 lines are queued, until run takes one.
		commQueue.put(comm);
	}

	/**
	 * 获取发送队列长度
	 * 
	 * @return
	 */
	protected int getSndQueueSize() {
		return commQueue.size();
	}

	/**
	 * 连接服务器成功后所执行事件
	 * 
	 * @param out
	 * @param so
	 */
	protected void connected(BufferedWriter out, Socket so) {
		// Closes the previous writer, installs the new one, and wakes run whether it waits at
		// start-up or after a failed write.
		synchronized (outLock) {
			// out是同步的对象
			try {
				// 关闭以前的
				if (this.out != null) {
					this.out.close();
				}
			} catch (IOException e) {
			}
			this.out = out;
			this.so = so;
			// notify wakes one waiter, which is enough since only run waits on outLock.
			outLock.notify();
		}
	}

	/**
	 * @return the ready
	 */
	public boolean isReady() {
		// Callers can read this to tell that the thread is blocked waiting for a new connection.
		return ready;
	}

	/**
	 * @return the commQueue
	 */
	public LinkedBlockingQueue<String> getSendQueue() {
		// Returns the live queue itself, so changes made through it affect what run sends.
		return commQueue;
	}
}
