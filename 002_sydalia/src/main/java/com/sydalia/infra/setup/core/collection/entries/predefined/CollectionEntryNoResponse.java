package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * Base class for a collection entry that doesn't provide response.
 *
 */
public abstract class CollectionEntryNoResponse extends CollectionEntry{

  public CollectionEntryNoResponse(SetupProcess process) throws PssInternalException
  {
    super(process);
  }

  /**
   * Subclasses do the entry's work here and report failure by throwing, since invoke has no
   * response to return.
   */
  protected abstract void execute() throws PssInternalException;

  /**
   * Invokes the entry.
   *
   * @return always null, this entry provides no response.
   */
  public Element invoke() throws PssInternalException
  {
    // Any exception from execute propagates, so null is returned only after execute completes
    // normally.
    execute();
    return null;
  }
}
