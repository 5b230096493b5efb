package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.InfraException;

/**
 * Thrown when the progress mechanism itself fails, such as while waiting for the user's answer.
 */
public class ProgressMechanismException extends InfraException {

    /**
     * The cause comes first, as InfraException takes it, then the message.
     */
    public ProgressMechanismException(Throwable cause, String message) {
        super(cause, message);
    }
}
