package mic.detector;

/**
 * An exception that provides information on a detector error.
 */

public class DetectorException extends Exception {

    /**
     * Constructs a <code>DetectorException</code> with
     * <code>null</code> as its error detail specified.
     */
    public DetectorException() {
    }

    /**
     * Constructs a <code>DetectorException</code> with
     * the specified detailed localized message.
     *
     * @param message The detailed localized message for this exception.
     */
    public DetectorException(String message) {
	super(message);
    }

}
