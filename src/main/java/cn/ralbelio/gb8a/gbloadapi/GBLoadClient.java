/*
 * Keeps one management socket to a load server, the cluster layout that server reports, and the
 * load statements started on it, keyed by database and table. Either connect overload opens the
 * socket and then calls initClusterInfoUnlock. That method asks for the node list (NLST) and the
 * 65536-entry distribution table (HTAB), then copies the connect port onto every node. startLoad
 * builds a Statement from those shared maps plus the socket and its lock, and keeps it only if
 * prepare returns 0. commit and rollback walk the kept statements, and disconnect sends EXIT,
 * closes the socket, then releases and forgets them; methods named ...Unlock expect the caller to
 * already hold m_managementSockLock.
 */
package cn.ralbelio.gb8a.gbloadapi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * GBLoadClient Test:
 * 
 * int port = 5166; 
 * ArrayList<String> config_IPList = new ArrayList<String>();
 * String config_dbName = "default"; 
 * String config_tableName = "test_wb";
 * 
 * GBLoadClient gbc = new GBLoadClient(); 
 * gbc.connect(config_IPList, port, config_user, config_passwd);
 * ArrayList<String> columnList = new ArrayList<String>();
 * columnList.add("col1");
 * columnList.add("col2"); 
 * Statement stmt = gbc.startLoad(config_dbName, config_tableName, columnList);
 * Row row = new Row(stmt); 
 * ...
 * row.beginRow(); 
 * ...
 * row.appendValue(val); 
 * ...
 * row.endRow(); 
 * stmt.addRow(row); 
 * row.reset();
 * ... 
 * gbc.commit(); 
 * ...
 * gbc.disconnect(); 
 * Or
 * gbc.rollback(); 
 * ...
 * gbc.disconnect();
 */
public class GBLoadClient {
    private static final Logger logger = Logger.getLogger(GBLoadClient.class);
    private Socket m_managementSock = null;
    /**
     * Guards request/response exchanges on m_managementSock; connect and disconnect hold it for
     * their whole exchange, and startLoad hands it to each Statement along with the socket.
     */
    private Lock m_managementSockLock = new ReentrantLock();
    /**
     * Statements whose prepare returned 0, keyed by lower-cased "db.table"; starting a second load
     * on the same table replaces the earlier entry, so commit, rollback and release() no longer
     * reach that one.
     */
    private Map<String, Statement> stmts = new HashMap<String, Statement>();

    /**
     * One node from the NLST reply: IP, dpname and State come from the reply text, nodeIndex is
     * its 0-based position in the reply, and port stays -1 until initClusterInfoUnlock sets it.
     */
    public class ClusterNode {
        public String IP = null;
        public int port = -1;
        public String dpname = null;
        public int State;
        public int nodeIndex;
    };

    /**
     * Node index to node, filled by getClusterNodesUnlock and passed to every Statement that
     * startLoad creates.
     */
    private Map<Integer, ClusterNode> clusterNodeMap = new HashMap<Integer, ClusterNode>();
    /**
     * The HACK reply must hold exactly this many 8-byte pairs, i.e. 524288 bytes, or the table is
     * rejected.
     */
    public static final int clusterHashTableSize = 65536;

    /**
     * Maps each dp index to the node index that owns it, filled from the HACK reply; Hashtable
     * makes single get/put calls synchronized.
     */
    private Map<Integer, Integer> clusterHashTable = new Hashtable<Integer, Integer>(
            clusterHashTableSize);

