/*
 * Declares a service lifecycle: attaching and detaching a ServiceContext, plus start, pause,
 * resume and stop, each able to fail with ServiceException.
 */
package com.sydalia.javaperf.apl.plugin.lib.win32.service;

public interface Service {
   public void setServiceContext(ServiceContext serviceContext) throws ServiceException ;
   public void start() throws ServiceException ;
   public void pause() throws ServiceException ;
   public void resume() throws ServiceException ;
   public void stop() throws ServiceException ;
   public void unsetServiceContext() throws ServiceException ;
}
