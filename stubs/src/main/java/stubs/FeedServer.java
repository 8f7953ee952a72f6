/*
 * STAND-IN: a small stand-in for the feed's server (Enterprise and Workstation), which can't be
 * had here, so that com.telsaren.rt.RT_Consumer and SwingQuote run against something real over
 * TCP. It is not the real server and speaks only this project's own line protocol:
 *
 * UTF-8 lines of tab-separated words.
 *   client: LOGIN user password version | OTP_LOGIN serial keyId password sharedAccount
 *           allowOtpOver64Mb version | WORKSTATION version; then
 *           REQUEST id service key delegated delegatedUser ipAddresses | CANCEL id
 *   server: SERVICES name... (login taken) | REFUSED reason; then
 *           RESPONSE id permissions fid=value... | UPDATE id "" fid=value... | STALE id reason |
 *           CLOSED id reason | ERROR id code description | SERVICE_ENABLE name |
 *           SERVICE_DISCONNECT name
 *
 * Usage: java stubs.FeedServer port datafile [--login user:password]
 * Records come from the data file, then from standard input, a line each, words split by spaces:
 *   service key permissions fid=value...   defines a record (its first line)
 *   service key fid=value...               updates it, pushed to its subscribers
 *   STALE service key reason | CLOSED service key reason
 *   ENABLE service | DISCONNECT service
 * With --login every other Enterprise login is refused; otherwise every login is taken.
 * Each line a client sends is printed.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedServer
{
    private static class Record
    {
        final String m_permissions;
        final Map<String, String> m_fields = new LinkedHashMap<String, String>();

        Record(String permissions)
        {
            m_permissions = permissions;
        }
    }

    private class Client
    {
        final Socket m_socket;
        final PrintWriter m_out;
        final Map<String, Record> m_subscriptions = new HashMap<String, Record>();

        Client(Socket socket) throws IOException
        {
            m_socket = socket;
            m_out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void serve()
        {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    System.out.println(m_socket.getRemoteSocketAddress() + " > " + line);
                    receive(this, line.split("\t", -1));
                }
            } catch (IOException e) {
                System.out.println(m_socket.getRemoteSocketAddress() + " closed: " + e.getMessage());
            } finally {
                close(this);
            }
        }
    }

    private final ServerSocket m_server;
    private final String m_login;
    private final Map<String, Record> m_records = new HashMap<String, Record>();
    private final Set<String> m_services = new LinkedHashSet<String>();
    private final List<Client> m_clients = new ArrayList<Client>();

    /**
     * Listens on the port (0 for any free one) of this machine.
     *
     * @param login
     *            user:password, the one Enterprise login taken, or null to take all
     */
    public FeedServer(int port, String login) throws IOException
    {
        m_server = new ServerSocket(port);
        m_login = login;
        new Thread(new Runnable() {
            public void run()
            {
                accept();
            }
        }, "FeedServer").start();
    }

    public int getPort()
    {
        return m_server.getLocalPort();
    }

    private void accept()
    {
        try {
            while (true) {
                final Client client = new Client(m_server.accept());
                Thread thread = new Thread(new Runnable() {
                    public void run()
                    {
                        client.serve();
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * Stops listening and drops every client.
     */
    public synchronized void close() throws IOException
    {
        m_server.close();
        for (Client client : new ArrayList<Client>(m_clients))
            close(client);
    }

    private synchronized void close(Client client)
    {
        m_clients.remove(client);
        try {
            client.m_socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private synchronized void receive(Client client, String[] words)
    {
        if (words[0].equals("REQUEST")) {
            Record record = m_services.contains(words[2]) ? m_records.get(words[2] + " " + words[3]) : null;
            if (record == null) {
                client.m_out.println("ERROR\t" + words[1] + "\t2\tUnknown record " + words[2] + "::" + words[3]);
                return;
            }
            client.m_subscriptions.put(words[1], record);
            client.m_out.println("RESPONSE\t" + words[1] + "\t" + record.m_permissions + fields(record.m_fields));
        } else if (words[0].equals("CANCEL")) {
            client.m_subscriptions.remove(words[1]);
        } else if (m_login == null || words[0].equals("WORKSTATION")
            || (words[0].equals("LOGIN") && m_login.equals(words[1] + ":" + words[2]))) {
            m_clients.add(client);
            client.m_out.println("SERVICES" + (m_services.isEmpty() ? "" : "\t" + String.join("\t", m_services)));
        } else {
            client.m_out.println("REFUSED\tIncorrect username or password");
            close(client);
        }
    }

    private static String fields(Map<String, String> fields)
    {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet())
            line.append('\t').append(field.getKey()).append('=').append(field.getValue());
        return line.toString();
    }

    /**
     * Takes one line of the data file's form.
     */
    public synchronized void feed(String line)
    {
        String[] words = line.trim().split("\\s+", 4);
        if (words[0].isEmpty() || words[0].startsWith("#"))
            return;
        if (words[0].equals("ENABLE") || words[0].equals("DISCONNECT")) {
            if (words[0].equals("ENABLE"))
                m_services.add(words[1]);
            else
                m_services.remove(words[1]);
            for (Client client : m_clients)
                client.m_out.println("SERVICE_" + words[0] + "\t" + words[1]);
            return;
        }
        if (words[0].equals("STALE") || words[0].equals("CLOSED")) {
            push(record(words[1] + " " + words[2]), words[0], words.length > 3 ? words[3] : "", words[0].equals("CLOSED"));
            return;
        }
        words = line.trim().split("\\s+");
        Record record = m_records.get(words[0] + " " + words[1]);
        boolean update = record != null;
        if (!update) {
            record = new Record(words[2]);
            m_records.put(words[0] + " " + words[1], record);
            m_services.add(words[0]);
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (int i = update ? 2 : 3; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            if (equals < 1)
                throw new IllegalArgumentException("Not fid=value: " + words[i]);
            fields.put(words[i].substring(0, equals), words[i].substring(equals + 1));
        }
        record.m_fields.putAll(fields);
        if (update)
            push(record, "UPDATE", fields(fields), false);
    }

    private Record record(String name)
    {
        Record record = m_records.get(name);
        if (record == null)
            throw new IllegalArgumentException("No record " + name);
        return record;
    }

    private void push(Record record, String kind, String text, boolean close)
    {
        for (Client client : m_clients) {
            for (Iterator<Map.Entry<String, Record>> subs = client.m_subscriptions.entrySet().iterator(); subs.hasNext();) {
                Map.Entry<String, Record> sub = subs.next();
                if (sub.getValue() == record) {
                    client.m_out.println(kind + "\t" + sub.getKey() + "\t" + text);
                    if (close)
                        subs.remove();
                }
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2) {
            System.err.println("Usage: java stubs.FeedServer port datafile [--login user:password]");
            System.exit(2);
        }
        FeedServer server = new FeedServer(Integer.parseInt(args[0]),
            args.length > 3 && args[2].equals("--login") ? args[3] : null);
        System.out.println("Listening on port " + server.getPort());
        BufferedReader data = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (BufferedReader reader : new BufferedReader[] {data, input}) {
            for (String line; (line = reader.readLine()) != null;) {
                try {
                    server.feed(line);
                } catch (RuntimeException e) {
                    System.out.println("Not taken: " + line + ": " + e.getMessage());
                }
            }
        }
    }
}
