package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.aggregator.protocol.GlobalDataProtos;

/**
 * The oldest protocol version, "Test". Nothing comes before it, so data of this version is the
 * starting point of the conversion and this converter changes nothing.
 */
public class ProtocolObjectVersion_Test implements ProtocolObjectVersion {

    /**
     * The caller's builder itself comes back, so the argument and the result are one object.
     */
    public GlobalDataProtos.GlobalData.Builder fromPreviousVersion(GlobalDataProtos.GlobalData.Builder gdBuilder) {
        return gdBuilder;
    }

    public String getVersion() {
        return "Test";
    }
}