    /**
     * Sends HTAB with an empty body and reads the HACK reply as 65536 big-endian (key, value) int
     * pairs. Returns 0 on success, and -1 when the length is wrong, readBytes returns null or an
     * IOException occurs, which is only logged.
     */
    private int getHashTableUnlock() {
        int rv = -1;
        try {
            m_managementSock.getOutputStream().write("HTAB".getBytes());
            // Every request is a 4-byte command followed by a 4-byte big-endian body length; zero
            // means no body follows.
            m_managementSock.getOutputStream().write(SockUtil.intToBytesB(0));

            int len = SockUtil.checkHeaderAndGetLength(m_managementSock,
                    "HACK");
            if (len != clusterHashTableSize * 8) {// key: dp index, value: node
                                                  // index
                logger.error("get cluster hash table ack error:" + len);
            } else {
                byte resp[] = SockUtil.readBytes(m_managementSock, len);
                if (resp != null) {
                    // Pair i sits at offset i*8, with the key at i*8 and the value at i*8+4; e.g.
                    // pair 2 reads bytes 16-19 and 20-23.
                    for (int i = 0; i < clusterHashTableSize; i++) {
                        clusterHashTable.put(
                                SockUtil.bytesToIntB(resp, i * 8),
                                SockUtil.bytesToIntB(resp, i * 8 + 4));
                    }
                    rv = 0;
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

        return rv;
    }

    /**
     * Sends NLST and parses the NACK body as comma-separated text in groups of three fields: IP,
     * dpname, state. Each completed group becomes a ClusterNode stored under the next index from
     * 0. Returns 0 once the body is read, and -1 on a non-positive length or null read; an
     * IOException is logged, not thrown.
     */
    private int getClusterNodesUnlock() {
        int rv = -1;
        try {
            m_managementSock.getOutputStream().write("NLST".getBytes());
            m_managementSock.getOutputStream().write(SockUtil.intToBytesB(0));

            int len = SockUtil
                    .checkHeaderAndGetLength(m_managementSock, "NACK");
            if (len <= 0) {
                logger.error("get cluster nodes error:" + len);
            } else {
                byte resp[] = SockUtil.readBytes(m_managementSock, len);
                if (resp != null) {
                    // record location
                    int headByteIndex = 0;
                    int nodeIDIndex = 0;
                    int currentIndex = 0;
                    int totalField = 3;

                    ClusterNode node = null;
                    for (int i = 0; i < len; i++) {
                        if (resp[i] == ',' || i == len - 1) {
                            if (currentIndex % totalField == 0)// IP
                            {
                                node = new ClusterNode();
                                node.IP = new String(resp, headByteIndex, i
                                        - headByteIndex);
                            } else if (currentIndex % totalField == 1)// dpname
                            {
                                assert (node != null);
                                node.dpname = new String(resp, headByteIndex, i
                                        - headByteIndex);
                            } else// state
                            {
                                assert (node != null);
                                if (i == len - 1) {
                                    node.State = Integer.parseInt(new String(
                                            resp, headByteIndex, i
                                                    - headByteIndex + 1));
                                } else {
                                    node.State = Integer.parseInt(new String(
                                            resp, headByteIndex, i
                                                    - headByteIndex));
                                }
                                node.nodeIndex = nodeIDIndex;
                                clusterNodeMap.put(nodeIDIndex, node);
                                nodeIDIndex++;
                                // Clearing node means a dpname or state that arrives before a new
                                // IP trips the assertions when they are enabled.
                                node = null;
                            }
                            headByteIndex = i + 1;
                            currentIndex++;
                        }
                    }
                    rv = 0;
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

        return rv;
    }

    /**
     * Returns 0 at once if the current socket is still connected and open. Otherwise it tries each
     * address in order on the same port and keeps the first socket that opens; a failure only
     * records its message. That last message is used in the exception thrown if m_managementSock
     * is still null after the loop. Finally it returns initClusterInfoUnlock's result.
     */
    public int connect(ArrayList<String> IPList, int port, String username,
            String password) throws GBLoadException {
        int rv = -1;
        try {
            // Holding the lock through initClusterInfoUnlock keeps other exchanges from
            // interleaving with the NLST/HTAB replies.
            m_managementSockLock.lock();
            if (m_managementSock != null && m_managementSock.isConnected()
                    && !m_managementSock.isClosed()) {
                return 0;
            }
            String errMsg = "";
            for (int i = 0; i < IPList.size(); i++) {
                String ip = IPList.get(i);
                try {
                    m_managementSock = new Socket(ip, port);
                    if (m_managementSock != null) {
                        break;
                    }
                } catch (Exception e) {
                    errMsg = e.getMessage();
                }
            }
            if (m_managementSock == null) {
                throw new GBLoadException("connect error: " + errMsg);
            }
            rv = initClusterInfoUnlock(port);
        } catch (UnknownHostException e) {
            logger.error(e.getMessage());
            logger.debug(e.getStackTrace());
            throw new GBLoadException(e.getMessage());
        } catch (IOException e) {
            logger.error(e.getMessage());
            logger.debug(e.getStackTrace());
            throw new GBLoadException(e.getMessage());
        } finally {
            m_managementSockLock.unlock();
        }
        return rv;
    }

    /**
     * Reuses an unclosed socket: it returns 0 if the socket is already connected, and otherwise
     * connects it to IP:port. A missing or closed socket is replaced by a new one before cluster
     * info is loaded.
     */
    public int connect(String IP, int port, String username, String password)
            throws GBLoadException {
        int rv = -1;
        try {
            m_managementSockLock.lock();
            if (m_managementSock != null && !m_managementSock.isClosed()) {
                if (m_managementSock.isConnected()) {
                    return 0;
                } else {
                    m_managementSock.connect(new InetSocketAddress(IP, port));
                }
            } else {
                m_managementSock = new Socket(IP, port);
            }
            rv = initClusterInfoUnlock(port);
        } catch (UnknownHostException e) {
            logger.error(e.getMessage());
            logger.debug(e.getStackTrace());
            throw new GBLoadException(e.getMessage());
        } catch (IOException e) {
            logger.debug(e.getStackTrace());
            logger.error(e.getMessage());
            throw new GBLoadException(e.getMessage());
        } finally {
            m_managementSockLock.unlock();
        }

        return rv;
    }

    /**
     * Loads the node list before the hash table, and sets every node's port to the connect port
     * only if both succeed, since NLST carries no port. On any failure it closes the socket and
     * throws, so it only ever returns 0.
     */
    private int initClusterInfoUnlock(int port) throws UnknownHostException,
            IOException, GBLoadException {
        int rv = getClusterNodesUnlock();
        if (rv == 0) {
            rv = getHashTableUnlock();
            if (rv == 0) {
                for (Map.Entry<Integer, ClusterNode> entry : clusterNodeMap
                        .entrySet()) {
                    ClusterNode node = entry.getValue();
                    node.port = port;
                }
            }
        }
        if (rv != 0) {
            m_managementSock.close();
            throw new GBLoadException("get cluster node list error.");
        }
        return rv;
    }

    /**
     * Sends EXIT and waits for EACK, whose status is not checked. It then closes the socket,
     * releases every stored statement and empties the map; an IOException is logged and rethrown,
     * and the lock is released either way.
     */
    public int disconnect() throws IOException, GBLoadException {
        int rv = -1;

        try {
            m_managementSockLock.lock();
            SockUtil.sendExit(m_managementSock);
            m_managementSock.close();
            release();
            stmts.clear();
            rv = 0;
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw e;
        } finally {
            m_managementSockLock.unlock();
        }
        return rv;
    }

    /**
     * Requires a connected, open socket. It builds a Statement from the table, columns, hash
     * column and shared cluster maps, gives it the socket and lock, then calls prepare. When
     * prepare returns 0 the statement is registered under lower-cased "db.table" and returned;
     * otherwise the result is null.
     */
    public Statement startLoad(String dbName, String tableName,
            List<String> columns, String hashColumn) throws GBLoadException {
        if (!m_managementSock.isConnected() || m_managementSock.isClosed()) {
            throw new GBLoadException(
                    "GBLoad Client has not connected to GBLoad Server.");
        }

        Statement stmt = new Statement(dbName, tableName, columns, hashColumn,
                clusterNodeMap, clusterHashTable);
        stmt.setManagementSock(m_managementSock, m_managementSockLock);
        if (stmt.prepare() == 0) {
            String key = dbName.toLowerCase() + "." + tableName.toLowerCase();
            stmts.put(key, stmt);
        } else {
            stmt = null;
        }

        return stmt;
    }

    public Statement startLoad(String dbName, String tableName,
            List<String> columns) throws GBLoadException {
        // An empty hash column name is passed when the caller names none.
        return startLoad(dbName, tableName, columns, "");
    }

    /**
     * Commits stored statements in HashMap iteration order, which is unspecified, and returns the
     * first nonzero status. Statements after that one are left uncommitted; with no statements the
     * result is 0.
     */
    public int commit() throws IOException, GBLoadException {
        Statement stmt = null;
        int rv = 0;
        for (Map.Entry<String, Statement> entry : stmts.entrySet()) {
            stmt = entry.getValue();
            rv = stmt.commit();
            if (rv != 0) {
                break;
            }
        }

        return rv;
    }

    /**
     * Same walk as commit, calling rollback and stopping at the first nonzero status.
     */
    public int rollback() throws IOException, GBLoadException {
        Statement stmt = null;
        int rv = 0;
        for (Map.Entry<String, Statement> entry : stmts.entrySet()) {
            stmt = entry.getValue();
            rv = stmt.rollback();
            if (rv != 0) {
                break;
            }
        }

        return rv;
    }

    /**
     * Releases one statement but leaves it in the map, so a later commit, rollback or release()
     * still reaches it.
     */
    public void release(Statement stmt) throws GBLoadException {
        if (stmt == null) {
            throw new GBLoadException(
                    "the Statement object should not be null.");
        }
        stmt.release();
    }

    /**
     * Releases every stored statement but keeps them in the map; disconnect clears the map
     * afterwards.
     */
    public void release() throws GBLoadException {
        for (Map.Entry<String, Statement> entry : stmts.entrySet()) {
            Statement stmt = entry.getValue();
            stmt.release();
        }
    }
}
