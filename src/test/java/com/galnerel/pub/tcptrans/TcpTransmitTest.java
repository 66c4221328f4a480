/*
 * Runs both ends of a TcpTransmit or TcpCommTrans link in one JVM: a passive end built with the
 * port it listens on, and an active end built with that port as its peer. Events turns listener
 * callbacks into semaphores that await takes within 10 s, so tests wait for a login, a receipt or
 * an exit. The cases cover lines sent both ways, TcpCommTrans answering each data command with a
 * Received line kept out of the receiving queue, stopping while waiting for a client, a port
 * already taken, a reset link with reconnect off, and a refused login.
 */
package com.galnerel.pub.tcptrans;

import static org.junit.Assert.*;

import com.galnerel.pub.DataCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Two ends of a link in one JVM on 127.0.0.1. */
public class TcpTransmitTest {
    /**
     * The active end sends this line and needs the reply 'ok'; a passive end given this line
     * refuses a login with another password.
     */
    static final String LOGIN = "Login Name=a&Pwd=b&Type=1";

    public static class Events implements CommReceiveListener {
        /**
         * Each semaphore starts at 0 and gains a permit per callback, so a wait still succeeds
         * when the event came first.
         */
        public final Semaphore received = new Semaphore(0), exited = new Semaphore(0), logined = new Semaphore(0);
        public void CommReceive(CommReceiveEvent evt) { received.release(); }
        public void TransExit(CommReceiveEvent evt) { exited.release(); }
        public void TransLogined(CommReceiveEvent evt) { logined.release(); }
    }

    public static boolean await(Semaphore event) throws InterruptedException {
        return event.tryAcquire(10, TimeUnit.SECONDS);
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port, which is released at once for an end to
        // bind.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /** Starts a passive end, its server socket bound before the active end starts. */
    static <T extends TcpTransmit> T listen(T passive, Events events) throws IOException {
        passive.SetCommReceiveListener(events);
        passive.getServerSocket();
        passive.start(100);
        return passive;
    }

    static void stopWithin5s(TcpTransmit trans) {
        long begin = System.nanoTime();
        trans.stop();
        // stop must return within 5 s, measured around the call.
        assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(5));
    }

    @Test
    public void plainLinkCarriesLinesBothWaysAndStops() throws Exception {
        int port = freePort();
        Events pe = new Events(), ae = new Events();
        // Peer port 0, and the free port as the port to listen on.
        TcpTransmit passive = listen(new TcpTransmit("127.0.0.1", 0, LOGIN, "ok", port), pe);
        TcpTransmit active = new TcpTransmit("127.0.0.1", port, LOGIN, "ok");
        active.SetCommReceiveListener(ae);
        active.start(100);
        assertTrue(await(pe.logined) && await(ae.logined));

        active.SendCommand("to passive");
        passive.SendCommand("to active");
        assertEquals("to passive", passive.poll(10, TimeUnit.SECONDS));
        assertEquals("to active", active.poll(10, TimeUnit.SECONDS));
        assertTrue(await(pe.received) && await(ae.received));
        // Each line is queued once, so the queue is now empty.
        assertNull(active.poll());

        stopWithin5s(active);
        assertTrue(await(ae.exited));
        Thread.sleep(1500); // the passive end waits for a new client now
        stopWithin5s(passive);
        assertTrue(await(pe.exited));
    }

    @Test
    public void commTransAnswersReceivedOutsideTheQueue() throws Exception {
        int port = freePort();
        List<String> atSender = Collections.synchronizedList(new ArrayList<String>());
        TcpCommTrans passive = listen(new TcpCommTrans("127.0.0.1", 0, "a", "b", 1, port), new Events());
        // Records every line the active end receives before the usual pre-check, including the
        // Received answers kept out of its queue.
        TcpCommTrans active = new TcpCommTrans("127.0.0.1", port, "a", "b", 1) {
            @Override
            protected boolean recPreCheck(String strCommand) {
                atSender.add(strCommand);
                return super.recPreCheck(strCommand);
            }
        };
        active.start(100);
        DataCommand comm = new DataCommand("data");
        comm.AddNewItem("Text", "x y");
        active.SendCommand(comm);
        active.SendCommand(new DataCommand("activetest"));

        DataCommand got = new DataCommand(passive.poll(10, TimeUnit.SECONDS));
        assertTrue(got.isCommandId("data"));
        assertEquals("x y", got.getItemValue("Text"));
        // The data command arrives with a CommandId item it was sent without, and the first
        // Received answer quotes it exactly.
        String id = got.getItemValue("CommandId");
        assertFalse(id.isEmpty());
        for (int ii = 0; ii < 100 && atSender.size() < 2; ii++) Thread.sleep(100);
        assertEquals("Received CommandId=" + id, atSender.get(0));
        // activetest gets a Received answer too.
        assertTrue(atSender.get(1).startsWith("Received CommandId="));
        // Neither the answers nor activetest reach a queue.
        assertNull(active.poll());
        assertNull(passive.poll());
        active.stop();
        passive.stop();
    }

    @Test
    public void stopEndsPassiveEndWaitingForFirstClient() throws Exception {
        Events pe = new Events();
        TcpTransmit passive = listen(new TcpTransmit("127.0.0.1", 0, LOGIN, "ok", freePort()), pe);
        // Lets the passive thread block waiting for its first client before stop.
        Thread.sleep(300);
        stopWithin5s(passive);
        assertTrue(await(pe.exited));
    }

    @Test
    public void passiveEndExitsWhenItsPortIsTaken() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            Events pe = new Events();
            TcpTransmit passive = new TcpTransmit("127.0.0.1", 0, LOGIN, "ok", taken.getLocalPort());
            passive.SetCommReceiveListener(pe);
            // The port is already held, so binding fails and the thread must exit with TransExit.
            passive.start(100);
            assertTrue(await(pe.exited));
            passive.stop();
        }
    }

    @Test
    public void activeEndExitsWhenTheLinkIsResetAndReconnectIsOff() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Events ae = new Events();
            TcpTransmit active = new TcpTransmit("127.0.0.1", server.getLocalPort(), LOGIN, "ok");
            active.SetCommReceiveListener(ae);
            active.start(100);
            // The test plays the passive end: it reads the login line and answers ok.
            Socket peer = server.accept();
            new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8)).readLine();
            peer.getOutputStream().write("ok\r\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(await(ae.logined));
            active.setTryConnect(false);
            // Linger 0 makes close send a reset instead of a normal shutdown; with reconnect off,
            // the active end must exit.
            peer.setSoLinger(true, 0);
            peer.close();
            assertTrue(await(ae.exited));
            stopWithin5s(active);
        }
    }

    @Test
    public void passiveEndRefusesWrongPassword() throws Exception {
        int port = freePort();
        Events pe = new Events(), ae = new Events();
        TcpTransmit passive = listen(new TcpTransmit("127.0.0.1", 0, LOGIN, "ok", port), pe);
        TcpTransmit active = new TcpTransmit("127.0.0.1", port, "Login Name=a&Pwd=x&Type=1", "ok");
        active.SetCommReceiveListener(ae);
        active.start(100);
        // Sent before any login, this line must never reach the passive queue, since the login is
        // refused.
        active.SendCommand("never");
        assertFalse(ae.logined.tryAcquire(1, TimeUnit.SECONDS));
        active.setTryConnect(false);
        stopWithin5s(active);
        assertTrue(await(ae.exited));
        assertNull(passive.poll());
        // The passive end reported no login either.
        assertEquals(0, pe.logined.availablePermits());
        passive.stop();
    }
}
