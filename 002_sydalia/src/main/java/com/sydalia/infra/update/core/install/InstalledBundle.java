package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;

/**
 * Container for nested updates for sorting purposes
 * 
 * 
 */
public class InstalledBundle
{

   /**
    * the bundle
    */
   private Update m_bundle;

   /**
    * sub-bundles
    */
   private InstalledBundles m_sub;

   /**
    * Constructor.
    * 
    * @param bundle
    *           the update of level
    */
   public InstalledBundle(Update bundle)
   {
      this.m_bundle = bundle;
      this.m_sub = new InstalledBundles();
   }

   /**
    * @return the bundle
    */
   public Update getBundle()
   {
      return this.m_bundle;
   }

   /**
    * Adds sub-update.
    * 
    * @param update
    *           the update to add
    */
   public void addSubUpdate(Update update)
   {
      InstalledBundle bundle = new InstalledBundle(update);
      addBundle(bundle);
   }

   /**
    * Adds sub-bundle.
    * 
    * @param bundle
    *           the bundle to add
    */
   public void addBundle(InstalledBundle bundle)
   {
      // Equality goes by the wrapped update, so a second bundle for the same update is ignored.
      if (!m_sub.contains(bundle))
      {
         this.m_sub.add(bundle);
      }
   }

   /**
    * Checks if this bundle depends on any of the toResolve bundles.
    * 
    * @param toResolve
    *           the bundles to check against
    * @return
    * @throws PssInternalException
    */
   public boolean depends(InstalledBundles toResolve) throws PssInternalException
   {
      for (InstalledBundle bundle : toResolve)
      {
         if (depends(bundle))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Checks if this bundle depends on the other.
    * 
    * @param other
    *           the other to check against
    * @return
    * @throws PssInternalException
    */
   private boolean depends(InstalledBundle other) throws PssInternalException
   {
      // Tests this update against the other bundle and every update nested below it.
      for (Update otherUpdates : other.getAllUpdates())
      {
         if (this.m_bundle.depends(otherUpdates))
         {
            return true;
         }
      }
      // A dependency of any descendant counts as a dependency of this bundle.
      for (InstalledBundle sub : this.m_sub)
      {
         if (sub.depends(other))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Retrieves all updates from this bundle and its descendants.
    * 
    * @return
    */
   private UpdatesList getAllUpdates()
   {
      UpdatesList all = new UpdatesList();
      all.add(this.m_bundle);
      for (InstalledBundle sub : this.m_sub)
      {
         all.addAll(sub.getAllUpdates());
      }
      return all;
   }

   @Override
   public boolean equals(Object object)
   {
      // Casts without a type check, so comparing with a different class throws ClassCastException
      // rather than returning false.
      return equals((InstalledBundle) object);
   }

   public boolean equals(InstalledBundle other)
   {
      return this.m_bundle.equals(other.m_bundle);
   }

   @Override
   public int hashCode()
   {
      return this.m_bundle.hashCode();
   }

   @Override
   public String toString()
   {
      return toString("");
   }

   /**
    * Returns a representation of the bundle
    * 
    * @param prefix
    *           the prefix
    * @return
    */
   public String toString(String prefix)
   {
      String result = prefix + this.m_bundle.getId();
      if (this.m_sub.size() > 0)
      {
         result += "\n" + prefix + "{\n" + this.m_sub.toString(prefix + "   ") + prefix + "}";
      }
      return result;
   }

   /**
    * If the bundle is part of one of the sub-updates, replaces with a single bundle from the given list.
    * 
    * @param bundle
    *           the bundle to check against
    * @return true if found
    */
   public boolean replaceAsPartOfAnotherBundle(InstalledBundle bundle)
   {
      // When a direct child equals the given bundle, it is swapped for the given instance, which
      // may carry a fuller sub-tree, and moved to the end of the list.
      if (this.m_sub.remove(bundle))
      {
         this.m_sub.add(bundle);
         return true;
      }
      // Otherwise the search goes down into the deeper levels.
      return this.m_sub.replaceAsPartOfAnotherBundle(bundle);
   }

   /**
    * invokes bundle installation on a server
    * 
    * @param serverUpdatesInstaller
    *           the server installer
    * @param parameters
    *           apply parameters
    * @throws PssInternalException
    */
   public void invoke(ServerUpdatesInstaller serverUpdatesInstaller, UpdatesApplyParameters parameters)
         throws PssInternalException
   {
      // The start is recorded before any nested updates run; nested updates are installed before
      // this bundle's own update is handled.
      if (parameters.getMode().isDbUpdateStart())
      {
         this.m_bundle.updateInstallStart(serverUpdatesInstaller.getServer());
      }
      this.m_sub.invoke(serverUpdatesInstaller, parameters);
      serverUpdatesInstaller.handleUpdate(this.m_bundle);
   }

   /**
    * sorts nested UpdatesList according to their dependencies
    * 
    * @throws PssInternalException
    */
   public void sortByDependencies() throws PssInternalException
   {
      this.m_sub.sortByDependencies();
   }

   /**
    * The bundle should not contain duplicate IDs
    * 
    * @param all
    *           the set of all update IDs found so far, high level first
    * @throws PssInternalException
    */
   public void verifyBundles(final HashSet<UpdateId> all) throws PssInternalException
   {
      // IDs are collected across the whole tree, parents before children, so an ID repeated
      // anywhere fails here.
      if (all.contains(this.m_bundle.getId()))
      {
         throw new InfraException(null, "internal error duplicate update id " + this.m_bundle.toString());
      }
      all.add(this.m_bundle.getId());
      this.m_sub.verifyBundles(all);
   }

}
