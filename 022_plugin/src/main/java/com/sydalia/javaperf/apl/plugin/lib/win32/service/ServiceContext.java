/*
 * Receives status updates from a service through setServiceStatus.
 */
package com.sydalia.javaperf.apl.plugin.lib.win32.service;

public interface ServiceContext {
   public void setServiceStatus(ServiceStatus status) throws ServiceException ;
}
