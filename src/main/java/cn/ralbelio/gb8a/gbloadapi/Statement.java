/*
 * Loads rows into a table whose parts live on several cluster nodes. prepare() first reads the
 * hash column and table state over a shared management socket. It then opens one socket per node,
 * sends PREP and keeps the id each node returns. addRow/addRows pick a node per row, either by
 * CRC32 of the hash value through clusterHashTable or round-robin, and send DATA frames carrying
 * that id; nodes that acknowledge are remembered for commit() or rollback(). Every operation
 * except prepare requires the PREPARED state. Each session's lock is held from a request until its
 * acknowledgement is read, which is why send() must always be paired with getResp().
 */
package cn.ralbelio.gb8a.gbloadapi;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class Statement {
	/**
	 * UNINIT until prepare() succeeds and again after release(); PREPARED is required by addRow,
	 * addRows, commit, rollback, release and the error queries.
	 */
	enum EStatementState {
		UNINIT,
		PREPARED
	}

	private final static Logger logger = Logger.getLogger(Statement.class);

	private EStatementState	m_myState;

	private String db;
	private String tab;
	private List<String> columns;
	private String hashColumn;
	/**
	 * Set by updateTableState() during prepare(); supplies the usable table part for each node.
	 */
	private SockUtil.TableState m_tableState;
	/**
	 * prepare() walks keys 0..size-1 with get(i), so the keys are expected to be exactly that
	 * contiguous range.
	 */
	private Map<Integer, GBLoadClient.ClusterNode> clusterNodeList;
	/**
	 * Maps a hash slot (CRC32 modulo GBLoadClient.clusterHashTableSize) to the node index whose
	 * session receives the row.
	 */
	private Map<Integer, Integer> clusterHashTable;
	/**
	 * Must be set through setManagementSock before prepare(), which uses it with its lock to read
	 * table metadata and state.
	 */
	private Socket m_managementSock = null;
	private Lock m_managementSockLock = null;
	/**
	 * A set, so many rows sent to one node give one commit entry; emptied after a successful
	 * commit or by rollback().
	 */
	private Set<Integer> toCommitNodes = new HashSet<Integer>(); // store in nodes that need commit or rollback
	
	public void setHashColumn(String hash) {
		this.hashColumn = hash;
	}
	
	public void setTableState(SockUtil.TableState ts) {
		this.m_tableState = ts;
	}
	
	public String getDBName() {
		return db;
	}
	
	public String getTableName() {
		return tab;
	}
	
	public void setManagementSock(Socket s, Lock l) {
		this.m_managementSock = s;
		this.m_managementSockLock = l;
	}
	
	/**
	 * Case-insensitive linear scan that stops at the first match; e.g. columns [id, Name] with
	 * hashColumn "name" gives 1, while a null hashColumn or no match gives -1.
	 */
	public int getHashColumnIndex() {
		// then find out the index of hash column
		int rv = -1;
		
		if(this.hashColumn != null) {
			for (int i=0; i < this.columns.size(); i ++) {
				if (this.columns.get(i).compareToIgnoreCase(this.hashColumn) == 0) {
					rv = i;
					break;
				}
			}
		}
		
		return rv;
	}
	
	/**
	 * Only stores references; nothing connects until prepare(), which also replaces hashColumn
	 * with the value read from table metadata.
	 */
	public Statement(String db, String tab, List<String> columns, String hashColumn,
			Map<Integer, GBLoadClient.ClusterNode> clusterNodeList, Map<Integer, Integer> clusterHashTable) {
		
		this.db = db;
		this.tab = tab;
		this.columns = columns;
		this.hashColumn = hashColumn;
		this.clusterNodeList = clusterNodeList;
		this.clusterHashTable = clusterHashTable;
		
		// not prepared yet
		this.m_myState = EStatementState.UNINIT;
		
	}
	
	// to store the socket connection information of mysclisrv
	// key is nodeIndex, the index of GBase 8a MPP cluster node
	// value is TablePartSession object
	class TablePartSession {
		/**
		 * The static node index i from prepare(); it is the key in m_tpSessions even when the
		 * socket goes to another node.
		 */
		public int nodeIndex;
		/**
		 * The node actually connected, taken from tps.nodeIndex, so after a switch it can differ
		 * from clusterNodeList.get(nodeIndex).
		 */
		public GBLoadClient.ClusterNode cn;
		public Socket sock;
		/**
		 * Held across a request and its acknowledgement so replies on one socket are not
		 * interleaved; being a ReentrantLock, it must be unlocked by the thread that locked it.
		 */
		public Lock sockLock;
		public SockUtil.TableState.TablePartState tps;
		/**
		 * -1 until a PACK reply supplies the id; it is sent after the length in DATA, COMT and
		 * ROLK frames.
		 */
		public long myid;
		
		public TablePartSession() {
			sockLock = new ReentrantLock();
			myid = -1;
		}
	}
	/**
	 * Keyed by static node index; filled by prepare() and emptied again if any node fails to
	 * prepare.
	 */
	private Map<Integer, TablePartSession> m_tpSessions = new HashMap<Integer, TablePartSession>();
	
	// connect to mysclisrv and prepare statement in mysclisrv
	public int prepare() throws GBLoadException {
		// 0 on success, otherwise the first non-zero PACK status or -1; an IOException is rethrown
		// as GBLoadException.
		int rv = 0;
		
		// check cluster node list
		if(this.clusterNodeList.size() == 0) {
			throw new GBLoadException("cluster node list empty.");
		}
		
		// make sure we're on right state
		if(this.m_myState != EStatementState.UNINIT) {
			throw new GBLoadException("can't to prepare statement in state: " + this.m_myState);
		}
		
		// update table metadata & table state
		updateTableMetadata();
		// Metadata comes first so hashColumn is current; the table state is needed by
		// getValidTablePart in the loop below.
		updateTableState();
		
		// build socket connection to all mysclisrv and prepare it
		for(int i=0; i<clusterNodeList.size(); i++) {
			TablePartSession tpSession = new TablePartSession();
			
			tpSession.nodeIndex = i;
			
			GBLoadClient.ClusterNode staticCn = clusterNodeList.get(i);
			
			// 找到第一个尝试的table part，如果这个节点发生了switch，则切换到可用的数据分布组上
			tpSession.tps = m_tableState.getValidTablePart(staticCn.dpname, i);
			
			// The socket goes to the node owning the chosen table part, while PREP below still
			// names the static node's dpname.
			tpSession.cn = clusterNodeList.get(tpSession.tps.nodeIndex);
			assert tpSession.cn.State == 1;
			
			try {
				// connect to mysclisrv and go
				tpSession.sockLock.lock();
				tpSession.sock = new Socket(tpSession.cn.IP, tpSession.cn.port);
				
				// send PREP command
				StringBuilder sb = new StringBuilder();
				// Payload is "db,tab_dpname,1,col,col..."; e.g. db "d", tab "t", dpname "n1",
				// columns [a,b] gives "d,t_n1,1,a,b".
				sb.append(this.db).append(",").append(this.tab).append("_").append(staticCn.dpname);
				sb.append(",1");
				for(String s : this.columns) {
					sb.append(",").append(s);
				}
				
				// Frame is the 4-byte command, then the payload byte count from
				// SockUtil.intToBytesB, then the payload itself.
				tpSession.sock.getOutputStream().write("PREP".getBytes());
				tpSession.sock.getOutputStream().write(SockUtil.intToBytesB(sb.toString().getBytes().length));
				tpSession.sock.getOutputStream().write(sb.toString().getBytes());
				
				// get PACK
				byte[] command = SockUtil.readBytes(tpSession.sock, 4);
				// Anything other than PACK makes rv -1, which ends the loop and discards all
				// sessions.
				if (new String(command).compareToIgnoreCase("PACK") != 0) {
					rv = -1;
					logger.debug("out of stream.");
				} else {
					// get length
					byte[] dataLen = SockUtil.readBytes(tpSession.sock, 4);
					int length = SockUtil.bytesToIntB(dataLen);

					// check length
					if (length <= 0) {
						rv = -1;
						logger.debug("got error data length = " + length);
					} else {
						assert(length == 12); // ack 长度必须为12
						
						// get ACK data
						byte[] data = SockUtil.readBytes(tpSession.sock, length);
						// The 12-byte ack is an 8-byte id followed by a 4-byte status at offset 8.
						long newID = SockUtil.bytesToLongB(data);
						int status = SockUtil.bytesToIntB(data, 8);
						
						if(status != 0) {
							logger.debug("prepare status error");
							rv = status;
						} else if(newID != tpSession.myid) {
							logger.debug("Update myid from " + tpSession.myid + " to " + newID);
							tpSession.myid = newID;
						}
					}
				}
				
				// Stored even when rv is non-zero; those entries are removed by the clear() after
				// the loop.
				this.m_tpSessions.put(tpSession.nodeIndex, tpSession);
				
			} catch (IOException e) {
				logger.debug(e.getMessage());
				rv = -1;
				throw new GBLoadException(e.getMessage());
			} finally {
				tpSession.sockLock.unlock();
			}
			
			// Stops at the first failing node, so later nodes are never connected.
			if (rv != 0) break;
		}
		
		
		if (rv == 0) {
			this.m_myState = EStatementState.PREPARED;
		} else {
			this.m_tpSessions.clear();
		}
		
		return rv;
	}

	/**
	 * Sends the exit command and closes each connected socket; an IOException aborts the loop and
	 * leaves the state PREPARED.
	 */
	public void release() throws GBLoadException {
		if(this.m_myState != EStatementState.PREPARED)
			throw new GBLoadException("can't to release statement object in state: " + this.m_myState);
		
		for(Map.Entry<Integer, TablePartSession> entry : m_tpSessions.entrySet()) {
			TablePartSession tpSession = entry.getValue();
			try {
				tpSession.sockLock.lock();
				
				if(tpSession.sock.isConnected()) {
					SockUtil.sendExit(tpSession.sock);
					tpSession.sock.close();
				}
				
			} catch (IOException e) {
				throw new GBLoadException("Statement release error: " + e.getMessage());
			} finally {
				tpSession.sockLock.unlock();
			}
		}
		
		this.m_myState = EStatementState.UNINIT;
		
		return;
	}
	
	/**
	 * Round-robin counter shared by all calls; e.g. with 3 nodes successive calls give nodes 0, 1,
	 * 2, 0.
	 */
	private AtomicInteger m_currentNodeIndex = new AtomicInteger();
	private TablePartSession getTPSByHashValue(String hashVal) {
		int nodeID = 0;
		
		if (hashVal == null) {
			// 没有hash列，采用round-robin方式
			nodeID = m_currentNodeIndex.getAndIncrement() % clusterNodeList.size();
		} else {
			// The CRC is reduced to a slot in the hash table; e.g. a CRC of 70000 with a table
			// size of 65536 gives slot 4464, which clusterHashTable turns into a node index.
			int hashKey = (int)(SockUtil.CRC32(hashVal.getBytes()) % GBLoadClient.clusterHashTableSize);
			nodeID = clusterHashTable.get(hashKey);
		}
		
		// Null when the chosen node index has no session.
		return m_tpSessions.get(nodeID);
	}
	
	public int addRow(Row row) throws IOException, GBLoadException {
		int rv = 0;
		
		if(this.m_myState != EStatementState.PREPARED) {
			throw new GBLoadException("can't to send rows on this statement object in state: " + this.m_myState);
		}
		
		// The hash value decides the node; a null value falls back to round-robin.
		TablePartSession tpSession = getTPSByHashValue(row.getHashColumnValue());
		if (tpSession == null) {
			return -1;
		}
		
		List<byte[]> datas = new ArrayList<byte[]>();
		datas.add("DATA".getBytes());
		// Declared length is row.length() plus the 8-byte id, so row.length() has to equal the
		// byte count of the encoded row.
		datas.add(SockUtil.intToBytesB(row.length() + 8));
		datas.add(SockUtil.longToBytesB(tpSession.myid));
		datas.add(row.toString().getBytes(row.getEncoding()));
		// Writes the frame and reads DACK while holding the session lock, so the lock is released
		// before returning.
		rv = sendAndGetResp(datas, "DACK", tpSession);
		if(rv == 0) {
			try {
				// Only acknowledged nodes become commit or rollback targets.
				toCommitNodes.add(tpSession.nodeIndex);
			} catch (Exception e) {
				rv = -1;
			}
		}
		
		logger.debug("Sent 1 rows to node: " + tpSession.cn.IP + " for table part: " + 
				this.clusterNodeList.get(tpSession.nodeIndex).dpname);
		
		return rv;
	}
	
	public int addRows(List<Row> rows) throws IOException, GBLoadException {
		int rv = 0;
		
		if(this.m_myState != EStatementState.PREPARED)
			throw new GBLoadException("can't to send rows on this statement object in state: " + this.m_myState);
		
		
		// Per-node buffer; the encoding kept is that of the last row routed to the node.
		class LocalBuilder {
			StringBuilder builder = null;
			int len = 0;
			int rows = 0;
			String encoding = "utf-8";
		};
		
		// 1. init the builders map
		Map<Integer, LocalBuilder> builders = new HashMap<Integer, LocalBuilder>(this.clusterNodeList.size());
		
		// A builder is made for every cluster node, so nodes that receive no rows still get a DATA
		// frame with length 8 and an empty body.
		for(Map.Entry<Integer, GBLoadClient.ClusterNode> entry : this.clusterNodeList.entrySet()) {
			// add entry by key: node index
			GBLoadClient.ClusterNode cn = entry.getValue();
			LocalBuilder lb = new LocalBuilder();
			lb.builder = new StringBuilder();
			
			builders.put(cn.nodeIndex, lb);
		}
		
		// 2. group rows to each node builder
		for(Row row : rows) {
			TablePartSession tps = this.getTPSByHashValue(row.getHashColumnValue());
			// builders and m_tpSessions must share keys; cn.nodeIndex is expected to equal the
			// session's static index.
			LocalBuilder lb = builders.get(tps.nodeIndex);

			// append data row
			lb.builder.append(row.toString());
			// len sums row.length() values and becomes the frame length, so it has to match the
			// encoded byte count.
			lb.len += row.length();
			lb.rows ++;
			lb.encoding = row.getEncoding();
		}
		
		// statistics the nodes id that send data success
		List<TablePartSession> sentSessions = new ArrayList<TablePartSession>();
		
		// 3. send the rows to each node
		for(Map.Entry<Integer, LocalBuilder> entry : builders.entrySet()) {
			LocalBuilder lb = entry.getValue();
			TablePartSession tpSession = m_tpSessions.get(entry.getKey());
			
			List<byte[]> datas = new ArrayList<byte[]>();
			datas.add("DATA".getBytes());
			// header len = data len + myid len
			datas.add(SockUtil.intToBytesB(lb.len + 8));
			datas.add(SockUtil.longToBytesB(tpSession.myid));
			datas.add(lb.builder.toString().getBytes(lb.encoding));
			
			// All frames are sent before any DACK is read; send() leaves each session locked until
			// its getResp().
			rv = send(datas, tpSession);
			
			if (rv != 0) {
				logger.error("send data to node error: " + tpSession.cn.IP + " for table part: " + 
						this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				break;
			}
			
			sentSessions.add(tpSession);
			
			logger.debug("Sent " + lb.rows + " rows to node: " + tpSession.cn.IP + " for table part: " + 
					this.clusterNodeList.get(tpSession.nodeIndex).dpname);
		}
		
		// After a send failure, DACKs are still read from every node already sent to, releasing
		// their locks and keeping their streams in step; none of them is added for commit.
		if(rv != 0) {
			// get response for all sent nodes
			for(TablePartSession tpSession : sentSessions) {
				this.getResp("DACK", tpSession);
			}
			
			logger.error("error: send data to node error.");
			
			return rv;
		}
		
		// Acks are read in send order; a failing node sets rv while later nodes are still read and
		// unlocked.
		for(TablePartSession tpSession : sentSessions) {
			// 4. get response for each sent node
			int tmprv = getResp("DACK", tpSession);
			
			if(tmprv == 0) {
				logger.debug("get response for send data to node: " + tpSession.cn.IP + " for table part: " + 
						this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				// 4.1 put the node to commitNodeList
				try {
					toCommitNodes.add(tpSession.nodeIndex);
				} catch (Exception e) {
					rv = -1;
					logger.error("add to commit list error.");
					break;
				}
				
			} else {
				logger.error("error: get response for send data to node: " + tpSession.cn.IP + " for table part: " + 
						this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				rv = tmprv;
			}
		}
		
		return rv;
	}

	public int commit() throws IOException, GBLoadException {
		int rv = 0;
		// checking for statement status
		if(this.m_myState != EStatementState.PREPARED) 
			throw new GBLoadException("can't to commit on this statement object in state: " + this.m_myState);
		
		// Sessions whose COMT was written; each still holds its lock until its CACK is read.
		List<TablePartSession> ss = new ArrayList<TablePartSession>();
		// loop for node that need commit
		for(Integer nodeIndex : this.toCommitNodes) {
			// construct buffers array
			List<byte[]> datas = new ArrayList<byte[]>();
			datas.add("COMT".getBytes());
			// Length 8 covers only the id appended below.
			datas.add(SockUtil.intToBytesB(8));
			
			TablePartSession tpSession = m_tpSessions.get(nodeIndex);
			// A node in toCommitNodes without a session stops sending and fails the commit.
			if(tpSession == null) {
				logger.error("Can't to tp session by node id: " + nodeIndex);
				rv = -1;
				break;
			}
			
			datas.add(SockUtil.longToBytesB(tpSession.myid));
			
			// send data to the node
			rv = send(datas, tpSession);
			if (rv != 0) {
				logger.error("send commit to node error: " + tpSession.cn.IP + " for table part: " + 
						this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				break;
			} 
			
			ss.add(tpSession);
			logger.debug("send commit to node: " + tpSession.cn.IP + " for table part: " + 
					this.clusterNodeList.get(tpSession.nodeIndex).dpname);
		}

		// check for send command fail
		if(rv != 0) {
			// just get all sent response
			for(TablePartSession tpSession : ss) {
				// Reads CACKs only to unlock the sessions and consume their replies; their
				// statuses are ignored.
				this.getResp("CACK", tpSession);
			}
			logger.error("sedn commit command fail.");
		} else {
			for(TablePartSession tpSession : ss) {
				int tmprv = this.getResp("CACK", tpSession);
				if(tmprv == 0){
					logger.debug("get response for commit to node: " + tpSession.cn.IP + " for table part: " + 
							this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				} else {
					rv = tmprv;
					logger.error("error: get response for commit to node: " + tpSession.cn.IP + " for table part: " + 
							this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				}
			}
			
		}

		// clear commit node list
		if (rv == 0) {
			this.toCommitNodes.clear();
		} else {
			// Any failure sends ROLK to every node in toCommitNodes, and rollback() then empties
			// the set.
			this.rollback();
		}
		
		return rv;
	}
	
	public int rollback() throws IOException, GBLoadException {
		int rv = 0;
		if(this.m_myState != EStatementState.PREPARED)
			throw new GBLoadException("can't to rollback on this statement object in state: " + this.m_myState);

		// Unlike commit, each node is handled with one sendAndGetResp, and a missing session or
		// failed node does not stop the loop.
		for(Integer nodeIndex : this.toCommitNodes) {
			// construct buffers array
			List<byte[]> datas = new ArrayList<byte[]>();
			datas.add("ROLK".getBytes());
			datas.add(SockUtil.intToBytesB(8));
			
			TablePartSession tpSession = m_tpSessions.get(nodeIndex);
			if(tpSession == null) {
				logger.error("Can't get session by node index: " + nodeIndex);
				rv = -1;
				continue;
			}
			
			datas.add(SockUtil.longToBytesB(tpSession.myid));
			
			// send data to the node and get respond
			int tmprv = this.sendAndGetResp(datas, "RACK", tpSession);
			if(tmprv != 0) {
				logger.error("rollback to node error: " + tpSession.cn.IP + " for table part: " + 
						this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				rv = tmprv;
			}
			
			logger.debug("success rollback to node: " + tpSession.cn.IP + " for table part: " + 
					this.clusterNodeList.get(tpSession.nodeIndex).dpname);
		}

		// clear commit node list
		this.toCommitNodes.clear();
		
		return rv;
	}

	/****************************************************
	/* private methods
	/* 
	/****************************************************************/
	private int send(List<byte[]> buffers, TablePartSession tpSession) throws IOException {
		// Locks the session and writes every buffer; on success it returns 0 with the lock still
		// held, and on IOException it unlocks and rethrows. Each call must be followed by exactly
		// one getResp() on the same thread.
		int rv = -1;
		
		try {
			tpSession.sockLock.lock();
			// send data
			for(byte[] buf : buffers) {
				tpSession.sock.getOutputStream().write(buf, 0, buf.length);
			}
			
		} catch(IOException e) {
			logger.error(e.getMessage());
			tpSession.sockLock.unlock();
			throw e;
		}
		
		rv = 0;
		// do not unlock here, wait for response

		return rv;
	}
	
	private int getResp(String ack, TablePartSession tpSession) throws IOException {
		int rv = -1;
		
		try {
			// The finally block always unlocks, so calling getResp without a preceding send()
			// throws IllegalMonitorStateException.
			rv = SockUtil.getAckStatus(tpSession.sock, ack);
		}catch(IOException e) {
			logger.error(e.getMessage());
			throw e;
		}finally{
			if(tpSession != null)
				tpSession.sockLock.unlock();
		}
		
		return rv;
	}
	
	private int sendAndGetResp(List<byte[]> buffers, String ack, TablePartSession tpSession) throws IOException {
		// Write and ack read happen under one lock that is released in finally, so unlike send()
		// the caller owes no further call.
		int rv = -1;
		assert(tpSession != null);
		
		try {
			tpSession.sockLock.lock();
			for(byte[] buf : buffers) {
				tpSession.sock.getOutputStream().write(buf, 0, buf.length);
			}
			
			rv = SockUtil.getAckStatus(tpSession.sock, ack);
		} catch (IOException e) {
			logger.error(e.getMessage());
			rv = -1;
			throw e;
		}finally{
			tpSession.sockLock.unlock();
		}
		
		return rv;
	}
	
	// 从GBase 8a集群管理节点刷新table state
	private void updateTableState() throws GBLoadException {
		// Reads over the management socket under its lock; setManagementSock must have been called
		// first.
		this.setTableState(
				SockUtil.getTableState(this.m_managementSock, this.m_managementSockLock, this.db, this.tab) );
	}
	
	// 从GBase 8a集群管理节点刷新table metadata
	private void updateTableMetadata() throws GBLoadException {
		// Overrides the hash column given to the constructor with the one read from the server.
		this.setHashColumn(
				SockUtil.getTableMetadata(this.m_managementSock, this.m_managementSockLock, this.db, this.tab).hashColumn);
	}
	
	/**
	 * Sends CEDT with "db,tab_dpname" to each session and adds up the non-negative ack values;
	 * e.g. replies 2 and 3 give 5. A negative reply stops the loop and returns the partial sum.
	 */
	public int getDataErrorCount(String dbname, String tablename) throws GBLoadException, IOException {
		// 1. 是否处于PREPARED状态
		if(this.m_myState != EStatementState.PREPARED)
			throw new GBLoadException("can't to run this command on state: " + this.m_myState);
				
		// 2. 遍历tp session
		int count = 0;
		for (TablePartSession tpSession : this.m_tpSessions.values()){
			
			GBLoadClient.ClusterNode staticCn = this.clusterNodeList.get(tpSession.nodeIndex);
			StringBuilder builder = new StringBuilder();
			// Uses the static node's dpname, matching the table part name sent in PREP.
			builder.append(this.db).append(",").append(this.tab).append("_").append(staticCn.dpname);
			
			List<byte[]> datas = new ArrayList<byte[]>();
			datas.add("CEDT".getBytes());
			datas.add(SockUtil.intToBytesB(builder.toString().getBytes().length));
			datas.add(builder.toString().getBytes());
		
			int tmprv = sendAndGetResp(datas, "CECK", tpSession);
			//2.3 接口调用失败
			if(tmprv < 0) {
				logger.error("error: get error count from node: " + tpSession.cn.IP + " for table part: " + 
						this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				break;
			} else {  
				//2.4 接口调用成功，累加错误数据条目数
				count += tmprv;
				logger.debug("success: get error count: " +tmprv + "from node: " + tpSession.cn.IP + " for table part: " + 
						this.clusterNodeList.get(tpSession.nodeIndex).dpname);
			}
		}
		return count;
	}
	
	/**
	 * Sends ECNT to each session and joins the returned text in HashMap iteration order, decoding
	 * it with the platform default charset.
	 */
	public String getDataErrorContent(int lines) throws IOException, GBLoadException{
		// 1. 是否处于PREPARED状态
		if(this.m_myState != EStatementState.PREPARED)
			throw new GBLoadException("can't to run this command on state: " + this.m_myState);
		
		StringBuilder rvbuilder = new StringBuilder();
		// 2. 遍历tp session
		for (TablePartSession tpSession : this.m_tpSessions.values()){
			
			//2.1 组装头部信息
			GBLoadClient.ClusterNode staticCn = this.clusterNodeList.get(tpSession.nodeIndex);
			StringBuilder builder = new StringBuilder();
			builder.append(this.db).append(",").append(this.tab).append("_").append(staticCn.dpname).append(",");
			
			List<byte[]> datas = new ArrayList<byte[]>();
			datas.add("ECNT".getBytes());
			// Length is the name bytes plus 4 for the lines int; e.g. "d,t_n1," is 7 bytes, giving
			// 11.
			datas.add(SockUtil.intToBytesB(builder.toString().getBytes().length + 4));
			datas.add(builder.toString().getBytes());
			datas.add(SockUtil.intToBytesB(lines));
			
			try {
				// send data and get ack
				tpSession.sockLock.lock();
				for(byte[] buf : datas) {
					tpSession.sock.getOutputStream().write(buf, 0, buf.length);
				}
				
				// get ack
				int len = SockUtil.checkHeaderAndGetLength(tpSession.sock, "ECAK");
				
				// 2.3 check and get length
				if (len < 0 ) {
					// A negative length is only logged and that node is skipped; a length of 0
					// adds nothing.
					logger.error("ack length error:" + len);
				} else if (len != 0) {
					// get data
					byte[] resp = SockUtil.readBytes(tpSession.sock, len);
					
					// A null read aborts the whole call with GBLoadException, and finally still
					// unlocks the session.
					if (resp != null) {
						rvbuilder.append(new String(resp));
					} else {
						logger.error("content error.");
						throw new GBLoadException("read data content error.");
					} 
				} 
					
			} catch (IOException e) {
				logger.error(e.getMessage());
				throw e;
			} finally {
				tpSession.sockLock.unlock();
			}
		} 

		return rvbuilder.toString();
	}
}
