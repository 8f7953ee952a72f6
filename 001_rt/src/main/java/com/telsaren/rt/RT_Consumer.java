package com.telsaren.rt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

/**
 * A connection to the feed's server: an Enterprise server at a data center, with a login or a
 * one-time password, or a Workstation server. It speaks lines of tab-separated words over TCP:
 * <ul>
 * <li>to the server: {@code LOGIN user password version}, {@code OTP_LOGIN serial keyId password
 * sharedAccount allowOtpOver64Mb version} or {@code WORKSTATION version}; then
 * {@code REQUEST id service key delegated delegatedUser ipAddresses} and {@code CANCEL id};</li>
 * <li>from the server: {@code SERVICES name...} when the login is taken or {@code REFUSED reason};
 * then {@code RESPONSE id permissions fid=value...}, {@code UPDATE id "" fid=value...},
 * {@code STALE id reason}, {@code CLOSED id reason}, {@code ERROR id code description},
 * {@code SERVICE_ENABLE name} and {@code SERVICE_DISCONNECT name}.</li>
 * </ul>
 * Handler calls are queued by the network thread, which then calls the NotifyHandler; dispatch()
 * runs them on the caller's thread.
 */
public class RT_Consumer
{
    public static final String DEFAULT_PORT = "6670";
    public static final String DEFAULT_WORKSTATION_PORT = "6671";
    static final long RETRY_MILLIS = 3000;

    private static final Logger LOGGER = Logger.getLogger("com.telsaren.rt");

    /**
     * A request made with {@link RT_Consumer#request(RT_Request, MessageHandler)}.
     */
    public class Subscription
    {
        private final int m_id = m_nextId.incrementAndGet();
        private final RT_Request m_request;
        private final MessageHandler m_handler;
        private volatile boolean m_cancelled;
        private RT_Message m_image;

        Subscription(RT_Request request, MessageHandler handler)
        {
            m_request = request;
            m_handler = handler;
        }

        private void send()
        {
            RT_Consumer.this.send("REQUEST", String.valueOf(m_id), m_request.m_service, m_request.m_key,
                String.valueOf(m_request.m_delegated), m_request.m_delegatedUser, m_request.m_ipAddresses);
        }

        /**
         * Tells the server; nothing more of this subscription is dispatched, even what was queued
         * before. A second call does nothing.
         */
        public void cancel()
        {
            if (m_cancelled)
                return;
            m_cancelled = true;
            m_subscriptions.remove(m_id);
            RT_Consumer.this.send("CANCEL", String.valueOf(m_id));
        }

        @Override
        public String toString()
        {
            return "Subscription " + m_id + " " + m_request.m_service + "::" + m_request.m_key;
        }
    }

    private String m_host;
    private String m_port;
    private String[] m_login;

    // one-time password login, when m_keyId is set
    private String m_serialNumber;
    private String m_keyId;
    private String m_key;
    private Long m_counter;
    private String m_keyDir;
    private boolean m_sharedAccount;
    private boolean m_allowOtpOver64Mb;

    private String m_proxyUrl;
    private String m_proxyAuthorization;

    private final List<RT_Feature> m_features = new CopyOnWriteArrayList<RT_Feature>();
    private volatile NotifyHandler m_notifyHandler;
    private volatile ControlHandler m_controlHandler;
    private final Queue<Runnable> m_events = new ConcurrentLinkedQueue<Runnable>();
    private final Map<Integer, Subscription> m_subscriptions = new ConcurrentHashMap<Integer, Subscription>();
    private final AtomicInteger m_nextId = new AtomicInteger();
    private volatile List<String> m_services = new ArrayList<String>();

    private volatile Socket m_socket;
    private BufferedReader m_reader;
    private volatile PrintWriter m_writer;
    private volatile boolean m_disconnected;
    private Thread m_thread;

    /**
     * An Enterprise consumer.
     *
     * @param host
     *            {@code [user-serial[:password]@]host[:port]}
     */
    public RT_Consumer(String host)
    {
        this(host.substring(host.lastIndexOf('@') + 1), DEFAULT_PORT);
        String credentials = host.substring(0, Math.max(host.lastIndexOf('@'), 0));
        int colon = credentials.indexOf(':');
        m_login = new String[] {"LOGIN", colon == -1 ? credentials : credentials.substring(0, colon),
            colon == -1 ? "" : credentials.substring(colon + 1), RT_Version.VERSION_STRING};
    }

