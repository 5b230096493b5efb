/*
 * Runs a setup script for an update and collects the action items that the script reports.
 * getFactoryResult registers UpdateScriptActionItem as the handler for ACTION-RESOURCE results.
 * That handler's analyzeResult calls back into addActionItem. Each item is built from the
 * installation, instance and update id given at construction, and is kept in a list that
 * getActionItems returns.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.result.FactoryResult;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.ui.UiMessage;

public class UpdateScript extends Script
{
   private DbInstallation m_dbInstallation;
   private DbInstance m_dbInstance;
   private ActionItems m_items = new ActionItems();
   private UpdateId m_updateId;
   /**
    * Class cache shared by all instances and set by the first call to getFactoryResult.
    */
   private static Class updateScriptActionItemClass;

   public UpdateScript(SetupProcess process, String serviceId, UpdateScriptStdin input, DbInstallation dbInstallation, DbInstance dbInstance, UpdateId updateId, DbServer dbServer)
   throws PssInternalException
   {
      super(process, serviceId, input, dbServer);
      m_dbInstallation = dbInstallation;
      m_dbInstance = dbInstance;
      // Each script starts with its own empty item list.
      m_items = new ActionItems();
      m_updateId = updateId;
      setAllowActionItems(true);
   }


   /**
    * for supporting action items, add the action item handler
    * to the handlers set up by the base class
    * @see com.sydalia.infra.setup.core.scripts.Script#getFactoryResult()
    */
   protected FactoryResult getFactoryResult()
   {
      // super's setup
      FactoryResult factory = super.getFactoryResult();

      // we need action item as well to be recognized by this factory...
      ClassesTable handlers = factory.getHandlers();
      Class actionItemClass = updateScriptActionItemClass;
      if (actionItemClass == null)
      {
         // Takes the component type of an empty array, which is UpdateScriptActionItem.class.
         actionItemClass = new UpdateScriptActionItem[0].getClass().getComponentType();
         updateScriptActionItemClass = actionItemClass;
      }
      // Added to the handler table of the factory that the base class returns, on every call to
      // this method.
      handlers.addClassHandler("ACTION-RESOURCE", actionItemClass);
      return factory;
   }


   public void addActionItem(UiMessage uiMessage)
   throws PssInternalException
   {
      // Each reported resource becomes its own item tied to this script's installation and
      // instance. Nothing is de-duplicated, so a message reported twice yields two items.
      ActionItem item = new ActionItem(
              m_dbInstallation,
              m_dbInstance,
              ActionItemOrigin.UPDATE ,
              m_updateId.toString(),
              uiMessage, null);
      m_items.add(item);
   }


   /**
    * Returns the list held by the script itself, so items added later appear in it.
    */
   public ActionItems getActionItems()
   {
      return m_items;
   }
}
