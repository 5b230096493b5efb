package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.shared.util.ADLogger;

/**
 * The unchecked twin of ADException: a status code and a message translated from its resource id.
 */
public class ADRuntimeException extends RuntimeException {

    static final long serialVersionUID = 1L;

    private int m_status;

    public ADRuntimeException(int statusType, String resourceID, Object[] params, Throwable cause) {
        // The message is translated from resourceID and params when the exception is built, so it
        // is fixed from then on.
        super(ADLogger.focalLogger.getMSGTranslation(resourceID, null, params), cause);
        m_status = statusType;
    }

    public int getExceptionStatus() {
        return m_status;
    }
}
