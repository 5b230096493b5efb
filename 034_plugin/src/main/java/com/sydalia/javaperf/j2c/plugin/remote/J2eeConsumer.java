/*
 * Deserializes the byte payload with GlobalDataSerializer according to the package's type version,
 * using the codes "JR" and "J2C".
 */
package com.sydalia.javaperf.j2c.plugin.remote;

import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.GlobalDataSerializer;
import com.sydalia.javaperf.tac.config.TACPatternsQuery;

public class J2eeConsumer extends AbstractApplicationConsumerOld {

    protected String getRemoteCollectorTechCode()
    {
        return "JR";
    }

    protected String getRemoteCollectorConfigurationCode()
    {
        return "J2C";
    }

    protected void init()
    {
        // The flag is set last, so if the pattern query throws it stays false and the next package
        // repeats the whole setup.
        if (isInitialized)
            return;
        super.init();
        TACPatternsQuery tacPatternsQuery = new TACPatternsQuery();
        tacPatternsQuery.exec();
        isInitialized = true;
    }

    protected GlobalData receiveGlobalData(byte[] dataBytesArray, String typeVersion) throws Exception {

        return GlobalDataSerializer.instance().deserializeData(dataBytesArray, typeVersion);

    }
}
