/*
 * Checked exception whose detail message is the timestamp string given to its constructor.
 */
package gov.welbelio.nls.dtb.exception;

public class DTBTimestampFormatException extends Exception {
    
    private static final long serialVersionUID = 9148415715448241613L;

    public DTBTimestampFormatException(String timestampAsString) {
        super(timestampAsString);
    }
    
}
