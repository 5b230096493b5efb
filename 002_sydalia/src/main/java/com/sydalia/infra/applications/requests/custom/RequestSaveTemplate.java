/*
 * Saves the current environment's layout as a named custom template, stored as an application
 * type. For a new name, a type is created straight away. For an existing name, the type must be
 * custom and not blocked by its usage, and the user must answer yes to an override prompt. Then
 * the session drawing is saved, and the type is rewritten: name, custom flag and base type are
 * set, its old connections and tiers are deleted, and tiers and connections are copied from the
 * environment. Answering no raises a not-saved error.
 */
package com.sydalia.infra.applications.requests.custom;

import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApplicationApptier;
import com.sydalia.infra.db.DbApplicationConnection;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestSaveTemplate extends GuiApi {
   public static final String REQUEST_CODE = "save-template";

   public static final String TEMPLATE_NAME = "template-name";

   /**
    * Both fields are set at the start of performRequest, before any helper reads them.
    */
   private DbEnvironment m_environment;
   private String m_templateName;

   @Override
   public void performRequest(Element request, Element response) throws Throwable {
      m_environment = RequestHelper.getEnvironment(request);
      m_templateName = XmlUtility.getChildTextMandatory(request, TEMPLATE_NAME);

      // The null check below handles the case where no type has this name yet.
      DbApplicationType type = DbApplicationType.loadByName(m_templateName, false);
      // A new name skips every override check and the user prompt.
      if (type == null) {
         type = new DbApplicationType();
         saveEnvironmentAndTemplate(request, type);
         return;
      }
      handleExistingType(request, type);
   }

   private void handleExistingType(Element request, DbApplicationType type) throws InfraException, PssInternalException {
      // The override checks run before the prompt, so the user is only asked when an overwrite is
      // allowed.
      checkAllowOverride(type);
      InfraException infraException = new InfraException(11664, "template exists, override?");
      infraException.setParameter(TEMPLATE_NAME, m_templateName);
      UiButtons uiButtons = new UiButtons();
      uiButtons.add(ButtonType.YES);
      uiButtons.add(ButtonType.NO);
      NotifyRequestMessageNotification notifyRequest = new NotifyRequestMessageNotification(uiButtons,
            infraException.getUiMessage());
      ButtonType userAction = signalUserAction(notifyRequest, infraException).getButton();
      // Only YES saves. Any other button falls through to the not-saved error, which ends the
      // request.
      if (userAction.equals(ButtonType.YES)) {
         saveEnvironmentAndTemplate(request, type);
         return;
      }
      infraException = new InfraException(11665, "template not saved");
      infraException.setParameter(TEMPLATE_NAME, m_templateName);
      throw infraException;
   }

   private void checkAllowOverride(DbApplicationType type) throws PssInternalException {
      // A predefined (non-custom) template can never be overwritten; custom ones go on to the
      // usage check.
      if (!type.getCustom()) {
         InfraException infraException = new InfraException(11663,
               "cannot override predefined template");
         infraException.setParameter(TEMPLATE_NAME, m_templateName);
         throw infraException;
      }
      checkUsed(type);
   }

   /**
    * Allows an override only when no environment uses the type, or when the single user is this
    * environment and it has no instances. Example: used by this environment alone with 2 instances
    * gives the used-by-this-environment error; used by two environments gives the used-by-others
    * error.
    */
   private void checkUsed(DbApplicationType type) throws PssInternalException {
      DbEnvironments environments = type.getEnvironments();
      if (environments.size() == 0) {
         return;
      }
      if (environments.size() > 1) {
         throw getErrorUsed();
      }
      // Exactly one environment uses the type at this point, and it must be the one being saved.
      DbEnvironment using = environments.getFirst();
      if (!using.equals(m_environment)) {
         throw getErrorUsed();
      }
      if (m_environment.getInstances(true).size() > 0) {
         InfraException infraException = new InfraException(11669, "type used by this environment");
         infraException.setParameter("name", m_templateName);
         throw infraException;
      }
   }

   private InfraException getErrorUsed() {
      InfraException infraException = new InfraException(11668,
            "type used by other environments");
      infraException.setParameter("name", m_templateName);
      return infraException;
   }

   private void saveEnvironmentAndTemplate(Element request, DbApplicationType type) throws PssInternalException {
      // The environment is saved before any template row is written, so a failing environment save
      // leaves the template unchanged.
      RequestCustomSaveApplication.save(request);

      saveTemplate(type);
   }

   private void saveTemplate(DbApplicationType type) throws PssInternalException {
      type.setName(m_templateName);
      type.setCustom(true);
      type.setType(m_environment.getApplicationType().getType());
      // The type is stored before tiers and connections are written, so a new type exists for them
      // to reference. cleanType then deletes the old connections before the tiers they join.
      type.addOrUpdate();
      cleanType(type);
      addApptiers(type);
      addApptierConnections(type);
   }

   private void cleanType(DbApplicationType type) throws PssInternalException {
      for (DbApplicationConnection connection : type.getApplicationConnections()) {
         connection.delete();
      }
      for (DbApplicationApptier apptier : type.getApplicationApptiers()) {
         apptier.delete();
      }
   }

   private void addApptiers(DbApplicationType type) throws PssInternalException {
      for (DbAppTier environmentApptier : m_environment.getTiersSortedByOrder()) {
         addApptier(type, environmentApptier);
      }
   }

   /**
    * After cleanType the name lookup normally finds nothing and a new row is made. If two
    * environment tiers share a name, the second overwrites the row made for the first.
    */
   private void addApptier(DbApplicationType type, DbAppTier environmentApptier) throws PssInternalException {
      DbApplicationApptier apptier = getApplicationApptier(type, environmentApptier.getName(), false);
      if (apptier == null) {
         apptier = new DbApplicationApptier();
      }
      apptier.setApplicationType(type);
      apptier.setTechnologyCode(environmentApptier.getTechnologyCode());
      apptier.setName(environmentApptier.getName());
      apptier.setLocationX(environmentApptier.getLocationX());
      apptier.setLocationY(environmentApptier.getLocationY());
      // 0 is stored when the environment tier has no original application tier.
      int original = 0;
      if (environmentApptier.getOriginalApptierApplication() != null) {
         original = environmentApptier.getOriginalApptierApplication().getId();
      }
      apptier.setOriginalId(original);
      apptier.addOrUpdate();
   }

   private void addApptierConnections(DbApplicationType type) throws PssInternalException {
      for (DbApptiersConnection environmentApptierConnection : m_environment.getAppTiersConnections()) {
         addApptierConnection(type, environmentApptierConnection);
      }
   }

   /**
    * Both ends are looked up by name as mandatory among the tiers just copied, which relies on
    * addApptiers having run first.
    */
   private void addApptierConnection(DbApplicationType type, DbApptiersConnection environmentApptierConnection)
         throws PssInternalException {
      DbApplicationApptier consumer = getApplicationApptier(type, environmentApptierConnection.getConsumer().getName(),
            true);
      DbApplicationApptier producer = getApplicationApptier(type, environmentApptierConnection.getProducer().getName(),
            true);
      // An existing consumer-producer pair is reused, so a repeated connection in the environment
      // results in one row.
      DbApplicationConnection connection = DbApplicationConnection.load(consumer, producer, false);
      if (connection == null) {
         connection = new DbApplicationConnection(consumer, producer, true);
      }
      connection.addOrUpdate();
   }

   private DbApplicationApptier getApplicationApptier(DbApplicationType type, String name, boolean mandatory)
         throws PssInternalException {
      return DbApplicationApptier.loadByTypeAndName(type, name, mandatory);
   }
}
