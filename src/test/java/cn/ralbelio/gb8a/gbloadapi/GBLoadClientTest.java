package cn.ralbelio.gb8a.gbloadapi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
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

    @Rule
    public TemporaryFolder m_dataDir = new TemporaryFolder();
    private GBLoadClient m_client = new GBLoadClient();
    private int m_port;

    // starts the stand-in with 3 nodes, the hash column id for db.hashed, and the extra arguments
    private void startServer(String... extra) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("0", m_dataDir.getRoot().getPath(), "3", "db.hashed=id"));
        args.addAll(Arrays.asList(extra));
        GBLoadServer server = new GBLoadServer(args.toArray(new String[0]));
        Thread thread = new Thread(server);
        thread.setDaemon(true);
        thread.start();
        m_port = server.getPort();
    }

    private Statement connectAndStart(String table, String... serverArgs) throws Exception {
        startServer(serverArgs);
        m_client.connect(HOST, m_port, "user", "password");
        return m_client.startLoad("db", table, Arrays.asList("id", "name"));
    }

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
        File file = new File(m_dataDir.getRoot(), "db." + table + "_" + part);
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    @Test
    public void rowsOfFailedOverPartAreCommitted() throws Exception {
        Statement stmt = connectAndStart("plain", "down=2");
        for (int i = 0; i < 6; i++) {
            assertEquals(0, stmt.addRow(row(stmt, "k" + i, "v" + i)));
        }
        assertEquals(0, m_client.commit());
        assertEquals(Arrays.asList("'k0'|'v0'", "'k3'|'v3'"), committed("plain", "n1"));
        assertEquals(Arrays.asList("'k1'|'v1'", "'k4'|'v4'"), committed("plain", "n2"));
        assertEquals(Arrays.asList("'k2'|'v2'", "'k5'|'v5'"), committed("plain", "n3"));
    }
}
