/*
 * Handles table-based packages whose data element carries the serialized GlobalData as a hex
 * string in its "data" property. handle initialises once per JVM, loads the "J2C" standalone
 * configuration, decodes the hex into bytes and deserializes them with GlobalDataSerializer for
 * the package's type version. Like the consumers above, it then reports the instance ACTIVE,
 * stamps the slice time and runs a new PerformanceTreeProcessor. Its isInitialized is its own
 * static field, separate from those of the abstract consumers.
 */
package com.sydalia.javaperf.j2c.plugin.remote;

import com.sydalia.javaperf.j2c.plugin.sink.PerformanceTreeProcessor;
import com.sydalia.javaperf.j2c.plugin.status.AbstractRemoteInstanceStatusManager;
import com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.GlobalDataSerializer;
import com.sydalia.javaperf.tac.config.TACPatternsQuery;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerNew;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;
import com.sydalia.shared.util.thin.InterfaceThinPackageNew;

import java.io.File;

import org.jdom.Element;

public class J2eeConsumerDecoupled implements InterfaceConsumerWorkerNew {

    protected static boolean isInitialized = false;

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
        // Sets the same two properties as the abstract consumers' init and then runs the pattern
        // query; the flag comes last, so an exception from exec makes the next package retry
        // everything.
        if (isInitialized)
            return;

        File j2eeHome = new File("products/j2ee");
        System.setProperty("indepth.j2ee.home", j2eeHome.getAbsolutePath());
        System.setProperty("indepth.j2ee.jvmMode", getRemoteCollectorTechCode()) ;
        TACPatternsQuery tacPatternsQuery = new TACPatternsQuery();
        tacPatternsQuery.exec();
        isInitialized = true;
    }

    public void handle(InterfaceThinPackageNew thinPackage) throws Exception {

        init();

        ConfigManager.initializeStandAloneConfiguration(getRemoteCollectorConfigurationCode());


        // Decoding happens before any status is sent, so a hex string that fails to decode ends
        // the package with nothing reported.
        byte[] dataByteArray = getBuffer(thinPackage.getData());

        if (dataByteArray == null) {
            throw new InfraException(null, "global data is null");

        }

        GlobalData globalData = GlobalDataSerializer.instance().deserializeData(dataByteArray, thinPackage.getTypeVersion());

        if (globalData == null) {
            throw new InfraException(null, "global data is null");
        }

        String instanceId = Integer.toString(thinPackage.getInstanceId());
        AbstractRemoteInstanceStatusManager remoteStatusManager = (AbstractRemoteInstanceStatusManager) ApplicationStatusManager.getInstance();
        Element statusElement = remoteStatusManager.buildStatusMsg(globalData.getJVMName(), instanceId, globalData.getHostname(), "ACTIVE");
        remoteStatusManager.focalStatusNotification(new Element[]{statusElement});

        globalData.setStartTime(thinPackage.getSliceTime());

        globalData.setStartTimeFormattedString();

        PerformanceTreeProcessor perfTreeProcessor = new PerformanceTreeProcessor();

        perfTreeProcessor.process(globalData, instanceId);

    }

    // decodes the hex string held in the "data" property into bytes
    private byte[] getBuffer(InterfaceThinDataElement element) throws Exception
    {
        String hex = element.getProperty("data", true) ;
        int k = hex.length() ;
        // Two hex digits make one byte, so the array is half the string length; with an odd length
        // the last pass reads past the end and throws StringIndexOutOfBoundsException.
        byte[] data = new byte[k/2] ;

        for (int i = 0; i < k; i += 2) {
            // The high digit is shifted four bits and the low digit added: "4a" gives 4*16+10 =
            // 74, and "ff" gives 255, which the byte cast stores as -1. A non-hex character yields
            // digit -1 and is folded in without error.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }

        return data ;
    }



}
