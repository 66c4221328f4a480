// QueueServer: a small working replacement of the message-queue server that MessageClient talks
// to; the real server is not part of this project. It does the routing for real: logins against
// the accounts given to it, named queues, messages kept until a consumer of their queue is there.
//
// Start it after the build:  java -cp target/classes stubs/QueueServer.java 9300 alice=pw1 bob=pw2

import com.galnerel.pub.DataCommand;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueServer implements Runnable {
    private final ServerSocket server;
    private final Map<String, String> accounts;
    // messages that wait for a consumer, by queue name, still encoded as they came
    private final Map<String, Deque<String>> waiting = new HashMap<>();
    // the logged-in connections that consume each queue
    private final Map<String, List<Writer>> consumers = new HashMap<>();

    public QueueServer(int port, Map<String, String> accounts) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.accounts = accounts;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections on a background thread. */
    public void start() {
        Thread acceptor = new Thread(this, "QueueServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket so = server.accept();
                Thread conn = new Thread(() -> serve(so));
                conn.setDaemon(true);
                conn.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket so) {
        String queue = null;
        Writer out = null;
        try (so) {
            BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(so.getOutputStream()));
            String line = in.readLine();
            DataCommand login = new DataCommand(line == null ? "" : line);
            String name = login.getItemValue("name");
            if (!login.isCommandId("login") || !login.getItemValue("pwd").equals(accounts.get(name))) {
                out.write("Refused\r\n");
                out.flush();
                return;
            }
            out.write("Pass\r\n");
            out.flush();
            queue = login.getItemValue("from").isEmpty() ? name : login.getItemValue("from");
            synchronized (this) {
                consumers.computeIfAbsent(queue, k -> new ArrayList<>()).add(out);
                deliver(queue);
            }
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(",", 3);
                // init,<sizeforload>,<topsize> is accepted: this server keeps no client cache
                if (parts.length == 3 && parts[0].equals("put")) {
                    synchronized (this) {
                        waiting.computeIfAbsent(parts[1], k -> new ArrayDeque<>()).add(parts[2]);
                        deliver(parts[1]);
                    }
                }
            }
        } catch (IOException e) {
            // the client has gone
        } finally {
            if (queue != null) {
                synchronized (this) {
                    consumers.get(queue).remove(out);
                }
            }
        }
    }

    /** Sends the waiting messages of a queue, in order, to a connection that consumes it. */
    private void deliver(String queue) {
        List<Writer> outs = consumers.getOrDefault(queue, new ArrayList<>());
        Deque<String> msgs = waiting.getOrDefault(queue, new ArrayDeque<>());
        while (!outs.isEmpty() && !msgs.isEmpty()) {
            try {
                outs.get(0).write("return," + queue + "," + msgs.peek() + "\r\n");
                outs.get(0).flush();
                msgs.poll();
            } catch (IOException e) {
                outs.remove(0);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int ii = 1; ii < args.length; ii++) {
            String[] account = args[ii].split("=", 2);
            accounts.put(account[0], account[1]);
        }
        QueueServer queueServer = new QueueServer(Integer.parseInt(args[0]), accounts);
        System.out.println("QueueServer listening on 127.0.0.1:" + queueServer.getPort());
        queueServer.run();
    }
}