    /**
     * An Enterprise consumer that logs in with a one-time password, the HOTP of RFC 4226 of the
     * key and counter. With null key and counter both are read from the file
     * {@code <keyId>.data} in keyDir, the key in hex on its first line and the counter in decimal
     * on its second, and the file's counter is advanced at each login.
     *
     * @param dataCenter
     *            {@code host[:port]}
     * @param sharedAccount
     *            whether the serial number is a shared account, sent with the login
     */
    public RT_Consumer(String dataCenter, String serialNumber, String keyId, String key, Long counter, String keyDir,
        boolean sharedAccount, boolean allowOtpOver64Mb)
    {
        this(dataCenter, DEFAULT_PORT);
        m_serialNumber = serialNumber;
        m_keyId = keyId;
        m_key = key;
        m_counter = counter;
        m_keyDir = keyDir;
        m_sharedAccount = sharedAccount;
        m_allowOtpOver64Mb = allowOtpOver64Mb;
    }

    private RT_Consumer(String hostPort, String defaultPort)
    {
        int colon = hostPort.indexOf(':');
        m_host = colon == -1 ? hostPort : hostPort.substring(0, colon);
        m_port = colon == -1 ? defaultPort : hostPort.substring(colon + 1);
    }

    /**
     * A Workstation consumer, which needs no login.
     *
     * @param port
     *            the port, or "" for the default Workstation port
     */
    public static RT_Consumer newWorkstationInstance(String host, String port)
    {
        RT_Consumer consumer = new RT_Consumer(host, port.isEmpty() ? DEFAULT_WORKSTATION_PORT : port);
        consumer.m_login = new String[] {"WORKSTATION", RT_Version.VERSION_STRING};
        return consumer;
    }

    /**
     * Connects through an HTTP proxy, with HTTP CONNECT.
     */
    public void setHttpProxy(String url)
    {
        m_proxyUrl = url.contains("://") ? url : "http://" + url;
        m_proxyAuthorization = null;
    }

