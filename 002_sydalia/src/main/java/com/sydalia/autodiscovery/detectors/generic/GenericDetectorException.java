package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;

/**
 * A failure of the generic detector while it reads its definition or prepares a probe.
 */
public class GenericDetectorException extends ADException {

    static final long serialVersionUID = 1L;

    public GenericDetectorException(int statusType, String message) {
        // The order is status then message, while ADException's constructor takes the message
        // before the status.
        super(message, statusType);
    }

    public GenericDetectorException(int statusType, String message, Throwable cause) {
        super(message, statusType, cause);
    }
}
