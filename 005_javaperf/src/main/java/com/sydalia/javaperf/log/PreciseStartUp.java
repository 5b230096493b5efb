/*
 * A WebSphere custom service whose initialize only prints two lines to standard output and whose
 * shutdown does nothing.
 */
package com.sydalia.javaperf.log;

import com.ibm.websphere.runtime.CustomService;

import java.util.Properties;

public class PreciseStartUp implements CustomService {

    public PreciseStartUp() {

    }

    @Override
    public void initialize(Properties properties) throws Exception {
        // An Exception or Error thrown here is printed with its stack trace and not rethrown, so
        // the second line is still printed.
        try {
            System.out.println("First Time: In the init of startup class");
        } catch (Exception anyex) {
            System.out.println("UnCaught Exception in the start up class");
            anyex.printStackTrace();
        } catch (Error anyer) {
            System.out.println("UnCaught Error in the startup class");
            anyer.printStackTrace();
        }
        System.out.println("SEcond Time: Exiting the init of startup class");
    }

    @Override
    public void shutdown() throws Exception {

    }
}