    /**
     * Connects through an HTTP proxy, with HTTP CONNECT and Basic proxy authorization.
     */
    public void setHttpProxy(String url, String username, String password)
    {
        setHttpProxy(url);
        m_proxyAuthorization = Base64.getEncoder().encodeToString(
            (username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void enable(RT_Feature feature)
    {
        m_features.add(feature);
    }

    public void setNotifyHandler(NotifyHandler handler)
    {
        m_notifyHandler = handler;
    }

    public void setControlHandler(ControlHandler handler)
    {
        m_controlHandler = handler;
    }

    /**
     * @return the names of the services the server offers now
     */
    public List<String> getServices()
    {
        return new ArrayList<String>(m_services);
    }

    /**
     * Connects, logs in, takes the service list and starts the network thread, which connects
     * again whenever the connection is lost, until disconnect().
     *
     * @throws LoginException
     *             when the server refuses the login
     */
    public void connect() throws IOException, LoginException
    {
        m_disconnected = false;
        open();
        m_thread = new Thread(new Runnable() {
            public void run()
            {
                runNetwork();
            }
        }, "RT_Consumer " + m_host);
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * Closes the connection and ends the network thread. A second call does nothing more.
     */
    public void disconnect()
    {
        m_disconnected = true;
        if (m_thread != null)
            m_thread.interrupt();
        closeSocket();
    }

    public Subscription request(RT_Request request, MessageHandler handler)
    {
        Subscription sub = new Subscription(request, handler);
        m_subscriptions.put(sub.m_id, sub);
        sub.send();
        return sub;
    }

    /**
     * Runs the queued handler calls on the caller's thread.
     */
    public void dispatch()
    {
        for (Runnable event; (event = m_events.poll()) != null;)
            event.run();
    }

    private void open() throws IOException, LoginException
    {
        int port;
        try {
            port = Integer.parseInt(m_port);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid port: " + m_port);
        }
        LOGGER.info("Connecting to " + m_host + ":" + port + (m_proxyUrl == null ? "" : " through " + m_proxyUrl));
        URL proxy = m_proxyUrl == null ? null : new URL(m_proxyUrl);
        Socket socket = proxy == null ? new Socket(m_host, port)
            : new Socket(proxy.getHost(), proxy.getPort() == -1 ? proxy.getDefaultPort() : proxy.getPort());
        try {
            m_reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            m_writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            if (proxy != null) {
                m_writer.print("CONNECT " + m_host + ":" + port + " HTTP/1.1\r\nHost: " + m_host + ":" + port + "\r\n"
                    + (m_proxyAuthorization == null ? "" : "Proxy-Authorization: Basic " + m_proxyAuthorization + "\r\n")
                    + "\r\n");
                m_writer.flush();
                String status = m_reader.readLine();
                if (status == null || !status.matches("HTTP/\\S+ 200\\b.*"))
                    throw new IOException("Proxy refused: " + status);
                for (String header; (header = m_reader.readLine()) != null && !header.isEmpty();)
                    LOGGER.fine("Proxy: " + header);
            }
            m_socket = socket;
            send(m_keyId == null ? m_login : otpLogin());
            String reply = m_reader.readLine();
            if (reply == null)
                throw new IOException("Connection closed by " + m_host);
            String[] words = reply.split("\t", -1);
            if (words[0].equals("REFUSED"))
                throw new LoginException(words[1]);
            m_services = new CopyOnWriteArrayList<String>(Arrays.asList(words).subList(1, words.length));
        } catch (IOException | LoginException e) {
            socket.close();
            throw e;
        }
    }

    private String[] otpLogin() throws IOException
    {
        String key = m_key;
        long counter;
        if (key == null) {
            Path file = Paths.get(m_keyDir, m_keyId + ".data");
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            key = lines.get(0).trim();
            counter = Long.parseLong(lines.get(1).trim());
            Files.write(file, Arrays.asList(key, String.valueOf(counter + 1)), StandardCharsets.UTF_8);
        } else {
            counter = m_counter;
            m_counter = counter + 1;
        }
        return new String[] {"OTP_LOGIN", m_serialNumber, m_keyId, hotp(key, counter),
            String.valueOf(m_sharedAccount), String.valueOf(m_allowOtpOver64Mb), RT_Version.VERSION_STRING};
    }

    /**
     * @return the 6 digit HOTP (RFC 4226) of the hex key and the counter
     */
    static String hotp(String hexKey, long counter)
    {
        byte[] key = new byte[hexKey.length() / 2];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format("%06d", binary % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(String... words)
    {
        PrintWriter writer = m_writer;
        synchronized (writer) {
            writer.println(String.join("\t", words));
        }
    }

    private void closeSocket()
    {
        try {
            if (m_socket != null)
                m_socket.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Closing the connection", e);
        }
    }

    private void runNetwork()
    {
        while (true) {
            try {
                for (String line; (line = m_reader.readLine()) != null;)
                    receive(line.split("\t", -1));
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Reading from " + m_host, e);
            }
            closeSocket();
            if (m_disconnected)
                return;
            LOGGER.warning("Lost connection to " + m_host + ", retrying");
            m_services = new ArrayList<String>();
            control(new RT_Message("DISCONNECTED"));
            while (true) {
                try {
                    Thread.sleep(RETRY_MILLIS);
                    if (m_disconnected)
                        return;
                    open();
                    break;
                } catch (InterruptedException e) {
                    return;
                } catch (IOException | LoginException e) {
                    LOGGER.info("Connecting again to " + m_host + " failed: " + e);
                }
            }
            if (m_disconnected) {
                closeSocket();
                return;
            }
            LOGGER.info("Connected again to " + m_host);
            control(new RT_Message("CONNECTED"));
            for (Subscription sub : m_subscriptions.values())
                sub.send();
        }
    }

    private void receive(String[] words)
    {
        if (words[0].startsWith("SERVICE_")) {
            RT_Message msg = new RT_Message(words[0]);
            for (short i = 1; i < words.length; i++) {
                msg.setField(i, words[i]);
                if (words[0].equals("SERVICE_ENABLE"))
                    m_services.add(words[i]);
                else
                    m_services.remove(words[i]);
            }
            control(msg);
            return;
        }
        final Subscription sub = m_subscriptions.get(Integer.parseInt(words[1]));
        if (sub == null)
            return; // cancelled
        final RT_Message msg = new RT_Message(sub.m_request.m_key);
        if (words[0].equals("STALE") || words[0].equals("CLOSED")) {
            msg.m_stale = words[0].equals("STALE");
            msg.m_closed = !msg.m_stale;
            msg.m_staleReason = words[2];
        } else if (words[0].equals("ERROR")) {
            msg.m_error = Integer.parseInt(words[2]);
            msg.m_errorDescription = words[3];
            msg.m_closed = true;
        } else {
            msg.m_response = words[0].equals("RESPONSE");
            if (msg.m_response) {
                msg.m_permissions = words[2];
                sub.m_image = new RT_Message(msg.getKey());
            }
            for (int i = 3; i < words.length; i++) {
                int equals = words[i].indexOf('=');
                short fid = Short.parseShort(words[i].substring(0, equals));
                msg.setField(fid, words[i].substring(equals + 1));
                sub.m_image.setField(fid, msg.getField(fid));
            }
            for (RT_Feature feature : m_features)
                feature.process(sub.m_image, msg);
        }
        post(new Runnable() {
            public void run()
            {
                if (!sub.m_cancelled)
                    sub.m_handler.onMessage(sub, msg);
            }
        });
    }

    private void control(final RT_Message msg)
    {
        post(new Runnable() {
            public void run()
            {
                ControlHandler handler = m_controlHandler;
                if (handler != null)
                    handler.onControl(msg.count() > 1, msg);
            }
        });
    }

    private void post(Runnable event)
    {
        m_events.add(event);
        NotifyHandler handler = m_notifyHandler;
        if (handler != null)
            handler.onNotify();
    }
};
