/*
 * Checked exception whose detail message is the file name given to its constructor.
 */
package gov.welbelio.nls.dtb.exception;

public class DTBUnzipException extends Exception {
    
    private static final long serialVersionUID = 8967478479220150796L;

    public DTBUnzipException(String fileName) {
        super(fileName);
    }
    
}
