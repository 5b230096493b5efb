/*
 * Does the byte-payload counterpart of DotnetConsumer: the bytes become a string that is converted
 * the same way, with the same codes and the same once-only init.
 */
package com.sydalia.javaperf.j2c.plugin.remote;

import com.sydalia.javaperf.lib.aggregator.DotNetActivityConverter;
import com.sydalia.javaperf.lib.aggregator.GlobalData;

public class DotnetConsumerOld extends AbstractApplicationConsumerOld {

    protected String getRemoteCollectorTechCode()
    {
        return "DR";
    }

    protected String getRemoteCollectorConfigurationCode()
    {
        return "DNSTS";
    }

    protected void init()
    {
        // This flag is the static one in the byte-based base class, which J2eeConsumer's init also
        // reads, so whichever of the two initialises first skips the other's setup.
        if (isInitialized)
            return;

        super.init();
        System.setProperty("indepth.j2ee.dotNetCollectorMode", "TRUE");
        isInitialized = true;
    }

    protected GlobalData receiveGlobalData(byte[] dataBytesArray, String typeVersion) throws Exception {

        // No charset is given, so the bytes are decoded with the platform default encoding.
        String dotnetDataXmlString = new String(dataBytesArray);

        DotNetActivityConverter dotnetActivityConverter = new DotNetActivityConverter(dotnetDataXmlString);

        GlobalData globalData = dotnetActivityConverter.convert();

        return globalData;

    }
}
