/*
 * Stand-in for the Apache JServ servlet engine (no registry serves it), which JServLauncher
 * starts. This plain stand-in only reads the engine's properties file, its first argument, and
 * prints how many settings it holds; it serves no servlets.
 */
package org.apache.jserv;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class JServ {

    public static void main(String[] arguments) throws Exception {
        if (arguments.length == 0) {
            throw new IllegalArgumentException("usage: JServ <properties-file>");
        }
        Properties properties = new Properties();
        InputStream in = new FileInputStream(arguments[0]);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        System.out.println("JServ: " + properties.size() + " settings read from " + arguments[0]);
    }
}
