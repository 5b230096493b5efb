package com.sydalia.shared.util.sync.DataProvider;

import java.util.Collection;
import java.util.Iterator;

/**
 * One row of a synchronized table: its fields by name. A row is cloned to make new rows of the
 * same kind.
 */
public interface DataInterface {

   public Collection<String> getFieldsNames();

   public Collection<?> getFieldsValues();

   /**
    * @return the values of the fields, in the order of the names
    */
   public Collection<?> getFieldsValues(Collection<?> fieldNames);

   public Collection<?> getFieldsValues(Iterator<?> fieldNames);

   public Object getFieldValue(String fieldName);

   /**
    * @return whether the field was set
    */
   public boolean setFieldValue(String name, Object value);

   /**
    * Used to make new rows of the same kind.
    */
   public Object clone();
}
