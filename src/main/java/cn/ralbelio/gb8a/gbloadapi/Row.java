/*
 * Builds delimited text rows for a load. beginRow opens a row, appendValue adds a quoted, escaped
 * field, appendNull adds \N with the delimiter between fields, and endRow ends the row with a
 * newline. Rows accumulate in one buffer until reset, and the raw value at the Statement's hash
 * column index is remembered for getHashColumnValue. length reports the buffer size in bytes under
 * the chosen encoding.
 */
package cn.ralbelio.gb8a.gbloadapi;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class Row
{
    private static final Logger logger = Logger.getLogger(Row.class);
    private char m_delimiter = '|'; //default delimiter
    private StringBuilder m_data;
    /**
     * Fields appended to the current row; decides whether a delimiter comes first and which field
     * is the hash column.
     */
    private int m_cols;
    private String m_encoding = "utf-8";
    /**
     * Raw, unescaped hash column value from the latest row that reached that index; null after
     * reset.
     */
    private String m_hashColumnValue;
    /**
     * Zero-based field position; -1 never equals m_cols, so no value is recorded.
     */
    private int m_hashColumnIndex=-1;
    /**
     * True between beginRow and endRow.
     */
    private boolean m_hasBegin;
    
    private Row()
    {
        reset();
    }
    
    public Row(Statement stmt)
    {
        this();
        m_hashColumnIndex = stmt.getHashColumnIndex();
    }    

    public String getHashColumnValue()
    {
        return m_hashColumnValue;
    }
    
    public void reset()
    {
        m_cols = 0;
        m_hashColumnValue = null;
        m_hasBegin = false;
        // A fresh builder drops every accumulated row, not just the current one.
        m_data = new StringBuilder(2048);
    }

    public void setDelimiter(char delimiter) 
    {
        m_delimiter = delimiter;
    }

    public char getDelimiter() {
        return m_delimiter;
    }
    
    /**
     * Throws if a row is already open; otherwise restarts field counting at 0, keeping earlier
     * rows in the buffer.
     */
    public void beginRow() throws GBLoadException
    {
        if (m_hasBegin)
        {
            throw new GBLoadException("call beginRow duplicated.");
        }
        
        m_cols = 0;
        m_hasBegin = true;
        return;
    }
    
    public void endRow() throws GBLoadException
    {
        if (!m_hasBegin)
        {
            throw new GBLoadException("should call beginRow firstly.");
        }
        
        m_data.append("\n");
        m_hasBegin = false;
        return;
    }
    
    /**
     * Writes a delimiter before every field except the first, then the escaped value in single
     * quotes; e.g. with '|', the values a and it's give 'a'|'it\'s'. A null val throws
     * NullPointerException inside convert.
     */
    public void appendValue(String val) throws GBLoadException
    {
        if (!m_hasBegin)
        {
            throw new GBLoadException("method Row.beginRow has not been called.");
        }
        
        if (m_cols > 0) 
        {
            m_data.append(m_delimiter);
        }
        
        m_data.append('\'');
        m_data.append(convert(val));
        m_data.append('\'');
        if (m_cols == m_hashColumnIndex) 
        {
            m_hashColumnValue = val;
        }
        m_cols++;
    }
        
    /**
     * Writes the unquoted marker \N; unlike appendValue it does not check beginRow and never sets
     * the hash column value.
     */
    public void appendNull() 
    {
        if (m_cols > 0)
        {
            m_data.append(m_delimiter);
        }

        m_data.append("\\N");
        m_cols++;
    }

    @Override
    public String toString() 
    {
        return m_data.toString();
    }

    /**
     * Encodes the whole buffer on each call, so multibyte characters count more than once; an
     * unsupported encoding is logged and rethrown.
     */
    public int length() throws UnsupportedEncodingException
    {
        int rv=-1;
        
        try {
            rv = m_data.toString().getBytes(m_encoding).length;
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
            throw e;
        }
        
        return rv;
    }

    /**
     * Backslash-escapes carriage return and newline (as \r and \n), single quote, backslash and
     * the current delimiter, so a value cannot end its quotes, field or row early. The delimiter
     * in effect at call time is used, so setDelimiter must come before appending.
     */
    private String convert(String val) {
        if (val.length() <= 0) {
               return val;
        }
        
        StringBuffer buffer = new StringBuffer(val);
        LinkedList<Character> list = new LinkedList<Character>();
        int i = 0;
        for (i = 0; i < buffer.length(); i++) {
               if ('\r' == buffer.charAt(i)) {
                      list.add('\\');
                      list.add('r');
                      continue;
               }
               
               if ('\n' == buffer.charAt(i)) {
                      list.add('\\');
                      list.add('n');
                      continue;
               }
               
               if ('\'' == buffer.charAt(i)) {
                      list.add('\\');
                      list.add('\'');
                      continue;
               }
               
               if ('\\' == buffer.charAt(i)) {
                      list.add('\\');
                      list.add('\\');
                      continue;
               }
               
               if (m_delimiter == buffer.charAt(i)) {
                      list.add('\\');
                      list.add(m_delimiter);
                      continue;
               }
               
               list.add(buffer.charAt(i));
        }
        
        buffer.delete(0, buffer.length());
        for (i = 0; i < list.size(); i++) {
               buffer.append(list.get(i));
        }
         
        return buffer.toString();
    }

    public String getEncoding() {
        return m_encoding;
    }

    public void setEncoding(String encoding) {
        m_encoding = encoding;
    }

}
