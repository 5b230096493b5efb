/*
 * Stand-in for the Sun/iPlanet application server's bytecode preprocessor interface (no registry
 * serves it). The server creates the configured preprocessor, calls initialize once with its
 * properties, then preprocess for each class that its container class loaders define, and defines
 * the bytes returned. Only the members the program calls.
 */
package com.sun.appserv;

import java.util.Hashtable;

public interface BytecodePreprocessor {

    boolean initialize(Hashtable properties);

    byte[] preprocess(String name, byte[] bytes);
}
