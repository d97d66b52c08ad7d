package gov.welbelio.nls.playbackengine.exception;

/**
 * Exceptions that can be thrown during initializing resources that will be used for playing a book.
 * Wraps a more fine-grained exceptions list <code>DTBErrorCode</code>
 */
public class DTBPlayFileInitializationException extends Exception {
    private static final long serialVersionUID = 1008742182531881143L;

    /**
     * Holds only message text; no DTBErrorCode is stored on this exception.
     */
    public DTBPlayFileInitializationException(String msg) {
        super(msg);
    }

}
