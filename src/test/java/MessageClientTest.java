/*
 * Runs MessageClient against a QueueServer started on a free port with two accounts before each
 * test and closed after it. Messages put for a name reach the client logged in as that name in
 * order, and getFrom reports the queue that was read; a client given a separate read name reads
 * that queue; a refused login ends the transfer and delivers nothing.
 */
import static org.junit.Assert.*;

import com.galnerel.pub.tcptrans.MessageClient;
import com.galnerel.pub.tcptrans.TcpTransmitTest;
import com.galnerel.pub.tcptrans.TcpTransmitTest.Events;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** MessageClient against the stand-in QueueServer of stubs/ (in the default package, as it is). */
public class MessageClientTest {
    QueueServer server;

    @Before
    public void startServer() throws Exception {
        Map<String, String> accounts = new HashMap<>();
        accounts.put("alice", "pw1");
        accounts.put("bob", "pw2");
        server = new QueueServer(0, accounts);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    MessageClient client(String name, String pwd) {
        return new MessageClient("127.0.0.1", server.getPort(), name, pwd, 100);
    }

    @Test
    public void messagesReachTheirQueueInOrder() throws Exception {
        MessageClient alice = client("alice", "pw1");
        // Mixes CRLF, a comma, a literal backslash-n and Chinese text, all of which must arrive
        // unchanged.
        String second = "第二行\r\nline, 2\\n";
        alice.put("bob", "a,b,c");
        alice.put("bob", second);
        // bob connects only after both puts, so the messages wait on the server.
        MessageClient bob = client("bob", "pw2");
        MessageClient.MsgData first = bob.poll(10, TimeUnit.SECONDS);
        assertEquals("bob", first.getFrom());
        assertEquals("a,b,c", first.getStrData());
        assertEquals(second, bob.poll(10, TimeUnit.SECONDS).getStrData());
        // Both messages taken, the queue is empty and poll without a timeout returns null.
        assertNull(bob.poll());

        alice.reInit(10, 20);
        bob.put("alice", "after init");
        assertEquals("after init", alice.poll(10, TimeUnit.SECONDS).getStrData());
        alice.stop();
        bob.stop();
    }

    @Test
    public void clientWithFromNameReadsThatQueue() throws Exception {
        MessageClient reader = new MessageClient("127.0.0.1", server.getPort(), "alice", "pw1", "orders", 100);
        MessageClient bob = client("bob", "pw2");
        bob.put("orders", "order 1");
        MessageClient.MsgData got = reader.poll(10, TimeUnit.SECONDS);
        assertEquals("orders", got.getFrom());
        assertEquals("order 1", got.getStrData());
        reader.stop();
        bob.stop();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        MessageClient intruder = client("bob", "wrong");
        Events events = new Events();
        intruder.SetCommReceiveListener(events);
        // The wrong password must end the client's transfer, reported through TransExit.
        assertTrue(TcpTransmitTest.await(events.exited));
        MessageClient alice = client("alice", "pw1");
        alice.put("bob", "not for intruder");
        // A message does reach bob's queue, yet the refused client gets nothing within 500 ms.
        assertNull(intruder.poll(500, TimeUnit.MILLISECONDS));
        intruder.stop();
        alice.stop();
    }
}
