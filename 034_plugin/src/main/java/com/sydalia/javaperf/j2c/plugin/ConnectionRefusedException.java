package com.sydalia.javaperf.j2c.plugin;

import java.io.IOException;

/**
 *	Signals that a connection was refused.
 */
public class ConnectionRefusedException extends IOException {

    /**
     * Unlike the other exceptions here, this extends IOException directly and carries no message
     * or cause.
     */
    private static final long	serialVersionUID = 1L;

}
