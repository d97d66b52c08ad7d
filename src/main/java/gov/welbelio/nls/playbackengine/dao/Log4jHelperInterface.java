package gov.welbelio.nls.playbackengine.dao;

/**
 * This defines the interface for logging...
 */
public interface Log4jHelperInterface {

    /**
     * Callers pass a tag naming the source class, then the message text.
     */
    public void Log4jDebug(String tag, String msg);
    void Log4jError(String tag, String msg);
    void Log4jError(String tag, String msg, Throwable e);
     }
