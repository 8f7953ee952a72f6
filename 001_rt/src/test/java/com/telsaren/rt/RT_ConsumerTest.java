/*
 * Runs RT_Consumer over TCP against a FeedServer that is started on a free port before each test
 * and closed after it. The test class is its own message, control and notify handler. Its handlers
 * only queue messages or release a permit; next() pairs each notify with a dispatch() call on the
 * test thread, and that call is where queued messages reach the handlers. The tests cover login,
 * snapshots and updates with calculated fields, errors, cancelling, reconnecting,
 * one-time-password login and connecting through an HTTP proxy.
 */
package com.telsaren.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.FeedServer;

/**
 * RT_Consumer against the stand-in server, started here.
 */
public class RT_ConsumerTest implements MessageHandler, ControlHandler, NotifyHandler
{
    private static final String LOGIN = "user-1234:secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FeedServer server;
    private RT_Consumer consumer;
    /**
     * Released once for each notify; next() waits on it before calling dispatch().
     */
    private final Semaphore notified = new Semaphore(0);
    private final BlockingQueue<RT_Message> received = new LinkedBlockingQueue<RT_Message>();

    public void onNotify()
    {
        notified.release();
    }

    public void onMessage(RT_Consumer.Subscription sub, RT_Message msg)
    {
        received.add(msg);
    }

    public void onControl(boolean multiple, RT_Message msg)
    {
        received.add(msg);
    }

    @Before
    public void startServer() throws IOException
    {
        server = startServer(0, LOGIN);
    }

    /**
     * Each server starts with two records: IBM with permissions 12, a name and four price fields,
     * and MSFT with only LAST at 400. Port 0 takes any free port, while the reconnect test passes
     * the old port back in.
     */
    private static FeedServer startServer(int port, String login) throws IOException
    {
        FeedServer server = new FeedServer(port, login);
        server.feed("FDS IBM 12 3=IBM 6=120.50 21=119.75 22=120.45 25=120.55");
        server.feed("FDS MSFT 12 6=400");
        return server;
    }

    @After
    public void stop() throws IOException
    {
        // The consumer is null when a test never reached connect().
        if (consumer != null)
            consumer.disconnect();
        server.close();
    }

    /**
     * The consumer is stored before connect() is called, so stop() still disconnects it when
     * connect() throws. The handlers are set first as well.
     */
    private RT_Consumer connect(RT_Consumer newConsumer) throws Exception
    {
        consumer = newConsumer;
        consumer.setNotifyHandler(this);
        consumer.setControlHandler(this);
        consumer.connect();
        return consumer;
    }

    /**
     * Loops because one dispatch may queue no message (as after a cancel) or several. The test
     * fails after 15 seconds with no notify.
     */
    private RT_Message next() throws InterruptedException
    {
        while (received.isEmpty()) {
            assertTrue("nothing came", notified.tryAcquire(15, TimeUnit.SECONDS));
            consumer.dispatch();
        }
        return received.poll();
    }

