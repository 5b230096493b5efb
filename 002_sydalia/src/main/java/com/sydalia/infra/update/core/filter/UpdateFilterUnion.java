/*
 * Merges the servers chosen by every child filter into one set without duplicates, so a server
 * passes the union if any child selects it. The type string serves both the XML output and
 * getType.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class UpdateFilterUnion extends UpdateFilterContainer
{

   /**
    * filter type
    */
   public static final String TYPE_UNION = "union";

   @Override
   public DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException
   {
      DbServers servers = new DbServers();
      for (UpdateFilter filter : this.m_filters)
      {
         for (DbServer server : filter.getServers(onlyMandatory, false, false))
         {
            // addIfNotExists keeps a server picked by several children only once; for example, A,B
            // from one filter and B,C from another give A,B,C.
            servers.addIfNotExists(server);
         }
      }
      return servers;
   }

   @Override
   public Element toXml() throws PssInternalException
   {
      return toXml(TYPE_UNION);
   }

   @Override
   protected String getType()
   {
      return TYPE_UNION;
   }
  
}
