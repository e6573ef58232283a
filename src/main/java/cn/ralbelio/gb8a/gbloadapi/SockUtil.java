/*
 * Static helpers for the load server's binary protocol, where each message is a 4-byte ASCII
 * command, a 4-byte big-endian length and a body. readBytes gathers an exact-size body, the
 * converters encode numbers, and checkHeaderAndGetLength and getAckStatus read replies.
 * getTableMetadata, getTableState and sendExit each perform a whole TMET, TSTA or EXIT exchange.
 * The two table queries hold the caller's lock, when it is not null, for the whole exchange, so it
 * does not interleave with other holders of that lock. CRC32 computes a 32-bit hash of a byte
 * array.
 */
package cn.ralbelio.gb8a.gbloadapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

public class SockUtil
{
    private static final Logger logger = Logger.getLogger(SockUtil.class);
    /**
     * Upper bound on each read call and on the initial output buffer size.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Loops until readSize bytes have arrived, asking for at most 8192 at a time; e.g. 20000 bytes
     * take reads of up to 8192, 8192 and 3616. Returns null for readSize <= 0 or when the stream
     * ends first. A zero-byte read stops early and returns the shorter array collected so far.
     */
    public static byte[] readBytes(Socket sock, int readSize) throws IOException
    {
        if (readSize <= 0)
        {
            return null;
        }
        
        InputStream in = sock.getInputStream();
        int chunkSize = Math.min(readSize, READ_CHUNK_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte chunk[] = new byte[chunkSize];
        int len = 0;
        while (len < readSize) {
            int n = in.read(chunk, 0, Math.min(chunkSize, readSize - len));
            if (n < 0)
            {
                logger.error("read data error " + n);
                return null;
            }
            
            if (n == 0)
            {
                break;
            }
            
            out.write(chunk, 0, n);
            len += n;
        }
        
        return out.toByteArray();
    }
    
    /**
     * Big-endian, with bytes[0] most significant; e.g. {0,0,1,2} gives 258.
     */
    public static int bytesToIntB(byte[] bytes) {   
        int r = 0;
        for (int i = 0; i < 4; i++) {   
            r |= (bytes[i]&0xFF) << ((3 - i) * 8);
        }   
           
        return r;   
    }
    
    public static int bytesToIntB(byte[] bytes, int offset) {   
        int r = 0;
        for (int i = 0; i < 4; i++) {   
            r |= (bytes[i+offset]&0xFF) << ((3 - i) * 8);
        }   
           
        return r;   
    }  

    /**
     * Inverse of bytesToIntB; e.g. 258 becomes {0,0,1,2}.
     */
    public static byte[] intToBytesB(int v)   
    {     
        byte[] barray = new byte[4];
        for (int i = 0; i < 4; i++) { 
            barray[3-i] = (byte) ((v >> i * 8) & 0xFF);
        }
        
        return barray;
    }

    /**
     * Same big-endian layout over 8 bytes; casting to long before masking keeps shifts of 32 and
     * more from wrapping.
     */
    public static long bytesToLongB(byte[] bytes)
    {
        long l = 0;
        for (int i = 0; i < 8; i++)
        {
            l |= (((long)bytes[i])&0xFF) << ((7 - i) * 8);
        }
        
        return l;
    }

    public static long bytesToLongB(byte[] bytes, int offset)
    {
        long l = 0;
        for (int i = 0; i < 8; i++)
        {
            l |= (((long)bytes[i+offset])&0xFF) << ((7 - i) * 8);
        }
        
        return l;
    }

    public static byte[] longToBytesB(long v)   
    {     
        byte[] barray = new byte[8];
        for (int i = 0; i < 8; i++) { 
            barray[7-i] = (byte) ((v >> i * 8) & 0xFF);
        }
        
        return barray;
    }
    
    /**
     * Reads the 4-byte reply command and, only if it matches header ignoring case, the 4-byte
     * length after it. Returns that length, which is logged if not positive, or -1 on a mismatched
     * command, leaving the length bytes unread.
     */
    public static int checkHeaderAndGetLength(Socket sock, String header) throws IOException
    {
        int rv = 0;
        
        byte command[] = SockUtil.readBytes(sock, 4);
        if (new String(command).compareToIgnoreCase(header) != 0)
        {
            rv = -1;
            logger.debug("error command " + command.toString());
        }
        else
        {
            byte dataLen[] = SockUtil.readBytes(sock, 4);
            rv = SockUtil.bytesToIntB(dataLen);
            if (rv <= 0)
            {
                logger.debug("got error data length = " + rv);
            }
        }
        
        return rv;
    }

    /**
     * Expects a body of exactly one 4-byte int and returns it; any other length, including -1 from
     * a wrong header, gives -1.
     */
    public static int getAckStatus(Socket sock, String ackHeader) throws IOException {  
        int rv = -1;
        int len = SockUtil.checkHeaderAndGetLength(sock, ackHeader);
        if (len != 4) {
            logger.error("ack length error:" + len);
        } else {
            byte resp[] = SockUtil.readBytes(sock, len);
            if (resp != null) {
                rv = SockUtil.bytesToIntB(resp);
            }
        }
        
        return rv;
    }

    /**
     * Little-endian, unlike the other converters: bytes[offset] is the low byte, so {2,1} gives
     * 258. Results with the top bit set are negative, which is why CRC32 masks them with 0xFFFF.
     */
    public static short bytesToShortL(byte[] bytes, int offset) {
        short r = 0;
        for (int i = 0; i < 2; i++) {   
            r |= (bytes[i+offset]&0xFF) << (i * 8);
        }   
           
        return r;   
    }

    public static short bytesToShortL(byte[] bytes) {
        short r = 0;
        for (int i = 0; i < 2; i++) {   
            r |= (bytes[i]&0xFF) << (i * 8);
        }   
           
        return r;   
    }
        
    /**
     * Starts from the byte length and folds each 4-byte block as two little-endian 16-bit halves
     * with shifts, xors and adds. One to three trailing bytes are mixed in separately, then a
     * final series of shifts spreads the bits. Steps are masked to 32 bits to emulate unsigned int
     * arithmetic; an empty array gives 0.
     */
    public static long CRC32(byte[] data)
    {
        long hash;
        int len = data.length;
        hash = len;
        
        if (len <= 0)
        {
            return 0;
        }
        
        // rem is the count of bytes after the whole 4-byte blocks; e.g. 10 bytes give len 2 blocks
        // and rem 2.
        int rem = len & 3;
        len >>= 2;
        
        int i = 0;
        for (i = 0; i < len; i++)
        {
            hash += SockUtil.bytesToShortL(data, i*4) & 0xFFFF;
            hash &= 0xFFFFFFFFL;
            long tmp = ((SockUtil.bytesToShortL(data, i*4+2) & 0xFFFF) << 11) ^ hash;
            hash = ((hash << 16)&0xFFFFFFFFL) ^ tmp;
            hash += hash >> 11;
            hash &= 0xFFFFFFFFL;
        }
        
        switch(rem)
        {
        case 3:
            hash += SockUtil.bytesToShortL(data, len*4) & 0xFFFF;
            hash ^= (hash << 16)&0xFFFFFFFFL;
            hash ^= (data[len*4 + 2] << 18)&0xFFFFFFFFL;
            hash += hash >> 11;
            hash &= 0xFFFFFFFFL;
            break;
        case 2:
            hash += SockUtil.bytesToShortL(data, len*4) & 0xFFFF;
            hash ^= (hash << 11)&0xFFFFFFFFL;
            hash += hash >> 17;
            hash &= 0xFFFFFFFFL;
            break;
        case 1:
            hash = (hash + data[len*4]) & 0xFFFFFFFFL;
            hash ^= (hash << 10)&0xFFFFFFFFL;
            hash += hash >> 1;
            hash &= 0xFFFFFFFFL;
            break;
        }
        
        hash ^= (hash << 3)&0xFFFFFFFFL;
        hash += hash >> 5;
        hash &= 0xFFFFFFFFL;
        hash ^= (hash << 4)&0xFFFFFFFFL;
        hash += hash >> 17;
        hash &= 0xFFFFFFFFL;
        hash ^= (hash << 25)&0xFFFFFFFFL;
        hash += hash >> 6;
        
        return hash & 0xFFFFFFFFL;
    }

    /**
     * Result of getTableMetadata: hashColumn stays empty on a wrong header or negative length,
     * becomes null when the body is empty, and otherwise holds the body text.
     */
    public static class TableMetadata
    {
        public String hashColumn = "";
    }
    
    /**
     * Sends TMET with body "db,table" and reads a TACK reply whose body is the hash column name.
     * Protocol errors are only logged and leave the default; an IOException becomes
     * GBLoadException.
     */
    public static TableMetadata getTableMetadata(Socket sock, Lock sockLock, String db, String table) throws GBLoadException
    {
        TableMetadata tm = new TableMetadata();
        try 
        {
            if (sockLock != null)
            {
                sockLock.lock();
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append(db).append(",").append(table);
            sock.getOutputStream().write("TMET".getBytes());
            // The length and the body are both encoded with the platform default charset, so the
            // byte count matches what is written.
            sock.getOutputStream().write(SockUtil.intToBytesB(sb.toString().getBytes().length));
            sock.getOutputStream().write(sb.toString().getBytes());
            
            byte command[] = SockUtil.readBytes(sock, 4);
            if (new String(command).compareToIgnoreCase("TACK") != 0)
            {
                logger.debug("error command " + command.toString());
            }
            else
            {
                byte dataLen[] = SockUtil.readBytes(sock, 4);
                int len = SockUtil.bytesToIntB(dataLen);
                if (len < 0)
                {
                    logger.debug("got error data length = " + len);
                }
                else if (len == 0)
                {
                    tm.hashColumn = null;
                }
                else
                {           
                    byte data[] = SockUtil.readBytes(sock, len);
                    tm.hashColumn = new String(data);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new GBLoadException("get table metadata error: " + e.getMessage());
        } finally
        {
            if (sockLock != null)
            {
                sockLock.unlock();
            }    
        }
        
        return tm;
    }
    
    /**
     * Per-part states from a TSTA reply, kept in reply order.
     */
    public static class TableState
    {
        public static class TablePartState
        {
            public String dpname;
            public int state;
            public int nodeIndex;
        }
        
        private List<TablePartState> m_partList = new ArrayList<TablePartState>();
        
        public void addTablePart(TablePartState tps)
        {
            m_partList.add(tps);
        }

        /**
         * Scans parts named dpname (ignoring case) with state 0. The first becomes the pick, and a
         * later one replaces it when it is on nodeindex, which ends the scan, or has a lower node
         * index. With nodeindex 3, state-0 parts on nodes 1 then 3 give node 3, while nodes 3 then
         * 1 give node 1. Returns null if no matching part has state 0.
         */
        public TablePartState getValidTablePart(String dpname, int nodeindex) 
        {
            TablePartState rv = null;
            for (TablePartState tps : m_partList)
            {
                if (tps.dpname.compareToIgnoreCase(dpname) != 0)
                {
                    continue;
                }
                
                if (tps.state == 0)
                {
                    if (rv == null)
                    {
                        rv = tps;
                    }
                    else
                    {
                        if (tps.nodeIndex == nodeindex)
                        {
                            rv = tps;
                            break;
                        }
                        else if (tps.nodeIndex < rv.nodeIndex)
                        {
                            rv = tps;
                        }
                    }
                }
            }
            
            return rv;
        }
    }
    
    /**
     * Sends TSTA with body "db,table" and parses the TSAK body as records: a 4-byte big-endian
     * node index, the dpname up to a comma, then a 4-byte big-endian state. A wrong header or
     * non-positive length is only logged and yields an empty TableState; an IOException becomes
     * GBLoadException.
     */
    public static TableState getTableState(Socket sock, Lock sockLock, String db,
            String table) throws GBLoadException
    {
        TableState ts = new TableState();
        
        try
        {
            if (sockLock != null)
            {
                sockLock.lock();
            }
            
            StringBuilder sb = new StringBuilder();
            sb.append(db).append(",").append(table);          
            sock.getOutputStream().write("TSTA".getBytes());
            sock.getOutputStream().write(SockUtil.intToBytesB(sb.toString().getBytes().length));
            sock.getOutputStream().write(sb.toString().getBytes());

            byte command[] = SockUtil.readBytes(sock, 4);
            if (new String(command).compareToIgnoreCase("TSAK") != 0)
            {
                logger.debug("error command " + command.toString());
            }
            else
            {

                byte dataLen[] = SockUtil.readBytes(sock, 4);
                int len = SockUtil.bytesToIntB(dataLen);
                if (len > 0)
                {
                    byte data[] = SockUtil.readBytes(sock, len);
                                       
                    int currIndex = 0;
                    while (currIndex < len)
                    {
                        TableState.TablePartState tps = new TableState.TablePartState();
                        tps.nodeIndex = SockUtil.bytesToIntB(data, currIndex);
                        currIndex += 4;
                        
                        int i;
                        for (i = currIndex; i < len; i++)
                        {
                            if (data[i] == ',')
                            {
                                break;
                            }
                        }
                        tps.dpname = new String(data, currIndex, i - currIndex);
                        // Moves past the dpname and its comma; e.g. a record at 0 with dpname "p1"
                        // has node 0-3, name 4-5, comma 6, state 7-10, and the next record starts
                        // at 11.
                        currIndex += i - currIndex + 1;
                        
                        tps.state = SockUtil.bytesToIntB(data, currIndex);
                        currIndex += 4;
                        
                        ts.addTablePart(tps);
                    }
                    
                    // Returning here still runs the finally block, so the lock is released.
                    return ts;
                }
                else
                {
                    logger.debug("got error data length = " + len);
                }  
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new GBLoadException("get table state error: " + e.getMessage());
        } finally
        {
            if (sockLock != null)
            {
                sockLock.unlock();
            }    
        }
        
        return ts;
    }
    
    /**
     * Sends EXIT with an empty body and returns the EACK status, or -1 on a bad ack or an
     * IOException, which is logged rather than thrown.
     */
    public static int sendExit(Socket sock)
    {
        int rv = -1;
        try {
            sock.getOutputStream().write("EXIT".getBytes());
            sock.getOutputStream().write(SockUtil.intToBytesB(0));
            rv = SockUtil.getAckStatus(sock, "EACK");
        } catch (IOException e) {
            logger.error(e.getMessage());
            rv = -1;
        }
        
        return rv;
    }
}