    @Test
    public void snapshotAndUpdateWithCalculatedFields() throws Exception
    {
        connect(new RT_Consumer(LOGIN + "@localhost:" + server.getPort()));
        RT_CalculatorFeature feature = new RT_CalculatorFeature(new RT_FieldMap(RT_FieldMapTest.DEFAULT_MAP));
        feature.addNetChangeCalculator();
        feature.addMidNetChangeCalculator();
        consumer.enable(feature);
        assertEquals(Arrays.asList("FDS"), consumer.getServices());

        consumer.request(new RT_Request("FDS", "IBM"), this);
        RT_Message snapshot = next();
        assertTrue(snapshot.isResponse());
        // 120.50 - 119.75 gives NET_CHANGE 0.75. (120.45 + 120.55) / 2 gives MID 120.50, which is
        // also 0.75 above the close.
        assertEquals("IBM 12 120.50 0.75 120.50 0.75", snapshot.getField((short) 3) + " " + snapshot.getPermissions() + " "
            + snapshot.getField(RT_CalculatorFeature.LAST) + " " + snapshot.getField(RT_CalculatorFeature.NET_CHANGE) + " "
            + snapshot.getField(RT_CalculatorFeature.MID) + " " + snapshot.getField(RT_CalculatorFeature.MID_NET_CHANGE));

        // The update changes only LAST and BID. NET_CHANGE becomes 121.00 - 119.75 = 1.25, MID
        // becomes (121.00 + 120.55) / 2 = 120.775 and MID_NET_CHANGE becomes 1.025. The name field
        // 3 is not repeated in the update.
        server.feed("FDS IBM 6=121.00 22=121.00");
        RT_Message update = next();
        assertTrue(!update.isResponse() && !update.exists((short) 3));
        assertEquals("121.00 1.25 120.775 1.025", update.getField(RT_CalculatorFeature.LAST) + " "
            + update.getField(RT_CalculatorFeature.NET_CHANGE) + " " + update.getField(RT_CalculatorFeature.MID) + " "
            + update.getField(RT_CalculatorFeature.MID_NET_CHANGE));

        // The server takes everything after the key as the reason, here two words.
        server.feed("STALE FDS IBM feed delayed");
        RT_Message stale = next();
        assertTrue(stale.isStale() && !stale.isClosed());
        assertEquals("feed delayed", stale.getStaleReason());
        // A CLOSED line also drops the server's subscription, so no further updates for IBM are
        // sent to this client.
        server.feed("CLOSED FDS IBM halted");
        assertTrue(next().isClosed());
    }

    /**
     * The server answers a wrong password with REFUSED and closes the socket. connect() is then
     * expected to throw LoginException.
     */
    @Test(expected = LoginException.class)
    public void wrongPasswordIsRefused() throws Exception
    {
        connect(new RT_Consumer("user-1234:wrong@localhost:" + server.getPort()));
    }

    @Test
    public void unknownKeyGivesAnError() throws Exception
    {
        // A workstation login is taken without any password check.
        connect(RT_Consumer.newWorkstationInstance("localhost", String.valueOf(server.getPort())));
        consumer.request(new RT_Request("FDS", "NOPE"), this);
        RT_Message error = next();
        assertTrue(error.isError() && error.isClosed());
        // 2 is the code the server sends for a service or key it does not have.
        assertEquals(2, error.getError());
    }

    @Test
    public void cancelStopsDelivery() throws Exception
    {
        connect(RT_Consumer.newWorkstationInstance("localhost", String.valueOf(server.getPort())));
        RT_Consumer.Subscription sub = consumer.request(new RT_Request("FDS", "IBM"), this);
        next();
        server.feed("FDS IBM 6=121");
        // The test waits for the notify but does not dispatch, so the update is still queued when
        // the subscription is cancelled.
        assertTrue(notified.tryAcquire(15, TimeUnit.SECONDS));
        sub.cancel();
        // A second cancel of the same subscription must not throw.
        sub.cancel();
        // After the cancel, the queued update is not handed to the handler.
        consumer.dispatch();
        assertTrue(received.isEmpty());

        // Whether or not this update still goes out, the next message delivered must be the MSFT
        // snapshot. That shows nothing more arrives from the cancelled IBM subscription.
        server.feed("FDS IBM 6=122");
        consumer.request(new RT_Request("FDS", "MSFT"), this);
        assertEquals("400", next().getField(RT_CalculatorFeature.LAST));
    }

