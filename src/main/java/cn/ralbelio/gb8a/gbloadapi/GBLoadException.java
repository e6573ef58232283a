/*
 * Checked exception that the load client throws for connection, protocol and row-building errors.
 */
package cn.ralbelio.gb8a.gbloadapi;

public class GBLoadException extends Exception {
    private static final long serialVersionUID = 7601627405169505576L;

    public GBLoadException() {
        super();
    }

    public GBLoadException(String message) {
        super(message);
    }
}
