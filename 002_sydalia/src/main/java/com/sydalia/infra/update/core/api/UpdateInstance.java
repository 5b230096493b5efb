/*
 * Exposes a database instance through the update interface. Each getter reads the wrapped
 * DbInstance on every call instead of caching the value. Minor instances are wrapped the same way,
 * and each call produces a new list of new wrappers. Both cluster methods go through getCluster,
 * and they treat a missing cluster as not clustered and having no name.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateInstance;

import java.util.LinkedList;
import java.util.List;

public class UpdateInstance implements InterfaceUpdateInstance
{
   private DbInstance m_dbInstance;


   public UpdateInstance(DbInstance topInstance)
   {
      m_dbInstance = topInstance;
   }

   public int getInstanceIdOnMain() throws PssInternalException
   {
      return m_dbInstance.getId();
   }

   /**
    * This uses the record's translated id, whereas getInstanceIdOnMain uses its plain id.
    */
   public int getInstanceIdOnProxy() throws PssInternalException
   {
      return m_dbInstance.getTranslatedId();
   }

   public String getInstanceName() throws PssInternalException
   {
      return m_dbInstance.getName();
   }

   public String getInstanceServerName() throws PssInternalException
   {
      return m_dbInstance.getServer().getName();
   }

   public String getInstanceTechnology() throws PssInternalException
   {
      return m_dbInstance.getTechnologyCode().getCode();
   }

   public List<? extends InterfaceUpdateInstance> getMinorInstances()
   throws PssInternalException
   {
      LinkedList<UpdateInstance> list = new LinkedList<UpdateInstance>();
      // The list is built again on each call, so changing it does not affect the instance or later
      // calls.
      for (DbInstance dbInstance : m_dbInstance.getDependentMinorInstances().getMinorInstances())
      {
         list.add(new UpdateInstance(dbInstance));
      }
      return list;
   }

   public boolean isInstancePartOfCluster() throws PssInternalException
   {
      DbCluster cluster = getCluster();
      if (cluster == null)
      {
         return false;
      }
      // An instance counts as clustered only if it has a cluster whose type is not STANDALONE. A
      // STANDALONE cluster gives false here, yet getInstanceClusterName still returns its name.
      return ! ClusterType.STANDALONE.equals(cluster.getType());
   }
   private DbCluster getCluster() throws PssInternalException
   {
      return m_dbInstance.getCluster();
   }

   public String getInstanceClusterName() throws PssInternalException
   {
      DbCluster cluster = getCluster();
      if (cluster == null)
      {
         return null;
      }
      return cluster.getName();
   }
}
