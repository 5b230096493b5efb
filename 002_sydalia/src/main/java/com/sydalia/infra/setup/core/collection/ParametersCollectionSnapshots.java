/*
 * Keeps, per setup process name, an ordered history of ParametersCollection snapshots keyed by GUI
 * request id, stored as a map in the GUI session. load finds the snapshot for the current request
 * id and drops everything after it; for a new id it appends a copy of the latest collection.
 * Either way it returns a deep clone rebound to the given process and records that clone under a
 * dummy id. revert removes the last entry and, if that entry was the dummy, one more.
 */
package com.sydalia.infra.setup.core.collection;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class ParametersCollectionSnapshots
{
  private static final String SESSION_NAME_SET = "PARAMETERS_COLLECTION_SNAPSHOT__ALL";
  private static final String DUMMY_REQUEST_ID = "recover-last-status-dummy-request-id";
  private LinkedList<ParametersCollectionSnapshot> m_snapshots = new LinkedList<ParametersCollectionSnapshot>();

  private static ParametersCollectionSnapshots loadSelf(GuiApiProgress guiApi, SetupProcess process, boolean resetAll) throws PssInternalException
  {
    // The session map is keyed by process name, so processes with the same name share one history.
    HashMap<String,ParametersCollectionSnapshots> set = trackAll(guiApi, resetAll);
    ParametersCollectionSnapshots result = set.get(process.getName());
    if (result==null)
    {
      result = new ParametersCollectionSnapshots();
      set.put(process.getName(), result);
    }
    return result;
  }
  private static HashMap<String,ParametersCollectionSnapshots> trackAll(GuiApiProgress guiApi, boolean resetAll) throws PssInternalException
  {
    HashMap<String,ParametersCollectionSnapshots> set = (HashMap<String,ParametersCollectionSnapshots>)guiApi.getSessionObject(SESSION_NAME_SET, false);
    // resetAll replaces the whole session map, discarding every process's history, not only this
    // one's.
    if (resetAll || set==null)
    {
      set = new HashMap<String,ParametersCollectionSnapshots>();
      guiApi.setSessionObject(SESSION_NAME_SET, set);
    }
    return set;
  }
  public static ParametersCollection load(GuiApiProgress guiApi, Element request, SetupProcess process, boolean resetAll) throws PssInternalException
  {
    ParametersCollectionSnapshots self = loadSelf(guiApi, process, resetAll);
    ParametersCollection result = self.getByRequest(guiApi, request, process);
    return result;
  }
  public static void revert(GuiApiProgress guiApi, SetupProcess process) throws PssInternalException
  {
    ParametersCollectionSnapshots self = loadSelf(guiApi, process, false);
    self.revert();
  }
  private void revert() throws PssInternalException
  {
    // This expects a non-empty history, because LinkedList.removeLast throws
    // NoSuchElementException on an empty list. For example, [r1, r2, dummy] becomes [r1].
    ParametersCollectionSnapshot last = m_snapshots.removeLast();
    if (last.getRequestId().equals(DUMMY_REQUEST_ID))
    {
      m_snapshots.removeLast();
    }
  }
  private ParametersCollection getByRequest(GuiApiProgress guiApi, Element request, SetupProcess process) throws PssInternalException
  {
    ParametersCollection result = null;
    Iterator<ParametersCollectionSnapshot> iter = m_snapshots.iterator();
    while (iter.hasNext())
    {
      ParametersCollectionSnapshot snapshot = iter.next();
      // Once a match is found, every later snapshot is removed. For example, [r1, dummy, r2,
      // dummy] loaded with id r1 leaves [r1].
      if (result!=null)
      {
        iter.remove();
        continue;
      }
      if (snapshot.getRequestId().equals(guiApi.getRequestId()))
      {
        result = snapshot.getCollection();
        SetupLogger.trace("rollback to request " + guiApi.getRequestId());
        SetupLogger.getLogger().fine("before rollback to request " + guiApi.getRequestId() + " " + toString());
      }
    }
    if (result==null)
    {
      result = getByNewRequest(guiApi, request, process);
    }
    // The stored snapshot is left untouched, and the caller works on a clone that is also recorded
    // under the dummy id. For example, [r1] becomes [r1, dummy].
    ParametersCollection cloned = result.deepClone();
    m_snapshots.addLast(new ParametersCollectionSnapshot(cloned, DUMMY_REQUEST_ID));
    // Rebinding happens after the dummy entry is stored, and both refer to the same clone, so the
    // stored dummy also carries the new process.
    cloned.updateSetupProcess(process, guiApi);
    SetupLogger.getLogger().fine("snapshot status " + guiApi.getRequestId() + " " + toString());
    return cloned;
  }
  private ParametersCollection getByNewRequest(GuiApiProgress guiApi, Element request, SetupProcess process) throws PssInternalException
  {
    ParametersCollection result;
    // The first request for a process starts from a fresh collection. Later new ids copy the last
    // snapshot, which after a load is the dummy holding the previous working clone. For example,
    // new id r2 on [r1, dummy] gives [r1, dummy, r2], and then [r1, dummy, r2, dummy] once
    // getByRequest appends its own entry.
    if (m_snapshots.isEmpty())
    {
      result = new ParametersCollection(process);
    }
    else
    {
      result = (m_snapshots.getLast()).getCollection();
      result = result.deepClone();
    }
    m_snapshots.addLast(new ParametersCollectionSnapshot(result, guiApi.getRequestId()));
    return result;
  }
  public String toString()
  {
    String result = "requests in buffer are:\n";
    for (ParametersCollectionSnapshot snapshot : m_snapshots)
    {
      result = result + snapshot + "\n";
    }
    return result;
  }
}
