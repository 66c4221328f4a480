// A short example of the library in use: a log line through LogerPub, then a passive and an
// active TcpCommTrans on localhost that carry one DataCommand.
// Run after the build:  java -cp target/classes example/Example.java

import com.galnerel.pub.DataCommand;
import com.galnerel.pub.LogerPub;
import com.galnerel.pub.tcptrans.TcpCommTrans;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

public class Example {
    public static void main(String[] args) throws Exception {
        LogerPub loger = LogerPub.CreateLogerPub();
        loger.setLogPath("target/example-log/");
        LogerPub.PrintMsg("系统", "example started");

        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        TcpCommTrans passive = new TcpCommTrans("127.0.0.1", 0, "demo", "secret", 1, port);
        passive.getServerSocket();
        passive.start(100);
        TcpCommTrans active = new TcpCommTrans("127.0.0.1", port, "demo", "secret", 1);
        active.start(100);

        DataCommand comm = new DataCommand("hello");
        comm.AddNewItem("Text", "你好");
        active.SendCommand(comm);
        System.out.println("passive end received: " + passive.poll(10, TimeUnit.SECONDS));

        active.stop();
        passive.stop();
        System.out.println("log written to " + loger.getLogPath());
    }
}
