/*
 * Registers four request names, each bound to its request class, through the Handler base class's
 * addRequestType: "locate-server", "vm-report", "vm-report-add" and "delete-server". Each class
 * object comes from the component type of a zero-length array. It is kept in a static field, so
 * later calls to fillRequestsTable reuse the cached class instead of deriving it again.
 */
package com.sydalia.infra.virtualization;

import com.sydalia.infra.virtualization.requests.RequestDeleteVmServer;
import com.sydalia.infra.virtualization.requests.RequestLocateServer;
import com.sydalia.infra.virtualization.requests.RequestVmReport;
import com.sydalia.infra.virtualization.requests.RequestVmReportAdd;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class VirtualizationHandlerSimple extends Handler 
{
  public static final String SERVICE_ID = "in-virtualization-simple";

  /**
   * These caches start null and are filled by the first fillRequestsTable call; being static, they
   * are shared by every handler instance.
   */
  private static Class deleteVmServerRequestClass = null; 
  private static Class vmReportAddRequestClass = null;
  private static Class vmReportRequestClass = null;
  private static Class locateServerRequestClass = null;
  
  public VirtualizationHandlerSimple() throws PssInternalException
  {
  }
  
  protected void fillRequestsTable() throws PssInternalException 
  {
    Class requestClass = locateServerRequestClass;
    if (requestClass == null)
    {
      // The component type of a RequestLocateServer[] is RequestLocateServer itself, so the cache
      // holds the same class object as the class literal.
      requestClass = new RequestLocateServer[0].getClass().getComponentType();
      locateServerRequestClass = requestClass;
    }
    addRequestType("locate-server", requestClass);
    
    requestClass = vmReportRequestClass;
    if (requestClass == null)
    {
      requestClass = new RequestVmReport[0].getClass().getComponentType();
      vmReportRequestClass = requestClass;
    }
    addRequestType("vm-report", requestClass);
    
    requestClass = vmReportAddRequestClass;
    if (requestClass == null)
    {
      requestClass = new RequestVmReportAdd[0].getClass().getComponentType();
      vmReportAddRequestClass = requestClass;
    }
    addRequestType("vm-report-add", requestClass);
    
    requestClass = deleteVmServerRequestClass;
    if (requestClass == null)
    {
      requestClass = new RequestDeleteVmServer[0].getClass().getComponentType();
      deleteVmServerRequestClass = requestClass;
    }
    // The request name "delete-server" is mapped to RequestDeleteVmServer.
    addRequestType("delete-server", requestClass);
  }
}
