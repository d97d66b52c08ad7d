package gov.welbelio.nls.playbackengine.exception;

/**
 * The <code>DTBPositionException</code> object Thrown when trying to get the current position during a second navigation
 * when the system can't figure out where it should be playing.
 *
 */

public class DTBPositionException extends Exception {

    private static final long serialVersionUID = 9155950317900085871L;

    /**
     * Checked exception holding only a message, so callers must catch or declare it.
     */
    public DTBPositionException(String s) {
        super(s);
    }
}
