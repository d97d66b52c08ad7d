package gov.welbelio.nls.playbackengine.exception;

/**
 * Exceptions that can be thrown when the book has been opened.
 * Wraps a more fine-grained exceptions list <code>DTBErrorCode</code>
 */
public class DTBRuntimeException extends RuntimeException {

    DTBErrorCode errorCode;

    public DTBRuntimeException(DTBErrorCode errorCode) {
        super(errorCode.getCode());
        this.errorCode = errorCode;
    }

    /**
     * A bare cause always gets UNKNOWN_ERROR as its code.
     */
    public DTBRuntimeException(Throwable e) {
        super(e);
        this.errorCode = DTBErrorCode.UNKNOWN_ERROR;
    }

    public DTBRuntimeException(DTBErrorCode errorCode, Throwable e) {
        // The message here comes from the cause, not from errorCode.getCode().
        super(e);
        this.errorCode = errorCode;
    }

    public DTBErrorCode getCode(){
        return errorCode;
    }


}
