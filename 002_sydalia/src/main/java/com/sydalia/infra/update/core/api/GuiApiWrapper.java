/*
 * Wraps the GUI API taken from the update-apply parameters, so that progress reported for one
 * server also updates that server's message in the shared progress tracker. Each call is passed on
 * to the wrapped API. setProgress also forwards the progress message to the tracker under the
 * server given at construction. performRequest always throws, because the wrapper is meant for
 * progress only.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.install.ProgressServersInstallations;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;

import org.jdom.Element;

public class GuiApiWrapper extends GuiApiProgress
{
   /**
    * The API every call is passed to. The cast in the constructor means it must be a
    * GuiApiProgress.
    */
   private GuiApiProgress m_guiApi;
   /**
    * Shared tracker that keeps one message per server; this wrapper writes only under m_server.
    */
   private ProgressServersInstallations m_progress;
   private DbServer m_server;

   public GuiApiWrapper(UpdatesApplyParameters parameters, DbServer dbServer)
   {
      super();
      // If the parameters hold any other GuiApi implementation, this cast throws
      // ClassCastException.
      m_guiApi = (GuiApiProgress)parameters.getGuiApi();
      m_progress = parameters.getProgress();
      m_server = dbServer;
   }

   /**
    * not supported - used for progress only
    */
   public void performRequest(Element request, Element response)
   throws Throwable
   {
      throw new InfraException(null, "wrong usage - this should not be invoked");
   }

   public Progress getProgress()
   throws PssInternalException
   {
      return m_guiApi.getProgress();
   }

   /**
    * extend setProgress to set per server message
    */
   public void setProgress(Progress progress)
   throws PssInternalException
   {
      m_guiApi.setProgress(progress);
      // The wrapped API is updated first, so if it throws, the server's message is left unchanged.
      m_progress.updateServerMessage(m_server, progress.getUiMessage());
   }

   /**
    * This is the one synchronized method, so callers sharing a wrapper reach the wrapped
    * signalUserAction one at a time.
    */
   public synchronized UserResponse signalUserAction(NotifyRequest request, Throwable errorToLog)
   throws PssInternalException
   {
      return m_guiApi.signalUserAction(request, errorToLog);
   }

   public void signalProcessAbort(Throwable t)
   {
      m_guiApi.signalProcessAbort(t);
   }

   /**
    * just in case - allow obtaining the original gui api if inside
    * @see com.sydalia.shared.util.requests.progress.GuiApi#getOriginalGuiApi()
    */
   public GuiApi getOriginalGuiApi()
   {
      // Because of this null check, getOriginalGuiApi and getRequest return null when there is no
      // wrapped API.
      if (m_guiApi == null)
      {
         return null;
      }
      return m_guiApi.getOriginalGuiApi();
   }
   
   public Element getRequest()
   {
      if (m_guiApi == null)
      {
         return null;
      }
      return m_guiApi.getRequest();
   }
   public int getGuiNormalizedWeight(int weight) throws PssInternalException
   {
      return m_guiApi.getGuiNormalizedWeight(weight);
   }

}
