package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * Tracks the progress and status of applying updates to one server, and renders them as a GUI row.
 */
public class ProgressServerInstallation
{

   /**
    * progress-description resource.
    */
   public static final String PROGRESS_DESCRIPTION = "progress-description";

   /**
    * progress-description-click resource.
    */
   public static final String PROGRESS_DESCRIPTION_CLICK = "progress-description-click";

   /**
    * id element.
    */
   public static final String ID = "id";

   /**
    * Total update weight in update apply
    */
   private static final int UPDATE_WEIGHT = 100;

   /**
    * server
    */
   private DbServer m_server;

   /**
    * progress
    */
   private Progress m_progress;

   /**
    * updatesCompleted
    */
   private int m_updatesCompleted;

   /**
    * isFailed
    */
   private boolean m_isFailed;

   /**
    * Constructor
    * 
    * @param dbServer
    *           the server
    * @param updatesAmount
    *           total updates amount, 0 if not batch
    * @param mode
    *           the apply mode
    * @throws PssInternalException
    */
   public ProgressServerInstallation(DbServer dbServer, int updatesAmount, UpdateClassMode mode) throws PssInternalException
   {
      this.m_server = dbServer;
      // A count of 0 means a non-batch apply: the scale is fixed at 100 and the mode's startup
      // percent becomes the current value.
      if (updatesAmount == 0)
      {
         this.m_progress = new Progress(UPDATE_WEIGHT, "startup progress");
         this.m_progress.setCurrent(mode.getProgressStartupPercent(), "mode startup");
         this.m_progress.setUiMessage(new UiMessage(mode.getNotStartedResource()));
      }
      else
      {
         // Each update gets UPDATE_WEIGHT * 100 units. Example: 3 updates give total 30000, and a
         // 10% startup gives 3000. A very large update count can overflow the int.
         int total = UPDATE_WEIGHT * updatesAmount * 100;
         int current = (total * mode.getProgressStartupPercent()) / 100;
         this.m_progress = new Progress(total, this.m_server + " progress");
         this.m_progress.setCurrent(current, "mode startup");
      }
      this.m_updatesCompleted = 0;
      this.m_isFailed = false;
   }

   @Override
   public String toString()
   {
      try
      {
         return this.m_server.getName() + " " + this.m_progress.toString();
      }
      catch (Exception e)
      {
         return super.toString();
      }
   }

   /**
    * Updates status of server update.
    * 
    * @param update
    *           the update
    * @param startingUpdateApply
    *           true if starting, false if finished
    * @param error
    *           the error for failed updates
    * @param parameters the parameters
    * @throws PssInternalException
    */
   public void updateStatus(Update update, boolean startingUpdateApply, Throwable error, UpdatesApplyParameters parameters) throws PssInternalException
   {
      UiMessage message = new UiMessage();
      message.setParameter("server", this.m_server.getName());
      message.setParameter("update", update.getId().toString());
      if (startingUpdateApply)
      {
         message.setCode(parameters.getMode().getInProgressResource());
      }
      else
      {
         // The counter rises only when an update finishes, whether it succeeded or failed.
         this.m_updatesCompleted++;
         this.m_progress.setCurrent(getCurrentProgress(parameters.getMode()), "update " + update + " completion");
         if (error == null)
         {
            message.setCode(parameters.getMode().getCompleteResource());
         }
         else
         {
            this.m_isFailed = true;
            String errorText = PssInternalException.getError(error).getText(parameters.getLanguage(), false);
            // A missing error text is shown as the word "null" so the message parameter is always
            // set.
            if (errorText == null) { errorText = "null"; }
            message.setParameter("error", errorText);
            message.setCode(parameters.getMode().getFailedResource());
         }
      }
      this.m_progress.setUiMessage(message);
   }

   /**
    * Updates status message in non-batch mode.
    * 
    * @param message the new message
    */
   public void updateMessage(UiMessage message)
   {
      this.m_progress.setUiMessage(message);
   }

   /**
    * Updates not updates related error on server
    * 
    * @param error the error
    * @throws PssInternalException 
    */
   public void updateErrorGeneral(Throwable error) throws PssInternalException
   {
      UiMessage message = new UiMessage(21341, "general error on server");
      message.setParameter("server", this.m_server.getName());
      this.m_isFailed = true;
      String errorText = error.getMessage();
      if (errorText == null) { errorText = "null"; }
      message.setParameter("error", errorText);
      this.m_progress.setUiMessage(message);
   }

   /**
    * Returns current progress
    * 
    * @param mode mode
    * @return
    */
   private int getCurrentProgress(UpdateClassMode mode)
   {
      // Each finished update adds UPDATE_WEIGHT * (complete% - startup%) units. Example: startup
      // 10 and complete 90 give 8000 units per update, so with total 30000 the progress after one
      // update is 3000 + 8000 = 11000.
      int stepSize = mode.getProgressCompletePercent() - mode.getProgressStartupPercent();
      int startup = (this.m_progress.getTotal() * mode.getProgressStartupPercent()) / 100;
      int current = startup + this.m_updatesCompleted * UPDATE_WEIGHT * stepSize;
      return current;
   }

   /**
    * Returns the GUI model.
    * 
    * @param language the GUI language
    * @return the XML
    * @throws PssInternalException
    */
   public Element toXml(UiLanguage language) throws PssInternalException
   {
      Element server = new Element("row");
      server.addContent(new Element(ID).setText(Integer.toString(this.m_server.getId())));
      server.addContent(new Element("name").setText(this.m_server.getName()));
      server.addContent(new Element("proxy").setText(this.m_server.getProxy().getAlias()));
      server.addContent(new Element("status").setText(getStatusCode()));
      server.addContent(new Element("color").setText(getStatusColor()));
      server.addContent(new Element("progress").setText(Integer.toString(this.m_progress.getCurrentPercent())));
      server.addContent(new Element(PROGRESS_DESCRIPTION).setText(this.m_progress.getUiMessage().getTextSafe(language, false)));
      server.addContent(new Element(PROGRESS_DESCRIPTION_CLICK).setText(getDescriptionIncludingClick(language)));
      return server;
   }

   /**
    * Returns the progress description including click feature.
    * 
    * @param language
    *           the language
    * @return the description
    * @throws PssInternalException
    */
   private String getDescriptionIncludingClick(UiLanguage language) throws PssInternalException
   {
      if (this.m_isFailed)
      {
         String result = new UiMessage(21327, "click for details").getText(language, false);
         return result;
      }
      String result = this.m_progress.getUiMessage().getTextSafe(language, false);
      return result;
   }

   /**
    * Returns the status code.
    * 
    * @return the code
    */
   private String getStatusCode()
   {
      // A failure takes priority over completion, so a server that failed never shows as
      // completed.
      if (this.m_isFailed)
      {
         return "FAILED";
      }
      if (this.m_progress.isCompleted())
      {
         return "COMPLETED";
      }
      return "APPLYING";
   }

   /**
    * Returns status color.
    * 
    * @return the color
    */
   private String getStatusColor()
   {
      if (this.m_isFailed)
      {
         return "red";
      }
      if (this.m_progress.isCompleted())
      {
         return "green";
      }
      return "blue";
   }

   /**
    * Throws an exception for failed server in non-batch update apply
    * 
    * @throws PssInternalException
    */
   public void throwError() throws PssInternalException
   {
      // Used in single-update mode; the text of the last progress message becomes the details
      // parameter.
      InfraException e = new InfraException(21353, "server apply failed");
      e.setParameter("server", this.m_server.getName());
      e.setParameter("details", this.m_progress.getUiMessage().getTextSafe());
      throw e;
   }
}