    @Test
    public void reconnectsAfterLostConnection() throws Exception
    {
        connect(RT_Consumer.newWorkstationInstance("localhost", String.valueOf(server.getPort())));
        consumer.request(new RT_Request("FDS", "IBM"), this);
        next();
        // The port is kept so the new server listens where the consumer will reconnect.
        int port = server.getPort();
        server.close();
        // A lost connection reaches the control handler as a message keyed DISCONNECTED, and the
        // service list is empty until the consumer reconnects.
        assertEquals("DISCONNECTED", next().getKey());
        assertTrue(consumer.getServices().isEmpty());

        // Retries the bind up to 100 times, 100 ms apart, which is about 10 seconds.
        for (int tries = 0;; tries++) {
            try {
                server = startServer(port, LOGIN);
                break;
            } catch (BindException e) {
                // the closed port may be held a moment longer
                if (tries == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
        // After CONNECTED the services return, and the IBM subscription is answered again with a
        // response without a new request() call.
        assertEquals("CONNECTED", next().getKey());
        assertEquals(Arrays.asList("FDS"), consumer.getServices());
        assertTrue(next().isResponse());
    }

    @Test
    public void oneTimePasswordLogin() throws Exception
    {
        // RFC 4226, appendix D
        String key = "3132333435363738393031323334353637383930";
        // Checks hotp against the known values for counters 0, 1 and 9 of this key.
        assertEquals("755224 287082 520489", RT_Consumer.hotp(key, 0) + " " + RT_Consumer.hotp(key, 1) + " "
            + RT_Consumer.hotp(key, 9));

        server.close();
        // A server with no login takes every login, so the test only checks the consumer's
        // one-time-password handling.
        server = startServer(0, null);
        // The file is named after the key id passed to the consumer, here abc. It holds the key on
        // one line and the counter 7 on the next.
        File keyFile = folder.newFile("abc.data");
        Files.write(keyFile.toPath(), Arrays.asList(key, "7"));
        connect(new RT_Consumer("localhost:" + server.getPort(), "user-1234", "abc", null, null,
            folder.getRoot().getPath(), false, true));
        // After one login, the counter in the file has gone from 7 to 8 and the key is unchanged.
        assertEquals(Arrays.asList(key, "8"), Files.readAllLines(keyFile.toPath()));
        consumer.disconnect();

        try {
            // A key id with no matching file makes connect() throw IOException.
            connect(new RT_Consumer("localhost:" + server.getPort(), "user-1234", "missing", null, null,
                folder.getRoot().getPath(), false, true));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void connectsThroughAnHttpProxy() throws Exception
    {
        int proxyPort;
        // Binds port 0 to learn a free port, then releases it for the proxy.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        File config = folder.newFile("tinyproxy.conf");
        // The proxy listens only on the loopback address and asks for basic authentication with
        // proxyuser and proxypass.
        Files.write(config.toPath(), Arrays.asList("Port " + proxyPort, "Listen 127.0.0.1", "Timeout 60",
            "Allow 127.0.0.1", "BasicAuth proxyuser proxypass", "LogLevel Critical"));
        // The proxy process is destroyed in the finally block whether the test passes or fails.
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath()).inheritIO().start();
        try {
            // Probes the proxy port up to 50 times, 100 ms apart, until it accepts a connection.
            for (int tries = 0;; tries++) {
                try (Socket probe = new Socket("127.0.0.1", proxyPort)) {
                    break;
                } catch (IOException e) {
                    if (tries == 50)
                        throw e;
                    Thread.sleep(100);
                }
            }
            RT_Consumer viaProxy = new RT_Consumer(LOGIN + "@127.0.0.1:" + server.getPort());
            // The proxy is given as an http URL here and as a bare host:port below; the refusal
            // below comes from the proxy, so both forms reach it.
            viaProxy.setHttpProxy("http://127.0.0.1:" + proxyPort, "proxyuser", "proxypass");
            connect(viaProxy);
            consumer.request(new RT_Request("FDS", "IBM"), this);
            assertTrue(next().isResponse());

            RT_Consumer refused = new RT_Consumer(LOGIN + "@127.0.0.1:" + server.getPort());
            refused.setHttpProxy("127.0.0.1:" + proxyPort, "proxyuser", "wrong");
            try {
                refused.connect();
                fail();
            } catch (IOException e) {
                // With a wrong proxy password, connect() fails with the proxy's status line in the
                // exception message.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Proxy refused: HTTP/1.0 401"));
            }
        } finally {
            proxy.destroy();
        }
    }
}
