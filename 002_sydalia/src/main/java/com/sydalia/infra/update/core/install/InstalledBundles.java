package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * List of InstalledBundle-s.
 * 
 *
 */
public class InstalledBundles extends LinkedList<InstalledBundle>
{

   @Override
   public String toString()
   {
      return toString("");
   }

   /**
    * Returns a representation of the list
    * 
    * @param prefix
    *           the prefix
    * @return
    */
   public String toString(String prefix)
   {
      String result = "";
      for (InstalledBundle bundle : this)
      {
         result += bundle.toString(prefix) + "\n";
      }
      return result;
   }

   /**
    * Moves down updates on same level.
    * 
    */
   public InstalledBundles join()
   {
      // Repeats forward and backward passes until neither one moves a bundle under another, so
      // nesting can settle over several rounds.
      InstalledBundles lastResult = this;
      boolean updated;
      do
      {
         updated = false;
         InstalledBundles result = join(lastResult, true);
         // null means nothing changed in that pass, so the previous list is kept.
         if (result == null)
         {
            result = lastResult;
         }
         else
         {
            lastResult = result;
            updated = true;
         }
         result = join(result, false);
         if (result == null)
         {
            result = lastResult;
         }
         else
         {
            lastResult = result;
            updated = true;
         }
      }
      while (updated);
      UpdateLogger.finer("bundles after join:\n" + lastResult);
      return lastResult;
   }

   /**
    * performs a join on the list
    * 
    * @param toScan
    *           the list to scan
    * @param forward
    *           true to scan forward, false otherwise
    * @return the processed list, or null if not updated
    */
   private InstalledBundles join(InstalledBundles toScan, boolean forward)
   {
      InstalledBundles toScanCopy = new InstalledBundles();
      toScanCopy.addAll(toScan);
      boolean updated = false;
      InstalledBundles result = new InstalledBundles();
      while (toScanCopy.size() > 0)
      {
         InstalledBundle bundle;
         if (forward)
         {
            bundle = toScanCopy.pollFirst();
         }
         else
         {
            bundle = toScanCopy.pollLast();
         }
         // A bundle already nested under an earlier result entry replaces that nested copy and is
         // dropped from the top level.
         if (!result.replaceAsPartOfAnotherBundle(bundle))
         {
            result.add(bundle);
         }
         else
         {
            updated = true;
         }
      }
      if (!updated)
      {
         return null;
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
      for (InstalledBundle sub : this)
      {
         if (sub.replaceAsPartOfAnotherBundle(bundle))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * sorts all bundles according to their dependencies
    * 
    * @throws PssInternalException
    */
   public void sortByDependencies() throws PssInternalException
   {
      // The current level is sorted before each child's own level is sorted.
      sortByDependenciesCurrentLevel();
      for (InstalledBundle bundle : this)
      {
         bundle.sortByDependencies();
      }
   }

   /**
    * sorts current level according to dependencies
    * 
    * @throws PssInternalException
    */
   private void sortByDependenciesCurrentLevel() throws PssInternalException
   {
      InstalledBundles toResolve = new InstalledBundles();
      toResolve.addAll(this);
      // The list is emptied and filled again in dependency order, each bundle after the ones still
      // waiting that it depends on.
      clear();
      int maxCircular = toResolve.size();
      HashMap<InstalledBundle, Integer> movedToEndCounter = new HashMap<InstalledBundle, Integer>();
      while (toResolve.size() > 0)
      {
         InstalledBundle current = toResolve.pop();
         // A bundle is placed once nothing still waiting is one of its dependencies. After it has
         // been sent to the back more times than the count of bundles, it is placed anyway to
         // break a cycle.
         if (!current.depends(toResolve) || isBundleCircular(movedToEndCounter, current, maxCircular))
         {
            add(current);
         }
         else
         {
            // Sent to the back to wait for its dependencies.
            toResolve.addLast(current);
         }
      }
   }

   /**
    * Returns true for circular bundle.
    * 
    * @param movedToEndCounter
    *           counter of moved to the end
    * @param bundle
    *           the bundle
    * @param max
    *           max
    * @return
    * @throws PssInternalException
    */
   public static boolean isBundleCircular(HashMap<InstalledBundle, Integer> movedToEndCounter, InstalledBundle bundle, int max)
         throws PssInternalException
   {
      // Counts how often each bundle was sent to the back. With max 3, the fifth check returns
      // true.
      Integer times = movedToEndCounter.get(bundle);
      if (times == null)
      {
         movedToEndCounter.put(bundle, 1);
         return false;
      }
      if (times > max)
      {
         UpdateLogger.warn("1002057", "circular dependecy detected",
               new Object[] { bundle.getBundle().getId() }, null, null);
         return true;
      }
      movedToEndCounter.put(bundle, times + 1);
      return false;
   }

   /**
    * invokes installation on server
    * 
    * @param serverInstaller
    *           the server installer
    * @param parameters
    *           apply parameters
    * @throws PssInternalException
    */
   public void invoke(ServerUpdatesInstaller serverInstaller, UpdatesApplyParameters parameters)
         throws PssInternalException
   {
      for (InstalledBundle bundle : this)
      {
         bundle.invoke(serverInstaller, parameters);
      }
   }

   /**
    * bundles should not contain duplicate IDs
    */
   public void verifyBundles() throws PssInternalException
   {
      // Any failure is wrapped together with a dump of the whole tree to help diagnose it.
      try
      {
         HashSet<UpdateId> all = new HashSet<UpdateId>();
         for (InstalledBundle bundle : this)
         {
            bundle.verifyBundles(all);
         }
      }
      catch (Exception e)
      {
         throw new InfraException(e, "all bundles:\n" + toString());
      }
   }

   /**
    * bundles should not contain duplicate IDs
    */
   public void verifyBundles(HashSet<UpdateId> all) throws PssInternalException
   {
      for (InstalledBundle bundle : this)
      {
         bundle.verifyBundles(all);
      }
   }

}
