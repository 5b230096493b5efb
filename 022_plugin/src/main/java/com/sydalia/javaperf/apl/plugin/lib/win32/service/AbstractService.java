/*
 * Partial Service that stores the context passed to setServiceContext and clears it on
 * unsetServiceContext, leaving start, pause, resume and stop to subclasses.
 */
package com.sydalia.javaperf.apl.plugin.lib.win32.service;

public abstract class AbstractService implements Service {

   private ServiceContext serviceContext ;

   protected AbstractService() {
   }

   public void setServiceContext(ServiceContext serviceContext) throws ServiceException {
      this.serviceContext = serviceContext ;
   }
   
   public void unsetServiceContext() throws ServiceException {
      this.serviceContext = null ;
   }

}
