/*
 * Reports whether a WebLogic application server is up by probing it through JNDI. The 7.0 and 8.1
 * releases are probed through an MBeanHome found by reflection, and the 9.x, 10.x and 12 releases
 * through the runtime MBeanServerConnection. The answer is kept in the status field and returned
 * by getStatus, and any other vendor string leaves it unchanged.
 */
package com.sydalia.javaperf.metrics;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.management.MBeanServerConnection;
import javax.naming.InitialContext;

/**
 * This class shows the status of a Java Application Server
 * (currently only WebLogic servers are checked)
 */
public class MetricsServerStatus {
    private static Trace trc = Trace.getInstance(MetricsServerStatus.class);
    /**
     * Starts as "UNKNOWN" and is not reset at the start of getStatus, so after one successful
     * probe a later failing probe still returns "RUNNING".
     */
    String status = new String("UNKNOWN");
    InitialContext ctx;

    /**
     * Default constructor
     */
    public MetricsServerStatus() {
        super();
    }

    /**
     * @param vendor application server vendor and version
     * @return "RUNNING" once the WebLogic management runtime can be reached,
     * otherwise the status determined so far
     */
    public String getStatus(String vendor) {
      try { 
        trc.log(TraceLevel.DEBUG, "@@@ Inside getStatus, vendor is:" + vendor);
        // A null vendor throws a NullPointerException here, which the outer catch turns into
        // "UNKNOWN".
        if (vendor.startsWith("WEBLOGIC 7.0") || vendor.startsWith("WEBLOGIC 8.1")) {
            // Loaded by reflection so that no WebLogic classes are needed at compile time
            try {
              Object mbeanHome = null;
              ctx = new InitialContext();
              ClassLoader systemCL = ClassLoader.getSystemClassLoader();
              // Loading through the system class loader means the probe fails, and is logged
              // below, if the WebLogic classes are not on that loader's path.
              Class currCL = systemCL.loadClass("weblogic.management.MBeanHome");
                
              Field f1 = currCL.getField("LOCAL_JNDI_NAME");
              // The field is static, so it is read with a null target.
              String f1Str = (String)f1.get(null);
              mbeanHome = ctx.lookup(f1Str);
                
              trc.log(TraceLevel.DEBUG,"Got the Server-specific MBeanHome " + mbeanHome);
              
              Method m1 = currCL.getMethod ("getDomainName", null);
              // Calling getDomainName through the looked-up home proves the management runtime
              // answers before the status is set.
              trc.log(TraceLevel.DEBUG,"Active Domain: " + m1.invoke (mbeanHome, null));
                                   
              status = "RUNNING";
              trc.log(TraceLevel.DEBUG,"Status: RUNNING");
            } catch (Throwable ex) {
              // Failures are expected while the server is still starting, so status keeps its
              // previous value rather than becoming "UNKNOWN".
              trc.log(TraceLevel.DEBUG,"Exception caught (server might still not be UP): " + ex);
            }
        } else if (vendor.startsWith("WEBLOGIC 9.0") || vendor.startsWith("WEBLOGIC 9.1") ||
                   vendor.startsWith("WEBLOGIC 9.2") || vendor.startsWith("WEBLOGIC 10.0") ||
                   vendor.startsWith("WEBLOGIC 10.3") || vendor.startsWith("WEBLOGIC 12")){

            try {        
                ctx = new InitialContext();
                MBeanServerConnection mbeanServerConnection = (MBeanServerConnection) ctx.lookup("java:comp/jmx/runtime");
                // getMBeanCount is called up to three times, and each call is a round trip that
                // throws if the connection is not usable.
                mbeanServerConnection.getMBeanCount();
                
                trc.log(TraceLevel.DEBUG,"@@@ getMBeanCount: " + mbeanServerConnection.getMBeanCount());  
                
                if (mbeanServerConnection.getMBeanCount() != null) {
                   
                    status = "RUNNING";            
                    trc.log(TraceLevel.DEBUG,"Status: RUNNING");
                }
            } catch(Throwable ex) {
                trc.log(TraceLevel.DEBUG,"Exception caught (server might still not be UP): " + ex);
            }
        }
      } catch (Throwable aEx) {
        status = "UNKNOWN";
        trc.log(TraceLevel.DEBUG,"Exception caught: " + aEx);                   
      }
      return status;
    }
}
