/*
 * Static wrappers around the platform MBean server for querying MBeans by ObjectName, reading
 * attribute values and reading attribute metadata. Failures become a null return, or, in the query
 * methods, a query of all MBeans. Run as a thread, it prints every five seconds the attributes of
 * MBeans whose type key is "Hello".
 */
package com.sydalia.javaperf.metrics.plugin.extension.simulator;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 ***********************************************************************<br>
 * Helper class to retrieve the MBeanServer attributes.<br>
 ***********************************************************************<br>
 */
public class JVM15MBeanHelper extends Thread {
  private static final Trace trace = Trace.getInstance(JVM15MBeanHelper.class);

  /**
   * Obtained once when the class loads and shared by every static method and by the running
   * thread.
   */
  private static MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

  @Override
  public void run() {
    // Loops without end: an interrupt only cuts a sleep short, and the next pass follows.
    while (true) {
      Set mBeans = getAllMBeans();

      mBeans = getBeansByType("Hello");
      printAllBeans(mBeans);
      try {
        Thread.sleep(5000); // every five seconds, thread sleeps
      } catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Private helper methods
   */
  private static void printAllBeans(Set mBeans) {
    Iterator beanIter = mBeans.iterator();
    while(beanIter.hasNext()) {
      ObjectInstance objectInstance = (ObjectInstance)beanIter.next();
      ObjectName objectName = objectInstance.getObjectName();
      printBean(objectName);
    }
  }
  private static void printBean(ObjectName objectName) {
    // A null result from getAllAttributes means the MBean could not be read, so nothing is printed.
    MBeanAttributeInfo[] attributes = getAllAttributes(objectName);
    if (attributes == null) {
      return;
    }
    for(int index = 0; index < attributes.length; ++index) {
      System.out.println("attributes[index].getDescription(): " + attributes[index].getDescription());
      System.out.println("attributes[index].getName(): " + attributes[index].getName());
      try {
        // The current value is read straight from the server, and if that fails only the
        // description and name have been printed.
        System.out.println("mBeanServer.getAttribute: " + mBeanServer.getAttribute(objectName,attributes[index].getName()));
      } catch(Exception ex) {
        // attributes that can't be read are skipped
      }
    }
  }
  /**
   * Public Methods
   */
  public static Set getMBeansByName(String name) {
    trace.log(TraceLevel.VERBOSE,"enter",new Object[]{"getMBeans(name)",name});
    ObjectName queryName = null;

    // The name is used as a domain, e.g. "java.lang" becomes "java.lang:*". A null, empty or
    // malformed name leaves queryName null, and the server then returns all MBeans.
    if (name != null && name.length() > 0) {
      try {
        queryName = new ObjectName(name + ":*");
      } catch (MalformedObjectNameException ex) {
        System.out.println(ex.getMessage());
      }
    }
    return  mBeanServer.queryMBeans(queryName, null);
  }
  public static Set getAllMBeans() {
    trace.log(TraceLevel.VERBOSE,"getAllMBeans()");
    // A null name and a null query together match every registered MBean.
    HashSet mBeans = (HashSet)mBeanServer.queryMBeans(null,null);
    return mBeans;
  }
  /**
   * @param objectName name of the MBean to read
   * @param attribute name of the attribute to read
   * @return the attribute value, or null if it could not be read
   */
  public static Object getAttribute(ObjectName objectName, String attribute) {
    trace.log(TraceLevel.VERBOSE,"enter",new Object[]{"getAttribute(mbean, attribute)",objectName, attribute});
      try {
          // Any exception, such as an unknown MBean or attribute, gives null, so callers cannot
          // tell a failed read from a null value.
          return mBeanServer.getAttribute(objectName,
                                          attribute);
      } catch (Exception ex) {
      }
      return null;
  }
  public static MBeanAttributeInfo[] getAllAttributes(ObjectName objectName) {
      try {
          // On a JMException the message is printed and null is returned, and both
          // getAllAttributes callers check for that null.
          MBeanInfo info = mBeanServer.getMBeanInfo(objectName);
          return info.getAttributes();
      } catch (JMException ex) {
          System.out.println(ex.getMessage());
          System.out.println(ex);
      }
      return null;

  }
  public static Set queryMBeans(String queryString) {
    ObjectName queryName = null;
     trace.log(TraceLevel.DEBUG,"queryMBeans start");
    trace.log(TraceLevel.DEBUG,"queryString="+queryString);
    // An empty or malformed string leaves queryName null, so every MBean is returned; fetch only
    // calls this with a non-empty name.
    if(queryString != null && queryString.length() > 0) {
      try {
      queryName = new ObjectName(queryString);
      } catch (MalformedObjectNameException ex){
        System.out.println(ex.getMessage());
      }
    }
    return  (HashSet)mBeanServer.queryMBeans(queryName,null);
  }
  public static Set getBeansByType(String type) {
    ObjectName queryName = null;
    if(type != null && type.length() > 0) {
      try {
      // The wildcard domain matches the type in every domain, e.g. "Hello" becomes "*:type=Hello".
      queryName = new ObjectName("*:type="+type);
      } catch (MalformedObjectNameException ex){
        System.out.println(ex.getMessage());
      }
    }
    return  (HashSet)mBeanServer.queryMBeans(queryName,null);
  }

}
