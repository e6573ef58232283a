/*
 * Exercises GBLoadClient, Statement and Row end to end against a GBLoadServer run on a daemon
 * thread over loopback, then checks the load by reading the files that server appends committed
 * rows to. Every test except the hash check starts its own three-node server in a fresh temporary
 * folder, so the committed rows of part n1, n2 or n3 land in db.TABLE_PART there. Most tests
 * connect, call startLoad for columns id and name, add rows, commit, then compare files or error
 * counts. Table db.hashed is routed by a hash of id, and db.plain is not.
 */
package cn.ralbelio.gb8a.gbloadapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.GBLoadServer;

public class GBLoadClientTest {
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * A new folder for each test, and it is the server's DATADIR, so no files are left over from
     * another test.
     */
    @Rule
    public TemporaryFolder m_dataDir = new TemporaryFolder();
    /**
     * JUnit 4 builds a new instance for each test method, so every test starts with an unconnected
     * client.
     */
    private GBLoadClient m_client = new GBLoadClient();
    private int m_port;

    // starts the stand-in with 3 nodes, the hash column id for db.hashed, and the extra arguments
    private void startServer(String... extra) throws Exception {
        // Port 0 lets the system pick a free port, and db.hashed=id makes the server report id as
        // that table's hash column, while db.plain gets none.
        List<String> args = new ArrayList<String>(Arrays.asList("0", m_dataDir.getRoot().getPath(), "3", "db.hashed=id"));
        args.addAll(Arrays.asList(extra));
        // The constructor already binds the socket, so getPort is valid before the thread accepts,
        // and an early connect waits in the backlog.
        GBLoadServer server = new GBLoadServer(args.toArray(new String[0]));
        Thread thread = new Thread(server);
        // The server loops on accept without end, so a daemon thread keeps it from holding the JVM
        // open.
        thread.setDaemon(true);
        thread.start();
        m_port = server.getPort();
    }

    private Statement connectAndStart(String table, String... serverArgs) throws Exception {
        startServer(serverArgs);
        m_client.connect(HOST, m_port, "user", "password");
        return m_client.startLoad("db", table, Arrays.asList("id", "name"));
    }

    /**
     * Values go only through appendValue, never appendNull, and passing fewer values than the
     * columns builds a short row on purpose.
     */
    private static Row row(Statement stmt, String... values) throws GBLoadException {
        Row row = new Row(stmt);
        row.beginRow();
        for (String value : values) {
            row.appendValue(value);
        }
        row.endRow();
        return row;
    }

