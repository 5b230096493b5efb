/*
 * Turns a table-shaped package into a GlobalData and feeds it to the performance tree, leaving the
 * decoding and the tech and configuration codes to subclasses. handle runs init and the standalone
 * configuration. It then decodes the "data" cell through receiveGlobalData and rejects a null
 * result. Next it reports the instance ACTIVE through the shared status manager and stores the
 * slice time as start time. Last, it passes the data and the instance id to a new
 * PerformanceTreeProcessor.
 */
package com.sydalia.javaperf.j2c.plugin.remote;

import com.sydalia.javaperf.j2c.plugin.sink.PerformanceTreeProcessor;
import com.sydalia.javaperf.j2c.plugin.status.AbstractRemoteInstanceStatusManager;
import com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerNew;
import com.sydalia.shared.util.thin.InterfaceThinPackageNew;
import com.sydalia.shared.util.thin.InterfaceThinTable;
import com.sydalia.shared.util.thin.InterfaceThinTablesManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class AbstractApplicationConsumer implements InterfaceConsumerWorkerNew {

    /**
     * Static, so one flag serves every subclass; the base init ignores it, and overrides that
     * check it run their setup once per JVM.
     */
    protected static boolean isInitialized = false;

    /**
     * Resolves products/j2ee against the working directory and stores the subclass tech code as
     * the JVM mode; unguarded, it runs again on every package.
     */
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
    protected abstract GlobalData receiveGlobalData(String data, String typeVersion) throws Exception;



    public void handle(InterfaceThinPackageNew thinPackage) throws Exception {

        init();

        ConfigManager.initializeStandAloneConfiguration(getRemoteCollectorConfigurationCode());

        GlobalData globalData;

        InterfaceThinTablesManager tm = thinPackage.getDataAsTables() ;

        List tables = tm.getTables() ;

        Iterator iter = tables.iterator() ;

        while (iter.hasNext())
        {
            InterfaceThinTable table = (InterfaceThinTable)iter.next() ;

            // Other tables are skipped, so a package without a "data" table is consumed with no
            // status message and no processing; each "data" table found is processed in turn.
            if (table.getName().equals("data"))
            {
                List rows = table.getRows() ;

                // Only the first cell of the first row is read; an empty row list makes get(0)
                // throw IndexOutOfBoundsException.
                String[] row = (String[]) rows.get(0) ;

                String data = row[0] ;

                globalData = receiveGlobalData(data, thinPackage.getTypeVersion());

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

        }

    }






}
