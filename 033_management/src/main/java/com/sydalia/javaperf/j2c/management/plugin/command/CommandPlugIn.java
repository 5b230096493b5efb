/*
 * Provides the base for command plug-ins, pairing each plug-in with the command processors its
 * subclass supplies and reporting the collector's state for management commands. getCollectorAdmin
 * takes a snapshot of the collector singleton in two passes. First it registers every known JVM ID
 * as red with its configurators. Then it turns green each JVM that has a logger connection. It can
 * also add summary status details for monitored JVMs and archive-agent connections. Directory
 * paths come from bootstrap properties.
 */
package com.sydalia.javaperf.j2c.management.plugin.command;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.management.CollectorAdmin;
import com.sydalia.javaperf.j2c.management.configurator.JVMConfiguratorFactory;
import com.sydalia.javaperf.j2c.management.impl.CollectorAdminImpl;
import com.sydalia.javaperf.j2c.management.impl.JVMAdminImpl;
import com.sydalia.javaperf.j2c.management.impl.StatusDetailImpl;
import com.sydalia.javaperf.j2c.plugin.Connection;
import com.sydalia.javaperf.j2c.plugin.ConnectionType;
import com.sydalia.javaperf.j2c.plugin.PlugInCollector;
import com.sydalia.javaperf.j2c.plugin.StatusColor;
import com.sydalia.javaperf.plugin.AbstractPlugIn;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is the base class for all command plug-ins.
 *
 */
public abstract class CommandPlugIn extends AbstractPlugIn {

    /**
     * These constants define the current status values 
     */
    public final static int GREEN = 0;
    public final static int YELLOW = 1;


    /**
     * Empty by default, so subclasses needing no setup can leave it alone.
     */
    protected void initialize() {
    }

    /**
     * Returns an instance of CommandChannelHandler that can be used by subclasses
     *   to process commands.
     */
    public CommandChannelHandler createCommandChannelHandler() {

        // The handler keeps the subclass's processor list and walks it in order, so the first
        // processor that declares a matching run method handles the command.
        return new CommandChannelHandler(this,getCommandProcessor());
    }

    /**
     * Plug-Ins implement this method to provide the CommandProcessors
     *   that are used to process commands.
     */
    protected abstract List getCommandProcessor();

    protected abstract String getChannelName();

    public CollectorAdmin getCollectorAdmin(boolean includeCollectorStatus, boolean includeAdaptiveConfig) throws Exception {
        // The collector singleton is cast to PlugInCollector; a collector of
        // another type fails here with ClassCastException.
        PlugInCollector collectorInst = (PlugInCollector) Collector.getInstance();
        // Maps each JVM ID to its admin object so the logger-connection pass below can find it
        // again by ID.
        Map jvmList = new HashMap();
        int aaaCount = 0;
        int activeJvms = 0;

        CollectorAdminImpl collector = new CollectorAdminImpl(
                collectorInst.getCollectorHost(),
                "" + collectorInst.getCollectorPort());
        
        collector.setStatus(collectorInst.getCollectorStatus());
        
        Iterator i = collectorInst.getJVMIDs();
        while (i.hasNext()) {
            String name = (String)i.next();
            JVMAdminImpl jvm = new JVMAdminImpl(collector.getHost(),name);
            
            // set default state to red
            jvm.setStatus(StatusColor.RED);

            // Every JVM gets a default configurator rooted at the config directory; the adaptive
            // one is added only on request.
            jvm.addConfigurator(JVMConfiguratorFactory.createDefaultConfigurator(new File(getJ2EEConfigDir()),name));
            if (includeAdaptiveConfig) 
                jvm.addConfigurator(JVMConfiguratorFactory.createAdaptiveConfigurator(collector.getHost(),name));

            jvmList.put(name,jvm);
            collector.addJVM(jvm);
        }        

        // Connections with a null JVM ID, or an ID not registered above, are skipped. activeJvms
        // counts matched connections, so two logger connections for one JVM add two.
        i = collectorInst.getConnections(ConnectionType.LOGGER).iterator();
        while (i.hasNext()) {
            Connection conn = (Connection)i.next();
            String uniqueid = conn.getJVMID();
            if (uniqueid != null) {
                JVMAdminImpl jvm = (JVMAdminImpl)jvmList.get(uniqueid);
                if (jvm == null) jvm = (JVMAdminImpl)jvmList.get(uniqueid);
                if (jvm != null) {
                    jvm.setId(uniqueid);
                    jvm.setStatus(StatusColor.GREEN);
                    activeJvms++;
                }
            }
        }

        String cid = collector.getHost() + ":" + collector.getPort();
        // Both status details share this single timestamp, taken in milliseconds.
        String time = "" + System.currentTimeMillis();

        if (includeCollectorStatus) {
            StatusDetailImpl sd = new StatusDetailImpl();
            sd.setId(cid);
            sd.setCode("1001");
            sd.setDescription(new StringBuffer(getResourceString("J2C up, monitoring")).append(" ").append(activeJvms).append(" ").append(getResourceString("JVM(s)")).toString());
            sd.setTime(time);
            // Severity is green when at least one logger connection matched a JVM, yellow when
            // none did.
            if (activeJvms > 0) 
                sd.setSeverity(StatusColor.GREEN);
            else
                sd.setSeverity(StatusColor.YELLOW);
            collector.addStatusDetail(sd);

            // now enumerate aaa connections
            i = collectorInst.getConnections(ConnectionType.AAA).iterator();
            // Only the number of archive-agent connections is used; the elements themselves are
            // discarded, so aaaCount stays zero unless collector status is requested.
            while (i.hasNext()) {
                aaaCount++;
                i.next();
            }            

            sd = new StatusDetailImpl();
            sd.setId(cid);
            sd.setCode("1012");
            sd.setDescription(new StringBuffer(getResourceString("J2C connected to")).append(" ").append(aaaCount).append(" ").append(getResourceString("Archive Agents(s)")).toString());
            sd.setTime(time);

            // As with the JVM detail, zero connections gives yellow and any positive count gives
            // green.
            if (aaaCount > 0) 
                sd.setSeverity(StatusColor.GREEN);
            else
                sd.setSeverity(StatusColor.YELLOW);
            collector.addStatusDetail(sd);
        }

        return collector;
    }

    public String getI3HomeDir() {
        return BootstrapProperties.getInstance().getProperty("indepth.i3.home");
    }

    public String getJ2EEHomeDir() {
        return BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
    }

    public String getJ2EEConfigDir() {
        // Builds the home directory, a platform separator, then "config". For a home of H this
        // yields H/config on Unix-style systems. A missing home property makes this constructor
        // throw NullPointerException.
        StringBuffer sb = new StringBuffer(getJ2EEHomeDir());
        sb.append(File.separatorChar);
        sb.append("config");
        return sb.toString();
    }

}
