/*
 * Records only whether any write happened, without queueing row data. On commit it sends the
 * message only when something changed, and otherwise cancels, so the time manager is committed
 * only after a change. The changed flag is reset on open and on cleanup, and both commit and
 * cancel end in cleanup.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.Config.TableConfig;

public class DstMsgNoDbAccessNotifyOnly extends DstMsgNoDbAccess
{
  private boolean changed = false;

  public DstMsgNoDbAccessNotifyOnly(TableConfig _tc) throws PssInternalException
  {
    super(_tc);
  }

  public Integer countAll(boolean includeDeleted) throws PssInternalException
  {
    // Returns -1 without contacting the destination.
    return new Integer(-1);
  }

  public int insert(DataInterface data) throws PssInternalException
  {
    // Sets the flag and returns 1 even when no transaction is open.
    changed = true;
    return 1;
  }

  public int update(DataInterface data) throws PssInternalException
  {
    changed = true;
    return 1;
  }

  public int delete(DataInterface data) throws PssInternalException
  {
    changed = true;
    return 1;
  }

  public int deleteAll() throws PssInternalException
  {
    changed = true;
    return 1;
  }

  public void commitTransaction() throws PssInternalException
  {
    // With a change, the parent sends a message with no queued actions and then commits the time
    // manager. Without one, everything is discarded.
    if (changed)
    {
      super.commitTransaction();
    }
    else
    {
      super.cancelTransaction();
    }
  }
  
  public void openTransaction() throws PssInternalException
  {
    super.openTransaction();
    // Reset after the parent open succeeds.
    changed = false;
  }

  public void cleanup() throws PssInternalException
  {
    super.cleanup();
    changed = false;
  }
  
}
