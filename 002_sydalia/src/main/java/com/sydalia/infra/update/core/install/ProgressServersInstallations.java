package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashSet;
import java.util.Hashtable;

import org.jdom.Element;

/**
 * installation progress
 * 
 */
public class ProgressServersInstallations
{

   /**
    * servers progress
    */
   private Hashtable<DbServer, ProgressServerInstallation> m_servers;

   /**
    * failed servers
    */
   private HashSet<String> m_failed;

   /**
    * cached class object used as the session key
    */
   private static Class progressServersInstallationsClass = null;

   /**
    * Constructor.
    * 
    */
   public ProgressServersInstallations()
   {
      this.m_servers = new Hashtable<DbServer, ProgressServerInstallation>();
      this.m_failed = new HashSet<String>();
   }

   /**
    * Adds a server.
    * 
    * @param dbServer
    *           the server
    * @param updatesAmount
    *           total updates amount, 0 if not batch
    * @param mode
    *           the apply mode
    * @throws PssInternalException
    */
   public synchronized void addServer(DbServer dbServer, int updatesAmount, UpdateClassMode mode) throws PssInternalException
   {
      this.m_servers.put(dbServer, new ProgressServerInstallation(dbServer, updatesAmount, mode));
   }

   @Override
   public String toString()
   {
      return new EnhancedSet<ProgressServerInstallation>(this.m_servers.values()).toNiceString("\n");
   }

   /**
    * Updates status of server update.
    * 
    * @param server
    *           the server
    * @param update
    *           the update
    * @param startingUpdateApply
    *           true if starting, false if finished
    * @param error
    *           the error for failed updates
    * @param parameters the parameters
    * @throws PssInternalException
    */
   public synchronized void updateServerStatus(DbServer server, Update update, boolean startingUpdateApply, Throwable error,
         UpdatesApplyParameters parameters) throws PssInternalException
   {
      // Failed servers are tracked by name, so the summary lists each name once.
      if (error != null)
      {
         this.m_failed.add(server.getName());
      }
      // The server must be registered through addServer first, or the lookup returns null and the
      // call throws NullPointerException.
      this.m_servers.get(server).updateStatus(update, startingUpdateApply, error, parameters);
   }

   /**
    * Updates status message in non-batch mode.
    * 
    * @param server the server
    * @param message the new message
    * @throws PssInternalException 
    */
   public synchronized void updateServerMessage(DbServer server, UiMessage message) throws PssInternalException
   {
      this.m_servers.get(server).updateMessage(message);
   }

   /**
    * Updates not updates related error on server
    * 
    * @param server the server
    * @param error the error
    * @throws PssInternalException 
    */
   public synchronized void updateServerErrorGeneral(DbServer server, Throwable error) throws PssInternalException
   {
      this.m_failed.add(server.getName());
      this.m_servers.get(server).updateErrorGeneral(error);
   }

   /**
    * Checks if failed on any of the servers and if so throws an exception.
    * 
    * @param mode
    *           the apply mode
    * @param guiApi the gui api
    * @throws PssInternalException
    */
   public synchronized void checkErrorForFailed(UpdateClassMode mode, GuiApi guiApi) throws PssInternalException
   {
      if (this.m_failed.size() == 0)
      {
         return;
      }
      // In single-update mode, the error of the first failed server in the map is thrown with its
      // details; the summary exception below is reached only when the mode is not single-update.
      if (mode.isOnlyOneUpdate())
      {
         for (DbServer dbServer : this.m_servers.keySet())
         {
            if (this.m_failed.contains(dbServer.getName()))
            {
               ProgressServerInstallation server = this.m_servers.get(dbServer);
               server.throwError();
               break;
            }
         }
      }
      InfraException e = new InfraException(null, "some servers failed");
      e.setErrorNumber(mode.getFailedSummaryResource(guiApi));
      e.setParameter("servers", new EnhancedSet<String>(this.m_failed).toNiceString());
      throw e;
   }

   /**
    * Prints progress to response.
    * 
    * @param session
    *           the session
    * @param response
    *           the response
    * @param language
    *           the language
    * @throws PssInternalException
    */
   public static void print(Session session, Element response, UiLanguage language) throws PssInternalException
   {
      // The session object is keyed by this class, cached lazily like the factory's class fields.
      Class clazz = progressServersInstallationsClass;
      if (clazz == null)
      {
         clazz = (new ProgressServersInstallations[0]).getClass().getComponentType();
         progressServersInstallationsClass = clazz;
      }
      // Nothing is printed when no installation is stored in the session.
      ProgressServersInstallations installations = (ProgressServersInstallations) session.getSessionObject(clazz, false);
      if (installations == null)
      {
         return;
      }
      response.addContent(installations.toXml(language));
   }

   /**
    * Saves object to session.
    * @param guiApi the gui api
    * 
    * @throws PssInternalException
    */
   public void saveToSession(GuiApi guiApi) throws PssInternalException
   {
      // The session is used only in GUI mode; otherwise saving and deleting do nothing.
      if (GuiApi.isGuiMode(guiApi))
      {
         guiApi.setSessionObjectByClass(this);
      }
   }

   /**
    * Deletes object from session.
    * @param guiApi the gui api
    * 
    * @throws PssInternalException
    */
   public static void deleteFromSession(GuiApi guiApi) throws PssInternalException
   {
      if (GuiApi.isGuiMode(guiApi))
      {
         Session session = guiApi.getSession();
         Class clazz = progressServersInstallationsClass;
         if (clazz == null)
         {
            clazz = (new ProgressServersInstallations[0]).getClass().getComponentType();
            progressServersInstallationsClass = clazz;
         }
         // Removed by the class name, which matches the class key used when saving by class.
         session.removeSessionObject(clazz.getName());
      }
   }

   /**
    * Returns the GUI model.
    * 
    * @param language the GUI language
    * @return the XML.
    * @throws PssInternalException
    */
   private synchronized Element toXml(UiLanguage language) throws PssInternalException
   {
      Element servers = new Element("rowset");
      for (ProgressServerInstallation server : this.m_servers.values())
      {
         servers.addContent(server.toXml(language));
      }
      return servers;
   }
}
