/*
 * Stand-in for the load service of a GBase 8a MPP cluster, which can't be had here: it is
 * not the cluster. It speaks the protocol that GBLoadClient, Statement and SockUtil write
 * and read, on the loopback address only: the management calls (node list, hash table,
 * table metadata and state) and the load sessions of each table part. Committed rows are
 * appended, as received, to DATADIR/db.table_dpname; rows that don't parse are kept as
 * error rows of their table part.
 *
 * Start: java stubs/GBLoadServer.java PORT DATADIR NODES [db.table=hashcolumn ...] [down=K]
 * Node i holds table part n(i+1) and a copy of the previous node's part; with down=K,
 * node K and its copies are marked invalid, so its part is served from the next node.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GBLoadServer implements Runnable {
    private static final int HASH_TABLE_SIZE = 65536;

    private static class Session {
        String part;
        int columns;
        List<String> rows = new ArrayList<String>();
    }

    private final ServerSocket m_serverSock;
    private final File m_dataDir;
    private final int m_nodes;
    private int m_down = -1;
    private final Map<String, String> m_hashColumns = new HashMap<String, String>();
    private final Map<Long, Session> m_sessions = new HashMap<Long, Session>();
    private final Map<String, List<String>> m_errorRows = new HashMap<String, List<String>>();
    private long m_lastId = 0;

    public GBLoadServer(String... args) throws IOException {
        m_dataDir = new File(args[1]);
        m_dataDir.mkdirs();
        m_nodes = Integer.parseInt(args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv[0].equals("down")) {
                m_down = Integer.parseInt(kv[1]);
            } else {
                m_hashColumns.put(kv[0], kv[1]);
            }
        }
        m_serverSock = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return m_serverSock.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/GBLoadServer.java PORT DATADIR NODES [db.table=hashcolumn ...] [down=K]");
            System.exit(2);
        }
        GBLoadServer server = new GBLoadServer(args);
        System.out.println("GBLoadServer listening on " + server.m_serverSock.getLocalSocketAddress());
        server.run();
    }

    public void run() {
        while (true) {
            final Socket sock;
            try {
                sock = m_serverSock.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    serve(sock);
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    // one connection: a frame is a 4-byte command, a 4-byte big-endian length, then the data
    private void serve(Socket sock) {
        try {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                byte[] command = new byte[4];
                in.readFully(command);
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                String ack = answer(new String(command, StandardCharsets.US_ASCII), ByteBuffer.wrap(data), sock,
                        new DataOutputStream(reply));
                if (ack == null) {
                    break;
                }
                ByteBuffer frame = ByteBuffer.allocate(8 + reply.size());
                frame.put(ack.getBytes(StandardCharsets.US_ASCII)).putInt(reply.size()).put(reply.toByteArray());
                out.write(frame.array());
                if (ack.equals("EACK")) {
                    break;
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            System.out.println("connection error: " + e.getMessage());
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // writes the reply's data and returns its command, or null for a command it doesn't know
    private synchronized String answer(String command, ByteBuffer data, Socket sock, DataOutputStream reply)
            throws IOException {
        String text = new String(data.array(), StandardCharsets.UTF_8);
        switch (command) {
        case "NLST":
            StringBuilder nodes = new StringBuilder();
            for (int i = 0; i < m_nodes; i++) {
                nodes.append(i == 0 ? "" : ",").append(sock.getLocalAddress().getHostAddress());
                nodes.append(",n").append(i + 1).append(',').append(i == m_down ? 0 : 1);
            }
            reply.write(nodes.toString().getBytes(StandardCharsets.UTF_8));
            return "NACK";
        case "HTAB":
            for (int b = 0; b < HASH_TABLE_SIZE; b++) {
                reply.writeInt(b);
                reply.writeInt(b % m_nodes);
            }
            return "HACK";
        case "TMET":
            String hashColumn = m_hashColumns.get(text.replaceFirst(",", "."));
            if (hashColumn != null) {
                reply.write(hashColumn.getBytes(StandardCharsets.UTF_8));
            }
            return "TACK";
        case "TSTA":
            for (int i = 0; i < m_nodes; i++) {
                for (int part : new int[] { i, (i + m_nodes - 1) % m_nodes }) {
                    reply.writeInt(i);
                    reply.write(("n" + (part + 1) + ",").getBytes(StandardCharsets.UTF_8));
                    reply.writeInt(i == m_down ? 1 : 0);
                }
            }
            return "TSAK";
        case "PREP":
            String[] fields = text.split(",");
            Session session = new Session();
            session.part = fields[0] + "." + fields[1];
            session.columns = fields.length - 3;
            m_sessions.put(++m_lastId, session);
            reply.writeLong(m_lastId);
            reply.writeInt(0);
            return "PACK";
        case "DATA":
            session = m_sessions.get(data.getLong());
            if (session != null) {
                String rows = new String(data.array(), 8, data.limit() - 8, StandardCharsets.UTF_8);
                for (String row : rows.isEmpty() ? new String[0] : rows.split("\n")) {
                    if (countValues(row) == session.columns) {
                        session.rows.add(row);
                    } else {
                        errorRows(session.part).add(row);
                        System.out.println("error row in " + session.part + ": " + row);
                    }
                }
            }
            reply.writeInt(session == null ? -1 : 0);
            return "DACK";
        case "COMT":
        case "ROLK":
            boolean commit = command.equals("COMT");
            session = m_sessions.get(data.getLong());
            if (session != null) {
                if (commit) {
                    FileOutputStream file = new FileOutputStream(new File(m_dataDir, session.part), true);
                    try {
                        for (String row : session.rows) {
                            file.write((row + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    } finally {
                        file.close();
                    }
                }
                System.out.println((commit ? "commit " : "rollback ") + session.part + ": " + session.rows.size() + " rows");
                session.rows.clear();
            }
            reply.writeInt(session == null ? -1 : 0);
            return commit ? "CACK" : "RACK";
        case "CEDT":
            reply.writeInt(errorRows(text.replaceFirst(",", ".")).size());
            return "CECK";
        case "ECNT":
            String part = new String(data.array(), 0, data.limit() - 5, StandardCharsets.UTF_8);
            List<String> errors = errorRows(part.replaceFirst(",", "."));
            int lines = data.getInt(data.limit() - 4);
            for (int i = 0; i < errors.size() && i < lines; i++) {
                reply.write((errors.get(i) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return "ECAK";
        case "EXIT":
            reply.writeInt(0);
            return "EACK";
        default:
            System.out.println("unknown command: " + command);
            return null;
        }
    }

    private List<String> errorRows(String part) {
        List<String> rows = m_errorRows.get(part);
        if (rows == null) {
            rows = new ArrayList<String>();
            m_errorRows.put(part, rows);
        }
        return rows;
    }

    // the number of values in a row as Row writes it ('...' with backslash escapes, or \N,
    // separated by one delimiter character), or -1 when it doesn't parse
    private static int countValues(String row) {
        int count = 0;
        int i = 0;
        char delimiter = 0;
        while (true) {
            if (row.startsWith("\\N", i)) {
                i += 2;
            } else if (row.startsWith("'", i)) {
                for (i++; i < row.length() && row.charAt(i) != '\''; i++) {
                    if (row.charAt(i) == '\\') {
                        i++;
                    }
                }
                if (i++ >= row.length()) {
                    return -1;
                }
            } else {
                return -1;
            }
            count++;
            if (i == row.length()) {
                return count;
            }
            if (delimiter != 0 && row.charAt(i) != delimiter) {
                return -1;
            }
            delimiter = row.charAt(i++);
        }
    }
}
