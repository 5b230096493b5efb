/*
 * Runs the same pipeline as the table-based consumer, but for packages that carry one raw byte
 * payload. handle runs init and the subclass's standalone configuration, rejects a null payload
 * and lets the subclass decode it. It then reports the instance ACTIVE to the shared status
 * manager, sets the slice time as start time and hands the data to a new PerformanceTreeProcessor.
 */
package com.sydalia.javaperf.j2c.plugin.remote;

import com.sydalia.javaperf.j2c.plugin.sink.PerformanceTreeProcessor;
import com.sydalia.javaperf.j2c.plugin.status.AbstractRemoteInstanceStatusManager;
import com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerOld;
import com.sydalia.shared.util.thin.InterfaceThinPackageOld;

import java.io.File;

import org.jdom.Element;

public abstract class AbstractApplicationConsumerOld implements InterfaceConsumerWorkerOld {

    /**
     * Static on this class, so all its subclasses read one flag: once any guarded init has
     * completed, later guarded inits of any subclass return at once.
     */
    protected static boolean isInitialized = false;

    protected void init()
    {
        File j2eeHome = new File("products/j2ee");
        System.setProperty("indepth.j2ee.home", j2eeHome.getAbsolutePath());
        System.setProperty("indepth.j2ee.jvmMode", getRemoteCollectorTechCode()) ;
    }


    protected abstract String getRemoteCollectorTechCode();

     protected abstract String getRemoteCollectorConfigurationCode();

    /**
     * receive a globalData
     *
     *
     * @param data
     * @param typeVersion
     */
    protected abstract GlobalData receiveGlobalData(byte[] data, String typeVersion) throws Exception;



    public void handle(InterfaceThinPackageOld thinPackage) throws Exception {

        init();

        ConfigManager.initializeStandAloneConfiguration(getRemoteCollectorConfigurationCode());

        GlobalData globalData;

        byte[] dataByteArray = thinPackage.getData();
        // A null payload fails before decoding; an exception from the decoder propagates
        // unchanged, and a null result fails the same way below.
        if (dataByteArray == null) {
            throw new InfraException(null, "global data is null");

        }

        globalData = receiveGlobalData(dataByteArray, thinPackage.getTypeVersion());

        if (globalData == null) {
            throw new InfraException(null, "global data is null");
        }

        String instanceId = Integer.toString(thinPackage.getInstanceId());
        AbstractRemoteInstanceStatusManager remoteStatusManager = (AbstractRemoteInstanceStatusManager) ApplicationStatusManager.getInstance();
        Element statusElement = remoteStatusManager.buildStatusMsg(globalData.getJVMName(), instanceId, globalData.getHostname(), "ACTIVE");
        remoteStatusManager.focalStatusNotification(new Element[]{statusElement});

        // setStartTimeFormattedString is called only after the slice time is stored.
        globalData.setStartTime(thinPackage.getSliceTime());

        globalData.setStartTimeFormattedString();

        PerformanceTreeProcessor perfTreeProcessor = new PerformanceTreeProcessor();

        perfTreeProcessor.process(globalData, instanceId);

    }






}
