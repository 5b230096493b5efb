/*
 * Reads the table-based "data" cell as a string and converts it to GlobalData with
 * DotNetActivityConverter, supplying the codes "DR" and "DNSTS" and an init that runs once.
 */
package com.sydalia.javaperf.j2c.plugin.remote;

import com.sydalia.javaperf.lib.aggregator.DotNetActivityConverter;
import com.sydalia.javaperf.lib.aggregator.GlobalData;

public class DotnetConsumer extends AbstractApplicationConsumer {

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
        // Uses the inherited static flag, so the base properties and the collector-mode flag set
        // to TRUE are written once per JVM.
        if (isInitialized)
            return;

        super.init();
        System.setProperty("indepth.j2ee.dotNetCollectorMode", "TRUE");
        isInitialized = true;
    }

    /**
     * Builds a new converter for each payload and returns whatever convert yields; a null result
     * makes handle throw InfraException.
     */
    protected GlobalData receiveGlobalData(String dotnetDataXmlString, String typeVersion) throws Exception {

        DotNetActivityConverter dotnetActivityConverter = new DotNetActivityConverter(dotnetDataXmlString);

        GlobalData globalData = dotnetActivityConverter.convert();

        return globalData;

    }
}
