/*
 * Stores a row as a public HashMap from field name to value, so any name can be set without a
 * fixed schema. Names and values come from the map's key set and values views. Lookups of missing
 * names give null.
 */
package com.sydalia.shared.util.sync.DataProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SimpleData implements DataInterface, Cloneable {
  public Map<String,Object> fields = new HashMap<String,Object>();

  /**
   * Returns the map's live key view, so later changes to fields show through it.
   */
  public Collection<String> getFieldsNames() {
    return fields.keySet();
  }
  public Collection<?> getFieldsValues() {
    return fields.values();
  }
  /**
   * Returns values in the order of the given names. A name not in the map gives null.
   */
  public Collection<?> getFieldsValues(Collection<?> fieldNames) {
    ArrayList<Object> ret = new ArrayList<Object>(fieldNames.size());
    Iterator<?> it = fieldNames.iterator();
    while(it.hasNext()) {
      ret.add(getFieldValue((String)it.next()));
    }
    return ret;
  }
  public Collection<?> getFieldsValues(Iterator<?> fieldNames) 
  {
  	ArrayList<Object> ret = new ArrayList<Object>();
    Iterator<?> it = fieldNames;
    while(it.hasNext()) {
      ret.add(getFieldValue((String)it.next()));
    }
    return ret;
  }
  public Object getFieldValue(String fieldName) {
    return fields.get(fieldName);
  }
  /**
   * Always succeeds and overwrites any earlier value for the name.
   */
  public boolean setFieldValue(String name, Object value) {
    fields.put(name,value);
    return true;
  }
  /**
   * Copies the map entries into a new instance, but the values themselves are shared between the
   * copies.
   */
  public Object clone() {
    SimpleData ret = new SimpleData();
    ret.fields.putAll(fields);
    return ret;
  }
}
