/*
 * Starts or stops the agents on the current server, optionally narrowed to one product, one
 * installation or both. Subclasses pick the direction through isStopAction. actionInitialize reads
 * the optional product-code and installation-code children. doWork then loads the proxy, the
 * server and its agents from the database, filters the agents by whichever codes were given, and
 * runs a stop or a start with control errors set to be ignored.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class ControlAgentsAction extends AbstractAction
{

   /**
    * Null when the parameters have no product-code child; a null code means the agents are not
    * filtered on that code.
    */
   private String m_productCode;
   private String m_installationCode;

   /**
    * @see com.sydalia.infra.update.core.action.AbstractAction#doWork()
    */
   public void doWork() throws PssInternalException
   {
      // The proxy is loaded first because the server is looked up by proxy and name together.
      DbProxy dbProxy = DbProxy.loadById(getUtilities()
              .getCurrentServerProxyId(), true);
      String serverName = getUtilities().getCurrentServerName();
      DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName,
              false, true);
      Agents agents = Agents.loadByServer(dbServer, true);

      // narrow down agents by requested products / installations
      if (m_productCode != null)
      {
         ProductCode product = RegisteredProducts.getInstance().produceProduct(
                 m_productCode);
         agents = agents.filterByProduct(product);
      }
      // Filters apply one after another. With both codes set, only agents that match both the
      // product and the installation remain.
      if (m_installationCode != null)
      {
         InstallationCode installation = RegisteredProducts.getInstance()
                 .produceInstallation(m_installationCode, true);
         agents = agents.filterByInstallation(installation);
      }

      // and control
      agents.setIgnoreControlErrors(true);
      if (isStopAction())
      {
         agents.stopAndWaitForStatusGuiWrapper(null, 0);
      }
      else
      {
         agents.startAndWaitForStatusGuiWrapper(null, 0);
      }
   }

   protected void actionInitialize() throws PssInternalException
   {
      m_productCode = getParameters().getChildText("product-code");
      m_installationCode = getParameters().getChildText("installation-code");

   }

   /**
    * Fixes the direction: true makes doWork stop the agents and makes toString start with "Stop";
    * false means start.
    */
   protected abstract boolean isStopAction();

   /**
    * Absent codes are left out. For example, product P1 with no installation gives "Stop action P1
    * ", and neither code gives "Stop action ".
    */
   public String toString()
   {
      StringBuffer display = new StringBuffer();
      if (isStopAction())
      {
         display.append("Stop");
      }
      else
      {
         display.append("Start");

      }
      display.append(" action ");
      if (m_productCode != null)
      {
         display.append(m_productCode).append(" ");
      }
      if (m_installationCode != null)
      {
         display.append(m_installationCode);
      }
      return display.toString();
   }

}