    // the committed rows of one table part, as the stand-in wrote them
    private List<String> committed(String table, String part) throws Exception {
        // A part that was never committed has no file, which reads as no rows.
        File file = new File(m_dataDir.getRoot(), "db." + table + "_" + part);
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    // the committed rows of all three table parts, sorted
    private List<String> allCommitted(String table) throws Exception {
        List<String> rows = new ArrayList<String>();
        for (int i = 1; i <= 3; i++) {
            rows.addAll(committed(table, "n" + i));
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void connectsThroughListAndLoadsByHash() throws Exception {
        startServer();
        // A name under .invalid never resolves, so connect must skip it and still return 0 through
        // the second host.
        ArrayList<String> hosts = new ArrayList<String>(Arrays.asList("no-such-host.invalid", HOST));
        assertEquals(0, m_client.connect(hosts, m_port, "user", "password"));
        Statement stmt = m_client.startLoad("db", "hashed", Arrays.asList("id", "name"));
        for (int i = 0; i < 6; i++) {
            // The second value holds the delimiter, a quote, a backslash and a newline, so each
            // must be escaped; the server splits rows on newlines.
            assertEquals(0, stmt.addRow(row(stmt, "k" + i, "a|b'c\\d\ne" + i)));
        }
        assertEquals(0, m_client.commit());

        assertEquals(6, allCommitted("hashed").size());
        for (int i = 0; i < 6; i++) {
            // The server maps bucket b to node b % 3, and node i holds part n(i+1), so bucket 7,
            // for example, must land in part n2.
            long bucket = SockUtil.CRC32(("k" + i).getBytes()) % GBLoadClient.clusterHashTableSize;
            List<String> part = committed("hashed", "n" + (bucket % 3 + 1));
            // For i = 0 the expected line is 'k0'|'a\|b\'c\\d\ne0'. Exactly one hit in the
            // computed part, with six rows in all, means no row went elsewhere or twice.
            assertEquals(1, Collections.frequency(part, "'k" + i + "'|'a\\|b\\'c\\\\d\\ne" + i + "'"));
        }
        assertEquals(0, m_client.disconnect());
    }

    @Test
    public void reconnectsAfterDisconnect() throws Exception {
        startServer();
        ArrayList<String> hosts = new ArrayList<String>(Arrays.asList(HOST));
        assertEquals(0, m_client.connect(hosts, m_port, "user", "password"));
        m_client.startLoad("db", "hashed", Arrays.asList("id", "name"));
        assertEquals(0, m_client.disconnect());

        assertEquals(0, m_client.connect(hosts, m_port, "user", "password"));
        Statement stmt = m_client.startLoad("db", "plain", Arrays.asList("id", "name"));
        assertEquals(0, stmt.addRow(row(stmt, "k", "v")));
        assertEquals(0, m_client.commit());
        assertEquals(0, m_client.disconnect());
        assertEquals(Arrays.asList("'k'|'v'"), allCommitted("plain"));

        // The single-host overload of connect must also work after a disconnect.
        assertEquals(0, m_client.connect(HOST, m_port, "user", "password"));
        assertNotNull(m_client.startLoad("db", "plain", Arrays.asList("id", "name")));
        assertEquals(0, m_client.disconnect());
    }

    // values as SuperFastHash gives them, which reads 16-bit words unsigned
    @Test
    public void hashOfBytesFrom0x80ReadsWordsUnsigned() throws Exception {
        // Three é in UTF-8 make six bytes, each 0x80 or more.
        assertEquals(3608642762L, SockUtil.CRC32("\u00e9\u00e9\u00e9".getBytes(StandardCharsets.UTF_8)));
        // "a" plus é gives three bytes, an odd count.
        assertEquals(3822699867L, SockUtil.CRC32("a\u00e9".getBytes(StandardCharsets.UTF_8)));
        // In ISO-8859-1, é is a single byte.
        assertEquals(1776944832L, SockUtil.CRC32("\u00e9".getBytes(StandardCharsets.ISO_8859_1)));
    }

    // a table part that answers PREP with an empty PACK
    @Test
    public void prepareFailsOnEmptyAck() throws Exception {
        startServer();
        // A node socket of its own on a free port, with a backlog of 1 for the Statement's one
        // connection to part n1. Management calls still go to the regular server.
        ServerSocket node = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket sock = node.accept()) {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                // Reads one whole frame (command, big-endian length, then data) before replying.
                in.readFully(new byte[4]);
                in.readFully(new byte[in.readInt()]);
                // The reply is PACK with a zero length and no data, whereas the server's own PACK
                // carries an 8-byte session id and a 4-byte status.
                sock.getOutputStream().write("PACK\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // the test fails on prepare's result
            }
        });
        thread.setDaemon(true);
        thread.start();
        // ClusterNode is an inner class, so it is built through a GBLoadClient instance.
        GBLoadClient.ClusterNode cn = m_client.new ClusterNode();
        cn.IP = HOST;
        cn.port = node.getLocalPort();
        cn.dpname = "n1";
        // State 1 is what the server's node list gives a node that is up.
        cn.State = 1;
        Statement stmt = new Statement("db", "plain", Arrays.asList("id", "name"), "",
                Collections.singletonMap(0, cn), null);
        stmt.setManagementSock(new Socket(HOST, m_port), null);
        // With no session id in the reply, prepare must return -1 rather than throw.
        assertEquals(-1, stmt.prepare());
        node.close();
    }

    @Test
    public void addRowsSpreadsBatchOverAllParts() throws Exception {
        Statement stmt = connectAndStart("plain");
        List<Row> rows = new ArrayList<Row>();
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            rows.add(row(stmt, "k" + i, "v" + i));
            expected.add("'k" + i + "'|'v" + i + "'");
        }
        assertEquals(0, stmt.addRows(rows));
        assertEquals(0, m_client.commit());

        // k0 to k5 sort in the order they were built, so the sorted files must equal expected as
        // built.
        assertEquals(expected, allCommitted("plain"));
        for (int i = 1; i <= 3; i++) {
            assertFalse(committed("plain", "n" + i).isEmpty());
        }
    }

