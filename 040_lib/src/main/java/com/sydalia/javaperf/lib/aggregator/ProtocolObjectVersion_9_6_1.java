/*
 * Upgrade step for "9.6.1" that reuses the 9.5 rewrite unchanged.
 */
package com.sydalia.javaperf.lib.aggregator;

public class ProtocolObjectVersion_9_6_1 extends ProtocolObjectVersion_9_5 {

    public String getVersion() {
        return "9.6.1";
    }

}
