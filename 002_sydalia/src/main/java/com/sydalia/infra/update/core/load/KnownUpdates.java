/*
 * Builds an in-memory index of every update in the distribution root that has a manifest marker,
 * and answers questions about those updates. Loading goes folder by folder through UpdateLoader.
 * Each manifest feeds cumulative relations into four maps, direct and transitive, keyed by the
 * older or the newer update, and fills a symmetric collision map. Callers reach the index through
 * getInstance, and clearCache discards it so that the next getInstance rescans the folders. The
 * class also joins the index with database apply records and per-server status to list which
 * servers have which updates.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.UpdatesCombo;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesList;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class KnownUpdates {
/**
 * Set as the error number on the exception getNewest throws when following newer cumulatives leads
 * back to an update already seen.
 */
public static final int ERROR_CIRCULAR_CUMULATIVE                                           = 21304;
  /**
   * Holds the singleton; clearCache resets it to null, so the next getInstance builds a fresh
   * index.
   */
  private static volatile KnownUpdates m_instance = null;
  /**
   * Holds every loaded update; getAll returns this same set, not a copy.
   */
  private UpdatesSet m_updates;
  /**
   * Keyed by a newer update, this holds every update it replaces, directly or through a chain;
   * AllKeyOld is the reverse view, and the two Direct maps hold only pairs declared in manifests.
   */
  private HashMap<UpdateId, UpdatesIds> m_mappingAllKeyNew = new HashMap<UpdateId, UpdatesIds>();
  private HashMap<UpdateId, UpdatesIds> m_mappingAllKeyOld = new HashMap<UpdateId, UpdatesIds>();
  private HashMap<UpdateId, UpdatesIds> m_mappingDirectKeyNew = new HashMap<UpdateId, UpdatesIds>();
  private HashMap<UpdateId, UpdatesIds> m_mappingDirectKeyOld = new HashMap<UpdateId, UpdatesIds>();
  /**
   * Kept symmetric: when A lists B as colliding, both A to B and B to A are stored.
   */
  private HashMap<UpdateId, UpdatesIds> m_collides = new HashMap<UpdateId, UpdatesIds>();

  public static synchronized void clearCache() throws PssInternalException 
  {
    m_instance = null;
  }

  /**
   * Builds the index on the first call, then returns the same instance until clearCache runs.
   */
  public static synchronized KnownUpdates getInstance() throws PssInternalException 
  {
    if (m_instance == null) {
      m_instance = new KnownUpdates();
    }
    
    return m_instance;
  }

  /**
   * The index is built only after the main-thread and main-server checks have run.
   */
  private KnownUpdates() throws PssInternalException 
  {
    MainThread.verifyMainThread();
    MainInformation.verifyMainServer();

    m_updates = new UpdatesSet();
    addUpdatesByFolders();
  }

  /**
   * Each folder name is taken as the update id.
   */
  private void addUpdatesByFolders() throws PssInternalException 
  {
    File root = new File(DistributionSource.getInstance().getFolderRoot());
    for (File subFolder : root.listFiles()) {
      if (!subFolder.isDirectory())
        continue;

      // The installer folder sits in the same root but is not loaded as an update.
      if (subFolder.getName().equals("installer"))
        continue;

      // Folders without the manifest-ready marker from Download are skipped, so a folder whose
      // manifest UpdateLocalLoader has not finished saving is not loaded.
      if (!Download.isUpdateManifestReady(subFolder.getName()))
        continue;

      add(subFolder);
    }
  }

  private void add(File folder) throws PssInternalException 
  {
    Update update = UpdateLoader.loadUpdateWithoutCache(new UpdateId(folder.getName()));
    add(update);
  }

  private void add(Update update) 
  {
    m_updates.add(update);
    // cumulativeFor lists updates this one replaces, so each becomes the old side of a pair, while
    // cumulativeIn lists updates that replace this one. A pair declared by both updates is
    // registered twice.
    for (UpdateId oldUpdateId : update.getManifest().getCumulativeFor()) {
      addCumulative(oldUpdateId, update.getId());
    }

    for (UpdateId newUpdateId : update.getManifest().getCumulativeIn()) {
      addCumulative(update.getId(), newUpdateId);
    }

    for (UpdateId collides : update.getManifest().getColliding()) {
      addCollides(update.getId(), collides);
      addCollides(collides, update.getId());
    }
  }

  /**
   * Appends id2 to id1's collision list, creating the list on first use.
   */
  private void addCollides(UpdateId id1, UpdateId id2) 
  {
    UpdatesIds ids;
    ids = m_collides.get(id1);
    if (ids == null) {
      ids = new UpdatesIds();
      m_collides.put(id1, ids);
    }
    ids.add(id2);
  }

  /**
   * Unknown ids get a new empty list, so callers never receive null; for known ids the stored list
   * itself is returned.
   */
  public UpdatesIds getColliding(UpdateId id) 
  {
    UpdatesIds ids = m_collides.get(id);
    if (ids == null) {
      ids = new UpdatesIds();
    }
    return ids;
  }

  /**
   * Records that newUpdateId replaces oldUpdateId and keeps the All maps transitive. Example:
   * after A to B and then B to C, stage A adds A to C's older list and stage B adds C to A's newer
   * list. This gives AllKeyOld[A]={B,C} and AllKeyNew[C]={A,B}.
   */
  private void addCumulative(UpdateId oldUpdateId, UpdateId newUpdateId) 
  {
    addCumulative(m_mappingDirectKeyNew, newUpdateId, oldUpdateId);
    addCumulative(m_mappingAllKeyNew, newUpdateId, oldUpdateId);
    addCumulative(m_mappingDirectKeyOld, oldUpdateId, newUpdateId);
    addCumulative(m_mappingAllKeyOld, oldUpdateId, newUpdateId);
    // In stage A the key inherits the other side's list, so old gains everything already newer
    // than new; the key's list exists because the calls above just created it.
    updateExistingCumulativeStageA(m_mappingAllKeyOld, oldUpdateId, newUpdateId);
    updateExistingCumulativeStageA(m_mappingAllKeyNew, newUpdateId, oldUpdateId);
    // In stage B every update on the opposite side of the key receives the key's list, so each
    // update older than old learns everything newer than old.
    updateExistingCumulativeStageB(m_mappingAllKeyOld, oldUpdateId, m_mappingAllKeyNew);
    updateExistingCumulativeStageB(m_mappingAllKeyNew, newUpdateId, m_mappingAllKeyOld);
  }

  /**
   * Adds value under key, creating the list on first use.
   */
  private void addCumulative(HashMap<UpdateId, UpdatesIds> mapping, UpdateId key, UpdateId value) 
  {
    UpdatesIds list = mapping.get(key);
    if (list == null) {
      list = new UpdatesIds();
      mapping.put(key, list);
    }
    list.add(value);
  }

  private void updateExistingCumulativeStageA(HashMap<UpdateId, UpdatesIds> mapping, UpdateId key, UpdateId value) 
  {
    UpdatesIds existingList = mapping.get(value);
    if (existingList == null) {
      return;
    }

    // This is never null here, because addCumulative has already put this key.
    UpdatesIds updateList = mapping.get(key);
    updateList.addAll(existingList);
  }

  /**
   * Each update in requireUpdate that has no entry in this map is skipped.
   */
  private void updateExistingCumulativeStageB(HashMap<UpdateId, UpdatesIds> mapping, UpdateId key, HashMap<UpdateId, UpdatesIds> oppositeMapping) 
  {
    UpdatesIds existingList = mapping.get(key);

    UpdatesIds requireUpdate = oppositeMapping.get(key);
    if (requireUpdate == null) {
      return;
    }

    for (UpdateId updateId : requireUpdate) {
      UpdatesIds updateList = mapping.get(updateId);
      if (updateList == null) {
        continue;
      }
      updateList.addAll(existingList);
    }
  }

  /**
   * Transitive: the result includes updates reached through chains of cumulatives. Unknown ids
   * give a new empty list.
   */
  public UpdatesIds getAllNewerThan(UpdateId updateId) 
  {
    UpdatesIds ids;
    ids = m_mappingAllKeyOld.get(updateId);
    if (ids == null) {
      ids = new UpdatesIds();
    }
    return ids;
  }

  public UpdatesIds getAllOlderThan(UpdateId updateId) 
  {
    UpdatesIds ids;
    ids = m_mappingAllKeyNew.get(updateId);
    if (ids == null) {
      ids = new UpdatesIds();
    }
    return ids;
  }

  /**
   * Returns only pairs declared directly in manifests, without following chains.
   */
  public UpdatesIds getDirectNewerThan(UpdateId updateId) 
  {
    UpdatesIds ids;
    ids = m_mappingDirectKeyOld.get(updateId);
    if (ids == null) {
      ids = new UpdatesIds();
    }
    return ids;
  }

  public UpdatesIds getDirectOlderThan(UpdateId updateId) 
  {
    UpdatesIds ids;
    ids = m_mappingDirectKeyNew.get(updateId);
    if (ids == null) {
      ids = new UpdatesIds();
    }
    return ids;
  }

  /**
   * With mandatory false, a missing id returns null; with true, it throws InfraException naming
   * the id.
   */
  public Update getUpdate(UpdateId id, boolean mandatory) throws PssInternalException 
  {
    Update update = m_updates.getUpdate(id);

    if ((mandatory == true) && (update ==null)) {
      throw new InfraException(null, new StringBuffer().append("update ").append(id).append(" not found").toString());
    }

    return update;
  }

  /**
   * Only the transitive maps are printed, each in key order.
   */
  public String toString() 
  {
    return new StringBuffer().append("all: ").append(m_updates.toString()).append("\nmapping by key new: ").append(getMappingString(this.m_mappingAllKeyNew)).append("\nmapping by key old: ").append(getMappingString(this.m_mappingAllKeyOld)).toString();
  }

  /**
   * Keys are sorted so the output does not depend on hash order, and entries take the form id(ids)
   * joined by " , ".
   */
  private String getMappingString(HashMap<UpdateId, UpdatesIds> mapping) 
  {
    boolean first = true;
    StringBuffer result = new StringBuffer();
    List<UpdateId> sorted = new LinkedList<UpdateId>();
    sorted.addAll(mapping.keySet());
    Collections.sort(sorted);
    for (UpdateId id : sorted) {
      UpdatesIds ids = mapping.get(id);

      if (first) {
        first = false;
      }
      else {
        result.append(" , ");
      }

      result.append(new StringBuffer().append(id).append("(").append(ids).append(")").toString());
    }

    return result.toString();
  }

  /**
   * Walks toward the newest replacement by moving each step to the first id from getAllNewerThan,
   * and returns the first update that has nothing newer. An id with no newer updates returns
   * itself.
   */
  public UpdateId getNewest(UpdateId updateId) throws PssInternalException 
  {
    UpdatesIds visited = new UpdatesIds();
    while (true) {
      visited.add(updateId);

      UpdatesIds cumulatives = getAllNewerThan(updateId);
      if (cumulatives.size() == 0) {
        return updateId;
      }

      // Because the map is transitive, one step can skip several links, depending on the iteration
      // order of the list.
      updateId = cumulatives.iterator().next();

      // Reaching an id already visited means the cumulative relations form a loop; the exception
      // carries the visited ids.
      if (visited.contains(updateId)) {
        break;
      }
    }

    InfraException e = new InfraException(null, "circular cumulative detected");
    e.setErrorNumber(ERROR_CIRCULAR_CUMULATIVE);
    e.setParameter("updates", visited.toString());
    throw e;
  }

  /**
   * Returns a new set holding only updates whose manifest has auto-select on.
   */
  public UpdatesSet getAutoSelected() 
  {
    UpdatesSet updates = new UpdatesSet();

    for (Iterator iterator = m_updates.iterator(); iterator.hasNext(); ) {
      Update update = (Update)iterator.next();
      if (!update.getManifest().isAutoSelect())
        continue;

      updates.add(update);
    }

    return updates;
  }

  public UpdatesSet getAll() 
  {
    return m_updates;
  }

  /**
   * Keeps only upgrades and sorts them ascending with CompareUpgradeUpdatesByVersion.
   */
  public UpdatesList getUpgradesSortedFromOldToNew()
  {
    UpdatesList updates = new UpdatesList();
    for (Iterator iterator = m_updates.iterator(); iterator.hasNext(); ) {
      Update update = (Update)iterator.next();
      if(!update.getManifest().getVersions().isUpgrade()) {
        continue;
      }
      updates.add(update);
    }
    Collections.sort(updates, new CompareUpgradeUpdatesByVersion());
     
    return updates;
  }
  
  /**
   * Collects ids of non-upgrade updates that block attaching and apply to the main server's
   * current version.
   */
  public UpdatesIds getBlockAttachUpdates() throws PssInternalException 
  {
    UpdateVersion mainVersion = UpdatesCache.getServersVersions(false).getMainServerVersion();
    UpdatesIds ids = new UpdatesIds();
    for (Iterator iterator = m_updates.iterator(); iterator.hasNext();) {
      Update update = (Update)iterator.next();
      if(!update.getManifest().isBlockAttach()) {
        continue;
      }
      if(!update.getManifest().getVersions().appliesTo(mainVersion)) {
        continue;
      }
      if(update.getManifest().getVersions().isUpgrade()) {
        continue;
      }
      ids.add(update.getId());
    }
    return ids;
  }
  

  /**
   * Writes a UTF-8 report to path: a header with the count, then each update's own print in the
   * given language.
   */
  public void printUpdates(UiLanguage language, String path) throws PssInternalException 
  {
    PrintStream out = new EnhancedFile(path).getUtf8PrintStream(false);
    out.println(new StringBuffer().append("Total known updates: ").append(m_updates.size()).append("\n\n").toString());
    for (Iterator iterator = m_updates.iterator(); iterator.hasNext(); ) {
      Update update = (Update)iterator.next();
      update.print(language, out);
    }

    out.close();
  }

  /**
   * Lists every server and update pair that is applied or pending. Database records come first,
   * then the older cumulatives they imply, then staging statuses not already present.
   */
  public ServerUpdatePairList getAllApplies() throws PssInternalException 
  {
    DbServers allServers = UpdatesCache.getAllServers();
    ServerUpdatePairList list = new ServerUpdatePairList();
    for (DbUpdate dbUpdate : DbUpdates.loadAll()) {
      // Both lookups are mandatory, so a record naming an unknown update or server aborts the
      // whole listing.
      Update update = getUpdate(dbUpdate.getUpdateId(), true);
      DbServer server = allServers.getById(dbUpdate.getServer().getId(), true);
      ServerUpdatePair pair = new ServerUpdatePair(server, ServerStatus.UP_TO_DATE_EXPLICIT, update, dbUpdate.getUpdateTime());
      // An incomplete record is reported as failed and still needing apply, instead of as
      // explicitly up to date.
      if(!dbUpdate.getCompleted()) {
        pair.setFailed(true);
        pair.setStatus(ServerStatus.APPLY_REQUIRED);
      }
      list.add(pair);
    }
    
    // Cumulative expansion runs before staging is added, so staging pairs are not expanded. A
    // staging pair is skipped wherever a database or cumulative pair already exists for that
    // server and update.
    addCumulativeApplies(list);
    addStagingApplies(list);
    
    return list;
  }

  /**
   * Each pair's older cumulatives are added for the same server with the same status and time. For
   * example, if C's getAllCumulativeOlder yields A and B, a server with C also gets pairs for A
   * and B.
   */
  private void addCumulativeApplies(ServerUpdatePairList list) throws PssInternalException
  {
    // New pairs are gathered here and appended after the loop, so the list being iterated does not
    // change during it; duplicates among the new pairs are skipped as well.
    ServerUpdatePairList includedCumulatives = new ServerUpdatePairList();
    for (ServerUpdatePair pair : list) { 
      for (Iterator iterator = pair.getUpdate().getAllCumulativeOlder().iterator(); iterator.hasNext(); ) {
        Update cumulative = (Update)iterator.next();
        ServerUpdatePair added = new ServerUpdatePair(pair.getServer(), pair.getStatus(), cumulative, pair.getUpdateTime());
        if(!list.containsByServerAndUpdate(added) && !includedCumulatives.containsByServerAndUpdate(added)) {
          includedCumulatives.add(added); 
        }
      }
    }
    list.addAll(includedCumulatives);
  }

  private void addStagingApplies(ServerUpdatePairList list) throws PssInternalException
  {
    for (Iterator iterator = getAll().iterator(); iterator.hasNext(); ) {
      Update update = (Update)iterator.next();
      // Only UP_TO_DATE_STAGING pairs are taken from each update's per-server status.
      for (ServerUpdatePair pair : update.getServersPerUpdate(null)) {
        if(!pair.getStatus().equals(ServerStatus.UP_TO_DATE_STAGING)) {
          continue;
        }
        if(list.containsByServerAndUpdate(pair)) {
          continue; 
        } 
        
        list.add(pair);
      }
    }
  }  
    
  /**
   * Splits visible updates into upgrades and other updates; hidden updates go into neither list.
   */
  public UpdatesCombo getUpdatesCombo() throws PssInternalException
  {
    UpdatesList versions = new UpdatesList();
    UpdatesList updates = new UpdatesList();
    
    for (Iterator iterator = m_updates.iterator(); iterator.hasNext(); ) {
      Update update = (Update)iterator.next();
      if(update.getManifest().isHidden()) {
        continue;
      }
      
      if(update.getManifest().getVersions().isUpgrade()) {
        versions.add(update);
      }
      else {
        updates.add(update);
      }
    }
    
    UpdatesCombo combo = new UpdatesCombo(versions, updates);
    return combo;
  }  
  
}
