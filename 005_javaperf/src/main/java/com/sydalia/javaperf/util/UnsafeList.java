package com.sydalia.javaperf.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Read-only list over a caller-supplied array with public fields; null slots are skipped by
 * isEmpty and iteration but still count in size and get.
 */
public class UnsafeList
  extends AbstractList
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  public Object[] elements;
  public int size;
  
  public UnsafeList() {}
  
  public UnsafeList(int initialCapacity)
  {
    ensureCapacity(initialCapacity);
  }
  
  /**
   * Size stays zero here, so the array contents are invisible until size is set.
   */
  public UnsafeList(Object[] elements)
  {
    this.elements = elements;
  }
  
  public UnsafeList(Object[] elements, int size)
  {
    this.elements = elements;
    this.size = size;
  }
  
  public int size()
  {
    return size;
  }
  
  /**
   * True when every slot below size is null, not only when size is zero.
   */
  public boolean isEmpty()
  {
    int index = 0;
    for (; (index < size) && (elements[index] == null); index++) {}
    return index >= size;
  }
  
  /**
   * A null argument always gives false, even when null slots exist; use indexOfNULL to find those.
   */
  public boolean contains(Object that)
  {
    if (that == null) {
      return false;
    }
    for (int index = 0; index < size; index++)
    {
      Object element = elements[index];
      if ((that == element) || (that.equals(element))) {
        return true;
      }
    }
    return false;
  }
  
  public int indexOf(Object that)
  {
    if (that == null) {
      return -1;
    }
    for (int index = 0; index < size; index++)
    {
      Object element = elements[index];
      if ((that == element) || (that.equals(element))) {
        return index;
      }
    }
    return -1;
  }
  
  public int indexOfNULL()
  {
    for (int index = 0; index < size; index++) {
      if (elements[index] == null) {
        return index;
      }
    }
    return -1;
  }
  
  public Object get(int index)
  {
    return elements[index];
  }
  
  public Object[] toArray()
  {
    int size = size();
    Object[] out = new Object[size];
    if (size > 0) {
      System.arraycopy(elements, 0, out, 0, size);
    }
    return out;
  }
  
  public Object[] toArray(Object[] out)
  {
    int size = size();
    if (out == null) {
      out = new Object[size];
    } else if (out.length < size) {
      // A too-short array is replaced by a new one of the same component type, so callers must use
      // the returned array.
      out = (Object[])Array.newInstance(out.getClass().getComponentType(), size);
    }
    if (size > 0) {
      System.arraycopy(elements, 0, out, 0, size);
    }
    return out;
  }
  
  public Iterator iterator()
  {
    return new UnsafeIterator(0, size);
  }
  
  public ListIterator listIterator()
  {
    return new UnsafeIterator(0, size);
  }
  
  public ListIterator listIterator(int index)
  {
    return new UnsafeIterator(index, size);
  }
  
  public void ensureCapacity(int capacity)
  {
    int length = elements != null ? elements.length : 0;
    if (capacity <= length) {
      return;
    }
    // Capacity only ever grows; the existing elements are copied over and size is unchanged.
    Object[] nelements = new Object[capacity];
    if (length > 0) {
      System.arraycopy(elements, 0, nelements, 0, length);
    }
    elements = nelements;
  }
  
  /**
   * No bounds growth happens here; ensureCapacity must be called first or an
   * ArrayIndexOutOfBoundsException follows.
   */
  public void addUnsafe(Object element)
  {
    elements[(size++)] = element;
  }
  
  public void add(int index, Object element)
  {
    throw new UnsupportedOperationException();
  }
  
  public boolean add(Object element)
  {
    throw new UnsupportedOperationException();
  }
  
  public boolean addAll(Collection elements)
  {
    throw new UnsupportedOperationException();
  }
  
  public boolean addAll(int index, Collection elements)
  {
    throw new UnsupportedOperationException();
  }
  
  public Object set(int index, Object element)
  {
    throw new UnsupportedOperationException();
  }
  
  public Object remove(int index)
  {
    throw new UnsupportedOperationException();
  }
  
  public boolean remove(Object element)
  {
    throw new UnsupportedOperationException();
  }
  
  public boolean removeAll(Collection elements)
  {
    throw new UnsupportedOperationException();
  }
  
  public boolean retainAll(Collection elements)
  {
    throw new UnsupportedOperationException();
  }
  
  public void clear()
  {
    throw new UnsupportedOperationException();
  }
  
  private final class UnsafeIterator
    implements ListIterator
  {
    private int index;
    private final int size;
    
    UnsafeIterator(int index, int size)
    {
      this.index = index;
      this.size = size;
    }
    
    public boolean hasNext()
    {
      return nextIndex() < size;
    }
    
    /**
     * Returns the first non-null slot at or after the cursor, or size when none remain.
     */
    public int nextIndex()
    {
      int nindex = index;
      for (; (nindex < size) && (elements[nindex] == null); nindex++) {}
      return nindex;
    }
    
    public Object next()
    {
      int nindex = nextIndex();
      if (nindex >= size) {
        throw new NoSuchElementException();
      }
      Object element = elements[nindex];
      // The cursor moves past the returned slot so null gaps are not revisited.
      index = (nindex + 1);
      return element;
    }
    
    public boolean hasPrevious()
    {
      return previousIndex() >= 0;
    }
    
    /**
     * Scans back from the cursor itself, so after next() moved the cursor one past an element,
     * previous() may return the slot at the cursor rather than that element.
     */
    public int previousIndex()
    {
      int nindex = index;
      for (; (nindex >= 0) && (elements[nindex] == null); nindex--) {}
      return nindex;
    }
    
    public Object previous()
    {
      int nindex = previousIndex();
      if (nindex < 0) {
        throw new NoSuchElementException();
      }
      Object element = elements[nindex];
      index = (nindex - 1);
      return element;
    }
    
    public void add(Object element)
    {
      throw new UnsupportedOperationException();
    }
    
    public void set(Object element)
    {
      throw new UnsupportedOperationException();
    }
    
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
