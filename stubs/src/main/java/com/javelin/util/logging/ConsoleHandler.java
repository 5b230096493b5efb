/*
 * Stand-in for com.javelin.util.logging.ConsoleHandler (JDK 1.3-era logging that no registry
 * serves): writes records to System.err, as java.util.logging.ConsoleHandler does.
 */
package com.javelin.util.logging;

public class ConsoleHandler extends StreamHandler {

    public ConsoleHandler() {
        super(System.err, new SimpleFormatter());
        setLevel(Level.INFO);
    }
}
