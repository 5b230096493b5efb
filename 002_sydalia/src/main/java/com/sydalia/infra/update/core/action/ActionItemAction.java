/*
 * Creates an action item on the current server from an action's XML parameters. actionInitialize
 * reads a mandatory integer resource id from the "resource" child and records the product and
 * installation codes. doWork wraps that id in a UiMessage and asks the shared utilities to create
 * the item for the codes. m_resourceId stays 0 until actionInitialize runs.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

public class ActionItemAction extends AbstractAction
{
   public static final String ACTION = "action-item";
   public static final String RESOURCE = "resource";

   /**
    * Message resource id. It is read only by actionInitialize and is used by both doWork and
    * toString.
    */
   private int m_resourceId;
   private String m_productCode;
   private String m_installationCode;

   /**
    * @see com.sydalia.infra.update.core.action.AbstractAction#doWork()
    */
   public void doWork() throws PssInternalException
   {
      UiMessage message = new UiMessage(m_resourceId);

      // The codes are fetched again here rather than read from the fields that actionInitialize
      // filled.
      getUtilities().actionItemCreateForCurrentServer(getProductCode(),
              getInstallationCode(), message);
   }

   public String toString()
   {
      StringBuffer dispaly = new StringBuffer();
      dispaly.append("Action Item :");
      dispaly.append(m_resourceId);
      dispaly.append(" for ");
      dispaly.append(m_productCode);
      dispaly.append(" ");
      dispaly.append(m_installationCode);
      return dispaly.toString();
   }

   protected void actionInitialize() throws PssInternalException
   {
      m_resourceId = XmlUtility.getChildTextMandatoryAsInt(
              getParameters(), RESOURCE);
      m_productCode = getProductCode();
      m_installationCode = getInstallationCode();
   }
}
