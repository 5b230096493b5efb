/*
 * Runs a named update script on the current server through the setup API. actionInitialize reads
 * the mandatory name child and records the product and installation codes. doWork passes these to
 * the utilities together with two empty strings and a zero.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

public class ScriptAction extends AbstractAction
{
   public static final String ACTION = "script";
   public static final String SCRIPT_NAME = "name";

   private String m_productCode;
   private String m_installationCode;
   /**
    * Script name from the name child. It is passed as the first argument of the run call.
    */
   private String m_sequence;

   /**
    * @see com.sydalia.infra.update.core.action.AbstractAction#doWork()
    */
   public void doWork() throws PssInternalException
   {
      getUtilities().runUpdateScriptOnCurrentServerSetupApi(m_sequence, "",
              "", m_productCode, m_installationCode, 0);
   }

   public String toString()
   {
      // Produces "Script :<name> for <product> <installation>". A null code is appended as the
      // text "null".
      StringBuffer dispaly = new StringBuffer();
      dispaly.append("Script :");
      dispaly.append(m_sequence);
      dispaly.append(" for ");
      dispaly.append(m_productCode);
      dispaly.append(" ");
      dispaly.append(m_installationCode);
      return dispaly.toString();
   }

   protected void actionInitialize() throws PssInternalException
   {
      m_sequence = XmlUtility.getChildTextMandatory(getParameters(),
              SCRIPT_NAME);
      m_productCode = getProductCode();
      m_installationCode = getInstallationCode();
   }
}
