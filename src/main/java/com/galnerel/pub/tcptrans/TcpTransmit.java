/*
 * Holds the connection settings (server address, login command, password, send rate, queue size
 * and local listening port) and runs one receive thread and one send thread, each built with a
 * reference to this object. Public send, poll and readiness calls pass through to those threads,
 * so start must come first: until then they either do nothing or find no thread. Received text and
 * connection events go to a single listener. Subclasses override the pre-check, message-supply and
 * output hooks to shape traffic.
 */
package com.galnerel.pub.tcptrans;

import com.galnerel.pub.LogerPub;
import com.galnerel.pub.TcpCommand;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 *
 * @brief    系统符合标准的tcp传输功能类,接收线程由RecThread完成，发送由SndThread完成
 */
public class TcpTransmit {

    /**
     * @brief 服务器IP地址,初始值为空串
     */
    protected String srvIP = "";

    /**
     * @brief 服务器端口地址,初始值为0
     */
    protected int srvPort = 0;

    /**
     * @brief 接收线程对象,初始值为null
     */
    protected RecThread recThread = null;

    /**
     * @brief 发送线程对象,初始值为null
     */
    protected SndThread sndThread = null;

    /**
     * @brief 登录命令(不包括账号密码信息),应为测控命令的标准格式:Login;...
     */
    private String loginStr = "";

    /**
     * @brief 登录时使用的账号密码字符串
     */
    protected String passStr = "";

    /**
     * @brief 每秒可以发送的命令数,默认值为0
     */
    protected int maxNumPerSec = 0;
    /**
     * @brief 发送队列缓冲区大小,默认值为1000
     */
    protected int maxBuf = 1000;

    /**
     * Local port used when getServerSocket creates its socket; at 0, Java's ServerSocket binds to
     * any free port.
     */
    protected int tcpPort = 0;
    /**
     * Set by setLoginStr from the login command's Type item, and only when that command contains
     * "type=" in any letter case; otherwise it stays 0.
     */
    protected byte loginType = 0;
    /**
     * Used only by reLogin for timed waits, so readiness is rechecked at least once a second even
     * with no notify.
     */
    private final Object wtLock = new Object();  //forwait
    /**
     * Created lazily by getServerSocket or injected by setServerSocket; stop closes it.
     */
    private ServerSocket serverSocket = null;
    private boolean dotryConnect = true;

    public TcpTransmit() {
    }


    /**
     * The login command goes through setLoginStr, so it is trimmed and its Type is parsed; a null
     * loginCmd throws on trim.
     */
    public TcpTransmit(String ip, int port, String loginCmd, String pass) {
        this.srvIP = ip;
        this.srvPort = port;
        this.setLoginStr(loginCmd);
        this.passStr = pass;
    }

    public TcpTransmit(String ip, int port, String loginCmd, String pass, int tp) {
        this.srvIP = ip;
        this.srvPort = port;
        this.setLoginStr(loginCmd);
        this.passStr = pass;
        this.tcpPort = tp;
    }

    public boolean tryConnect() {
        return dotryConnect;
    }

    public void setTryConnect(boolean istryConnect) {
        this.dotryConnect = istryConnect;
    }

    /**
     * Polls isReady once a second under wtLock until the send thread reports ready, then asks the
     * receive thread to reconnect. It returns false only when interrupted while waiting. Before
     * start there is no send thread, so the loop keeps waiting.
     */
    public boolean reLogin() {
        try {
            synchronized (wtLock) {
                while (!this.isReady()) {
                    wtLock.wait(1000);
                }
            }
        } catch (InterruptedException e) {
            return false;
        }
        recThread.ReConnect();
        return true;
    }

    public boolean isReady() {
        if (sndThread != null) {
            return sndThread.isReady();
        } else {
            return false;
        }
    }

    /**
     * Before start the command is dropped without error.
     */
    public void SendCommand(String comm) throws InterruptedException {
        if (sndThread != null) {
            sndThread.SendCommand(comm);
        }
    }

    /**
     * Guarded by recThread, so repeated calls do nothing; both threads exist before either starts,
     * since each may reach the other through this object.
     */
    public void start(int receiveCacheTopSize) {
        if (recThread == null) {
            recThread = new RecThread(this, receiveCacheTopSize);
            sndThread = new SndThread(this);
            recThread.start();
            sndThread.start();
        }
    }

    /**
     * Needs start first, because recThread is created only there.
     */
    public String poll() {
        return recThread.poll();
    }

    public String poll(long timeout, TimeUnit unit) throws InterruptedException {
        return recThread.poll(timeout, unit);
    }

