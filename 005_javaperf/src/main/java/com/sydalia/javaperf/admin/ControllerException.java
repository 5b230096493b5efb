package com.sydalia.javaperf.admin;

/**
 * Failure of an admin controller: a process that cannot be started, stopped or read.
 */
public class ControllerException extends Exception {
    /**
     * Both constructors leave the cause unset.
     */
    public ControllerException() {
        super();
    }

    public ControllerException(String message) {
        super(message);
    }
}
