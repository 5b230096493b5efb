package com.sydalia.javaperf.runtime;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Walks the class instance handles that the handle manager holds when the cursor is made.
 */
public final class ClassInstanceDataCursor
{
  /**
   * Copies the handles up front, so handles added later are not seen and those collected later
   * stay reachable.
   */
  ClassInstanceDataCursor(HandleManager handleManager)
  {
    for (Iterator iclassHandle = handleManager.getClassHandles().iterator(); iclassHandle.hasNext();)
    {
      ClassHandle classHandle = (ClassHandle)iclassHandle.next();
      for (Iterator ireference = classHandle.getClassInstanceHandles().iterator(); ireference.hasNext();)
      {
        Reference reference = (Reference)ireference.next();
        // A null reference, or one the collector has already cleared, is skipped.
        Object classInstanceHandle = reference != null ? reference.get() : null;
        if (classInstanceHandle != null)
          classInstanceHandles.add(classInstanceHandle);
      }
    }
  }

  /**
   * Moves to the next class instance handle; false past the last one.
   */
  public boolean next()
  {
    // Past the end the index stays at the size, so later calls keep returning false until reset.
    if (index + 1 >= classInstanceHandles.size())
    {
      index = classInstanceHandles.size();
      return false;
    }
    index++;
    return true;
  }

  /**
   * Moves back before the first class instance handle.
   */
  public void reset()
  {
    index = -1;
  }

  private ClassInstanceHandle getClassInstanceHandle()
  {
    // Valid only after next has returned true; at -1 or at the size the list throws
    // IndexOutOfBoundsException.
    return (ClassInstanceHandle)classInstanceHandles.get(index);
  }

  public InstrumentedClassInstanceHandle getInstrumentedClassInstanceHandle()
  {
    return getClassInstanceHandle().getInstrumentedClassInstanceHandle();
  }

  public ClassInstanceData getClassInstanceData()
  {
    return getClassInstanceHandle().getClassInstanceData();
  }

  /**
   * Lets go of the handles.
   */
  public void close()
  {
    classInstanceHandles.clear();
    index = -1;
  }

  /**
   * These strong references keep the handles from being collected until close.
   */
  private final List classInstanceHandles = new ArrayList();

  private int index = -1;
}
