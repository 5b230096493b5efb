/*
 * Stand-in for the WebSphere application server's launcher (no registry serves it), which
 * WASAppLauncher starts the server through. This plain stand-in starts the class named by its
 * first argument with the remaining arguments, as the server's launcher starts its main class.
 */
package com.ibm.ws.bootstrap;

import java.util.Arrays;

public class WSLauncher {

    public static void main(String[] arguments) throws Exception {
        if (arguments.length == 0) {
            throw new IllegalArgumentException("no class to launch");
        }
        Class.forName(arguments[0]).getMethod("main", new Class[] { String[].class })
                .invoke(null, new Object[] { Arrays.copyOfRange(arguments, 1, arguments.length) });
    }
}
