/*
 * Exposes a subclass's public fields as a name-to-value record through reflection. The constructor
 * records the names of every public field, inherited ones included, that is neither static nor
 * final. Reads and writes then look each field up by name. Lookup failures give null or false
 * instead of an exception. The reflection API returns fields in no particular order, so the name
 * order is not defined.
 */
package com.sydalia.shared.util.sync.DataProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class MemberData implements DataInterface, Cloneable
{
  ArrayList<String> fieldNames;
  
  public MemberData()
  {
    Field fields[] = getClass().getFields();
    fieldNames = new ArrayList<String>(fields.length);
    for (int idx=0;idx<fields.length;idx++)
    {
      Field f = fields[idx];
      if ((Modifier.isFinal(f.getModifiers())==false) &&
          (Modifier.isStatic(f.getModifiers())==false))
      {
        fieldNames.add(f.getName());
      }
    }
  }
  
  public Collection<String> getFieldsNames() 
  {
    return fieldNames;
  }
  public Collection<?> getFieldsValues() 
  {
    return getFieldsValues(getFieldsNames());
  }
  /**
   * Returns values in the order of the given names. An unknown name gives null.
   */
  public Collection<?> getFieldsValues(Collection<?> fieldNames) 
  {
    ArrayList<Object> ret = new ArrayList<Object>(fieldNames.size());
    Iterator<?> it = fieldNames.iterator();
    while(it.hasNext()) 
    {
      ret.add(getFieldValue((String)it.next()));
    }
    return ret;
  }
  
  public Collection<?> getFieldsValues(Iterator<?> fieldNames) 
  {
    ArrayList<Object> ret = new ArrayList<Object>();
    Iterator<?> it = fieldNames;
    while(it.hasNext()) 
    {
      ret.add(getFieldValue((String)it.next()));
    }
    return ret;
  }

  /**
   * Returns null both for an unknown or inaccessible name and for a field that holds null.
   */
  public Object getFieldValue(String fieldName) 
  {
    try
    {
      return getClass().getField(fieldName).get(this);
    }
    catch (NoSuchFieldException e1)
    {
    }
    catch (IllegalAccessException e1)
    {
    }
    return null;
  }
  
  /**
   * Returns false for an unknown name or a final field. A value of the wrong type throws
   * IllegalArgumentException, which is not caught.
   */
  public boolean setFieldValue(String name, Object value) 
  {
    try
    {
      getClass().getField(name).set(this,value);
      return true;
    }
    catch (NoSuchFieldException e1)
    {
    }
    catch (IllegalAccessException e1)
    {
    }
    return false;
  }
  
  /**
   * Creates a new instance through the no-argument constructor. Field values are not copied.
   * Returns null if the class cannot be instantiated.
   */
  public Object clone()
  {
    try
    {
      return this.getClass().newInstance();
    }
    catch (IllegalAccessException e1)
    {
    }
    catch (InstantiationException e1)
    {
    }
    return null;
  }
  
}
