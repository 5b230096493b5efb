/*
 * Narrows the cause to IOException, so a catch can tell file failures apart from other persistence
 * failures.
 */
package com.sydalia.javaperf.plugin.lib.persistence;

import java.io.IOException;

public class PersistenceIOException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public PersistenceIOException(IOException cause) {
        super(cause);
    }
}
