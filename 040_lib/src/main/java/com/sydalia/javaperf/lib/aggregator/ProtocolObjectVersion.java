/*
 * One upgrade step: getVersion names its format, and fromPreviousVersion turns a builder in the
 * preceding format into it.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.aggregator.protocol.GlobalDataProtos;

public interface ProtocolObjectVersion {

    public GlobalDataProtos.GlobalData.Builder fromPreviousVersion(
                    com.sydalia.javaperf.lib.aggregator.protocol.GlobalDataProtos.GlobalData.Builder gdBuilder);

    public String getVersion();

}