    @Test
    public void rolledBackRowsAreNotCommitted() throws Exception {
        Statement stmt = connectAndStart("hashed");
        assertEquals(0, stmt.addRow(row(stmt, "k", "rolled back")));
        // Rollback drops the server's session rows unwritten, and the statement must still take
        // rows afterwards.
        assertEquals(0, m_client.rollback());
        assertEquals(0, stmt.addRow(row(stmt, "k", "committed")));
        assertEquals(0, m_client.commit());

        assertEquals(Arrays.asList("'k'|'committed'"), allCommitted("hashed"));
    }

    @Test
    public void rowWithMissingValueIsAnErrorRow() throws Exception {
        Statement stmt = connectAndStart("plain");
        // The row built from "short" has one value for two columns, so the server keeps it as an
        // error row of db.plain while the rows around it still load.
        assertEquals(0, stmt.addRows(Arrays.asList(row(stmt, "k1", "v1"), row(stmt, "short"), row(stmt, "k2", "v2"))));
        assertEquals(0, m_client.commit());

        assertEquals(1, stmt.getDataErrorCount("db", "plain"));
        assertEquals("'short'\n", stmt.getDataErrorContent(10));
        assertEquals(Arrays.asList("'k1'|'v1'", "'k2'|'v2'"), allCommitted("plain"));
    }

    @Test
    public void rowWritesNullAndChangedDelimiterAndRefusesMisuse() throws Exception {
        Statement stmt = connectAndStart("plain");
        Row row = new Row(stmt);
        // With ',' as the delimiter, a comma inside a value is escaped and values are joined by
        // commas, giving 'a\,b',\N with NULL unquoted.
        row.setDelimiter(',');
        row.beginRow();
        row.appendValue("a,b");
        row.appendNull();
        row.endRow();
        assertEquals(0, stmt.addRow(row));
        assertEquals(0, m_client.commit());
        assertEquals(Arrays.asList("'a\\,b',\\N"), allCommitted("plain"));

        Row misused = new Row(stmt);
        // endRow or appendValue before beginRow throws, and so does a second beginRow.
        assertThrows(GBLoadException.class, () -> misused.endRow());
        assertThrows(GBLoadException.class, () -> misused.appendValue("v"));
        misused.beginRow();
        assertThrows(GBLoadException.class, () -> misused.beginRow());
    }

    // a frame's length counts the bytes it sends: a table's name, a row in its own encoding
    @Test(timeout = 10000)
    public void nonAsciiTableAndRowsAreLoaded() throws Exception {
        Statement stmt = connectAndStart("\u8868");
        Row row = new Row(stmt);
        // In GBK this row's byte count differs from its UTF-8 count.
        row.setEncoding("GBK");
        row.beginRow();
        row.appendValue("\u4e2d");
        row.appendValue("v");
        row.endRow();
        assertEquals(0, stmt.addRow(row));
        // The same Row is sent again together with a UTF-8 row, so one batch mixes both encodings.
        assertEquals(0, stmt.addRows(Arrays.asList(row, row(stmt, "k", "v"))));
        assertEquals(0, m_client.commit());
        assertEquals(3, allCommitted("\u8868").size());
    }

    @Test
    public void releasedStatementRefusesRowsAndCommit() throws Exception {
        Statement stmt = connectAndStart("plain");
        Row row = row(stmt, "k", "v");
        // After release, the statement must refuse both rows and commit with GBLoadException.
        m_client.release(stmt);
        assertThrows(GBLoadException.class, () -> stmt.addRow(row));
        assertThrows(GBLoadException.class, () -> stmt.commit());
    }

    @Test
    public void rowsOfFailedOverPartAreCommitted() throws Exception {
        // down=2 marks the third node invalid in the node list and its two part copies invalid in
        // the table state, so part n3 is reached through node 0, which holds its copy.
        Statement stmt = connectAndStart("plain", "down=2");
        for (int i = 0; i < 6; i++) {
            assertEquals(0, stmt.addRow(row(stmt, "k" + i, "v" + i)));
        }
        assertEquals(0, m_client.commit());
        // Unhashed rows must go to the parts in turn, row i to n(i % 3 + 1), in the order added.
        // Part n3 still gets k2 and k5, because the server names files by part, not by node.
        assertEquals(Arrays.asList("'k0'|'v0'", "'k3'|'v3'"), committed("plain", "n1"));
        assertEquals(Arrays.asList("'k1'|'v1'", "'k4'|'v4'"), committed("plain", "n2"));
        assertEquals(Arrays.asList("'k2'|'v2'", "'k5'|'v5'"), committed("plain", "n3"));
    }
}
