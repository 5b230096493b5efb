/*
 * Repository on top of LRUDataRepository that keeps two record layouts: the configured record,
 * which newRecord copies, and a load-record from the data-store-engine configuration, which the
 * superclass then works with. init runs super.init, then swaps the two templates, then checks that
 * every PK and constraint field sits in the load-record at the same FieldIndex as in the
 * configured record. On insert, the values of the load-record fields are copied from the caller's
 * record into the load-record before the superclass handles it.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.FieldIndex;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Enumeration;

////
//// A Cheap Data Repository loads its records with the "load-record" of the
//// data store engine, while new records are created from the configured record.
////
public class CheapDataRepository extends LRUDataRepository
{
  /**
   * Holds the record template set up by super.init; newRecord builds every caller record from it.
   */
  protected Record saveRecord;

  public CheapDataRepository() throws DataRepositoryException
  {
  }

  public void init(Conf configuration) throws Exception
  {
    super.init(configuration);
    // Must follow super.init, which sets record, pk and constraint; initVerifier must come last
    // because it compares both templates.
    initIORecords(configuration);
    initVerifier(configuration);
  }

  protected void initIORecords(Conf configuration)
  {
    // The configured record is saved before record is replaced, so both layouts stay reachable.
    saveRecord = record;
    Conf dataStoreEngineConf = configuration.getConf("data-store-engine");
    record = (Record)InstanceFactory.newInstance(dataStoreEngineConf.
                                                 getConf("load-record"));
  }

  /**
   * Verifies that every PK and constraint field is included in the
   * load-record at the same position as in the record.
   *
   * @param conf Conf
   * @throws DataRepositoryException
   */
  protected void initVerifier(Conf conf) throws DataRepositoryException
  {
    for (int i = 0; i < pk.length; i++)
    {
      if (!record.containsField(pk[i]))
      {
        throw new DataRepositoryException("PK Field \"" + pk[i] +
                                          "\" must be included in load-record"
                                          + " in data repository:" +
                                          conf.getHeader());
      }
      FieldIndex fi1 = record.getFieldIndex(pk[i]);
      FieldIndex fi2 = saveRecord.getFieldIndex(pk[i]);
      // For example, if ID has index 0 in the configured record but index 2 in the load-record,
      // the indexes differ and init fails.
      if (!fi1.equals(fi2))
      {
        throw new DataRepositoryException("PK Field \"" + pk[i] +
                                          "\" is not located in the same order in record and in load-record"
                                          + " in data repository:" +
                                          conf.getHeader());
      }
    }

    for (int i = 0; i < constraint.length; i++)
    {
      if (!record.containsField(constraint[i]))
      {
        throw new DataRepositoryException("Constrain Field \"" + constraint[i] +
                                          "\" must be included in load-record"
                                          + " in data repository:" +
                                          conf.getHeader());
      }
      FieldIndex fi1 = record.getFieldIndex(constraint[i]);
      FieldIndex fi2 = saveRecord.getFieldIndex(constraint[i]);
      if (!fi1.equals(fi2))
      {
        throw new DataRepositoryException("Constrain Field \"" + constraint[i] +
                                          "\" is not located in the same order in record and in load-record"
                                          + " in data repository:" +
                                          conf.getHeader());
      }
    }
  }

  public Record newRecord()
  {
    return saveRecord.createNew();
  }

  protected ReadOnlyRecord createNewInsertRecord(Record aRecord)
  {
    // Only load-record fields are walked, so any field that exists only in the caller's record is
    // not carried into the insert.
    Enumeration<String> fields = record.getFieldsName();
    String field = null;

    // Copy fields:
    while (fields.hasMoreElements())
    {
      field = fields.nextElement().toString();
      // Values are written into the single record object this repository holds, replacing whatever
      // the previous insert left there.
      record.setFieldValue(field, aRecord.getFieldValue(field));
    }

    // The superclass receives the filled load-record, not the caller's record.
    return super.createNewInsertRecord(record);
  }

}
