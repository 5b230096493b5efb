package com.sydalia.autodiscovery.detectors.generic;

/**
 * An unchecked failure of the generic detector, with its status code: a definition that does not
 * match its metadata, a command that cannot be created, an XPath that does not select.
 */
public class GenericDetectorRuntimeException extends RuntimeException {

    static final long serialVersionUID = 1L;

    private int m_status;

    public GenericDetectorRuntimeException(int statusType, String message) {
        this(statusType, message, null);
    }

    public GenericDetectorRuntimeException(int statusType, String message, Throwable cause) {
        // The status is kept apart from the message for callers that branch on getExceptionStatus.
        super(message, cause);
        m_status = statusType;
    }

    public int getExceptionStatus() {
        return m_status;
    }
}