    /**
     * Stops the receive side first, then the send side. Each wait is bounded (1000 * 20 ms = 20
     * s), and interrupts and close errors are ignored, so stop always returns.
     */
    public void stop() {
        if (recThread != null) {
            recThread.stoprun();
            // A passive end may be waiting in accept(): closing the server socket ends the wait.
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException e) {
            }
            //以一种安静优雅的方式等待线程结束
            try {
                synchronized (recThread) {
                    // A terminating Java thread notifies waiters on its own monitor, so this wait
                    // ends as soon as the thread dies, or after 20 s.
                    if (recThread.isAlive()) recThread.wait(1000 * 20);//允许20秒
                }
            } catch (InterruptedException e1) {
            }
        }
        if (sndThread != null) {
            sndThread.stoprun();
            //以一种安静优雅的方式等待线程结束
            try {
                synchronized (sndThread) {
                    if (sndThread.isAlive()) sndThread.wait(1000 * 20);//允许20秒
                }
            } catch (InterruptedException e1) {
            }
        }
    }


    ////////////////////////////////////////////////////////事件监听机制///////////////////////////////////////////////////////////////
    /**
     * @brief 接收事件监听器引用
     */
    private transient CommReceiveListener rcvLst = null;

    /**
     * @brief 设置事件监听器引用
     *
     * @param listener 事件监听处理对象
     */
    public synchronized void SetCommReceiveListener(CommReceiveListener listener) {
        // Set under the object lock, while the fire methods read the field without it.
        this.rcvLst = listener;
    }

    /**
     * @brief 通知响应本次接收事件状态信息
     *
     * @param e 接收事件状态信息实例
     */
    protected void fireCommReceive(CommReceiveEvent e) {
        // Each fire method does nothing when no listener is set.
        if (this.rcvLst != null) {
            this.rcvLst.CommReceive(e); //动作监听器rcvLst读取监听事件，执行操作
        }
    }

    protected void fireExit(CommReceiveEvent e) {
        if (this.rcvLst != null) {
            this.rcvLst.TransExit(e);
        }
    }

    protected void fireTransLogined(CommReceiveEvent e) {
        if (this.rcvLst != null) {
            this.rcvLst.TransLogined(e);
        }
    }

    /////////////////////////////////////需要子类继承实现的功能函数//////////////////////////////////////////////////
    /**
     * @param strCommand 将要发送的命令字符串
     * @return Boolean 如果允许发送则返回true,否则false
     * @brief 预检查指定的命令内容是否允许发送,子类继承并实现此方法
     */
    protected boolean sndPreCheck(String strCommand) {
        // Default lets every outgoing command through.
        return true;
    }

    /**
     * @param strCommand 接收到的命令字符串
     * @return Boolean 如果允许提交处理则返回true,否则false
     * @brief 预检查接收到的命令内容是否允许提交处理,子类继承并实现此方法
     */
    protected boolean recPreCheck(String strCommand) {
        // Default passes every received command on for processing.
        return true;
    }

    /**
     * @param maxSize 最大个数
     * @return 需要发送的字符串队列
     * @brief 返回单秒内需要发送的命令内容队列,(内容不包含帧头长度信息),可选的,需要时子类继承并实现此方法
     */
    protected List<Object> getCommMsg(int maxSize) {
        // Default supplies nothing and returns null.
        return null;
    }

    /**
     * @param strCommand 提交给测控处理的tcp命令字符串
     * @brief 处理接收到的命令文本串
     */
    protected void msgOut(String strName, String strCommand) {
        // Default only logs the text under the given name.
        LogerPub.PrintMsg(strName, strCommand);//从相应的服务端来的信息
    }

    /////////////////////////////////////////属性获取与设置/////////////////////////////////////////////////////////////////////////////
    public String getSrvIP() {
        return this.srvIP;
    }

    public int getSrvPort() {
        return this.srvPort;
    }

    public void setSrvIP(String ip) {
        this.srvIP = ip;
    }

    public void setSrvPort(int port) {
        this.srvPort = port;
    }

    public String getLoginStr() {
        return loginStr;
    }

    public final void setLoginStr(String loginCmd) {
        // For example, " Login;TYPE=2 " is trimmed and, because its lowercase form holds "type=",
        // it is parsed for the Type item.
        this.loginStr = loginCmd.trim();
        if (loginStr.toLowerCase().indexOf("type=") >= 0) {
            TcpCommand lcomm = new TcpCommand(this.loginStr);
            this.loginType = lcomm.getByteItemValue("Type");
        }
    }

    public String getPassStr() {
        return passStr;
    }

    public void setPassStr(String passStr) {
        this.passStr = passStr;
    }

    public int getMaxNumPerSec() {
        return maxNumPerSec;
    }

    public void setMaxNumPerSec(int maxNumPerSec) {
        this.maxNumPerSec = maxNumPerSec;
    }
    /**
     * @brief 获取本线程对象发送队列的数据个数
     * @return int 待发送的命令个数
     */
    public int getSndQueueSize() {
        // Reports 0 before start.
        if (sndThread != null) {
            return sndThread.getSndQueueSize();
        } else {
            return 0;
        }
    }

    /**
     * @brief 获取本线程对象等待发送的数据队列,便于查询用. 注意线程之间共同调用的安全性问题.
     * @return LinkedBlockingQueue<String> 未发送的数据队列对象引用
     */
    public LinkedBlockingQueue<String> getUnSend() {
        // Returns the send thread's live queue, not a snapshot, or null before start.
        if (sndThread != null) {
            return sndThread.getSendQueue();
        } else {
            return null;
        }
    }

    public int getMaxBuf() {
        return maxBuf;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    /**
     * After the first call the same socket is returned, so changing tcpPort later has no effect.
     * Binding fails with IOException if the port is taken.
     */
    public ServerSocket getServerSocket() throws IOException {
        if (serverSocket == null) {
            serverSocket = new ServerSocket(tcpPort);
        }
        return serverSocket;
    }

    public void setMaxBuf(int maxBuf) {
        this.maxBuf = maxBuf;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    /**
     * Whatever socket is set here is the one stop closes.
     */
    public void setServerSocket(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * @brief 连接成功时的回调
     *
     */
    public void onConnected() {
    }
}
