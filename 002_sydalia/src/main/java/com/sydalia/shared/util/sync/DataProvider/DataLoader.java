package com.sydalia.shared.util.sync.DataProvider;

/**
 * Turns a row of some source, such as a result set or an xml row, into a row of data: a clone of
 * the factory row filled with the source's fields.
 */
public abstract class DataLoader {
   protected DataInterface factory;

   public DataLoader(DataInterface _factory) {
      factory = _factory;
   }

   /**
    * Without a factory row, rows are made by cloning a SimpleData.
    */
   public DataLoader() {
      this(new SimpleData());
   }

   public abstract DataInterface toData(Object source) throws Exception;
}
