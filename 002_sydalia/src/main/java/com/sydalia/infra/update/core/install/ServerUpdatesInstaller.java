/*
 * Installs one server's set of updates as a pool task: the group installer builds it, calls
 * initialize with the run parameters, and then the pool runs doWork. doWork reloads the server,
 * can check reachability and transfer rate, and passes the sorted bundles this object so their
 * invoke can call back into handleUpdate for each update. The installer output of every update is
 * merged into one ActionItems, which the group collects afterwards. Failures are posted to the
 * shared progress object and logged rather than rethrown, so callers learn of them through
 * isErrorReported.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferRateCheck;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.server.actions.CheckServerUp;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.taskpools.RunnableListItem;
import com.sydalia.shared.util.ui.UiMessage;

public class ServerUpdatesInstaller extends RunnableListItem {
   private DbServer m_server;
   private UpdatesSet m_updates;
   private UpdatesApplyParameters m_parameters;
   private boolean m_errorReported;
   private ActionItems m_items;

   /**
    * Only the mode is read from the parameters here; m_parameters stays unset until initialize,
    * which must run before doWork, handleUpdate or updateServerStatusToCannotRun. In
    * RESTART_INSTALL mode the given set is replaced by a one-element set holding only its restart
    * update.
    */
   public ServerUpdatesInstaller( DbServer server, UpdatesSet updates, UpdatesApplyParameters parameters )
      throws PssInternalException
   {
      m_server  = server;
      m_updates = updates;
      
      if ( parameters.getMode().equals( UpdateClassMode.RESTART_INSTALL ))
      {
         m_updates = new UpdatesSet();
         m_updates.add( updates.getRestartUpdate());
      }
   }

   public void initialize( UpdatesApplyParameters parameters )
      throws PssInternalException
   {
      m_parameters = parameters;
      // Registers the server and its update count with progress, so the later status calls refer
      // to a server progress already knows.
      m_parameters.getProgress().addServer( m_server, m_updates.size(), parameters.getMode());
      runnableReset();
   }

   protected void doWork() throws Exception
   {
      MainThread.setMainThread( true );
      
      m_items = new ActionItems();

      // reload the server so that it is in sync with the DB.
      //
      m_server = DbServer.loadById( m_server.getId(), true );

      m_errorReported = false;
      
      try
      {
         doWorkSafe();
      } catch( Throwable e )
      {
         // The flag is already true when handleUpdate has posted a per-update failure; the check
         // keeps a second, general error from being posted for the same failure. Either way the
         // flag ends true.
         if ( !m_errorReported )
         {
            m_errorReported = true;
            m_parameters.getProgress().updateServerErrorGeneral( m_server, e );
         }
         UpdateLogger.warn( "1002056", "update failed", new Object[] { m_server.getName()}, PssInternalException.getAdditionalLogParameters( e ), e );
      }
   }

   private void doWorkSafe() throws PssInternalException
   {
      if ( UpdateRegistrySettings.getInstance().getSettingBoolean( "check-transfer-rate" ))
      {
         CheckServerUp checkServerUp = new CheckServerUp(( GuiApi ) null, m_server );
         checkServerUp.setHandleErrors( false );
         checkServerUp.invoke();

         TransferRateCheck rate = new TransferRateCheck( m_parameters.getGuiApi(), m_server );

         rate.setAbortTerminate( false );
         rate.setCheckServer( false );
         rate.invoke();
      }

      InstalledBundles bundles = m_updates.getBundlesSorted();

      UpdateLogger.fine( "bundles on server " + m_server.getName() + " mode " + m_parameters.getMode() + " are:\n" + bundles );

      bundles.invoke( this, m_parameters );

      // Runs after all bundles. The check does nothing outside DISK_SPACE mode and throws when the
      // summed requirement for this server exceeds its free space.
      m_parameters.getDiskSpace().check( m_parameters, m_server );
   }

   /**
    * Status is posted as started before the work and as finished after it, with the error attached
    * when one is thrown. The error flag is set before rethrowing, so doWork does not report the
    * failure a second time.
    */
   public void handleUpdate( Update update ) throws PssInternalException
   {
      m_parameters.getProgress().updateServerStatus( m_server, update, true, null, m_parameters );

      try
      {
         handleUpdateWorker( update );
         m_parameters.getProgress().updateServerStatus( m_server, update, false, null, m_parameters );
      } catch( Throwable e )
      {
         m_parameters.getProgress().updateServerStatus( m_server, update, false, e, m_parameters );
         m_errorReported = true;
         throw new InfraException( e, "apply update " + update.getId() + " failed" );
      }
   }

   private void handleUpdateWorker( Update update ) throws PssInternalException
   {
      // The skip list is matched as a pipe-delimited string, so an update is skipped only when its
      // string form appears between two '|' characters.
      if ( UpdateRegistrySettings.getInstance().getSkipUpdates().contains( "|" + update + "|" ))
      {
         UpdateLogger.fine( "skipping update " + update );
         return;
      }      
      
      UpdateLogger.fine( "start update " + update + " on server " + m_server.getName());

      // The install start is recorded in the DB only in modes that ask for it, and completion only
      // in INSTALL mode. Other modes run the installer without marking the update complete.
      if ( m_parameters.getMode().isDbUpdateStart())
         update.updateInstallStart( m_server );

      // A deep clone is invoked rather than the manifest's own installer, so state changed during
      // invoke is not kept on the manifest's instance.
      UpdateInstaller installer = update.getManifest().getInstaller().deepClone();
      ActionItems items = installer.invoke( m_parameters, update, m_server );

      m_items.add( items );

      if ( m_parameters.getMode().equals( UpdateClassMode.INSTALL ))
         update.updateInstallComplete( m_server );

      UpdateLogger.fine( "complete update " + update + " on server " + m_server.getName());
   }

   public ActionItems getActionItems()
   {
      return m_items;
   }

   public DbServer getServer()
   {
      return m_server;
   }

   public String toString()
   {
      try
      {
         // Any Exception raised while building the text becomes its message, so toString itself
         // does not throw one.
         return m_server.getName() + " " + m_updates.toString();
      } catch( Exception e )
      {
         return e.getMessage();
      }
   }

   public boolean isErrorReported()
   {
      return m_errorReported;
   }

   public void updateServerStatusToCannotRun()
      throws PssInternalException
   {
      // Called when another server in the group has failed, in place of running this installer.
      m_parameters.getProgress().updateServerMessage( m_server, new UiMessage( 21349, "cannot run due to other failures" ));
   }
}
