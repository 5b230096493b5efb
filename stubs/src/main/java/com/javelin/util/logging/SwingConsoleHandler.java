/*
 * Stand-in for com.javelin.util.logging.SwingConsoleHandler (JDK 1.3-era logging that no registry
 * serves), which showed records in a Swing console window: this plain stand-in writes them to
 * System.out with the given formatter.
 */
package com.javelin.util.logging;

public class SwingConsoleHandler extends StreamHandler {

    public SwingConsoleHandler(Formatter formatter) {
        super(System.out, formatter);
    }
}
