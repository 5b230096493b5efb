/*
 * Base record processor that builds its RecordTypesManager from the records-manager section of the
 * configuration and hands it to subclasses through getRecordTypesManager.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypesManager;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * Abstract implementation of RecordProcessor providing base access to the recordesManager / ParserManager
 */
public abstract class AbstractRecordProcessor
    implements RecordProcessor {

  protected RecordTypesManager recordTypesManager;
  public final static String RECORDS_MANAGER = "records-manager";


  public RecordTypesManager getRecordTypesManager() {
    return recordTypesManager;
  }

  public void init(Conf configuration)
  throws Exception {
    // InstanceFactory builds the manager from the nested section; the cast fails if another type
    // is built.
    recordTypesManager = (RecordTypesManager) InstanceFactory.newInstance(
        configuration.getConf(RECORDS_MANAGER));
  }

}
