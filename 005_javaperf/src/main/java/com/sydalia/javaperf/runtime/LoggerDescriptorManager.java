package com.sydalia.javaperf.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers the logger descriptors in use, so that a call's descriptor is stored as a 16-bit index.
 * Index 0 stands for no descriptor.
 */
final class LoggerDescriptorManager
{
  static LoggerDescriptorManager getInstance()
  {
    return instance;
  }

  private LoggerDescriptorManager()
  {
    // Slot 0 is held by null, so real descriptors are numbered from 1.
    descriptors.add(null);
  }

  /**
   * The descriptor with that index, or null.
   */
  synchronized LoggerDescriptor get(int index)
  {
    // 0, negative and unknown indexes all give null.
    return index > 0 && index < descriptors.size() ? (LoggerDescriptor)descriptors.get(index) : null;
  }

  /**
   * The index of the descriptor, numbering it on first use; 0 for null.
   */
  synchronized int indexOf(LoggerDescriptor loggerDescriptor)
  {
    if (loggerDescriptor == null)
      return 0;
    Integer index = (Integer)indexes.get(loggerDescriptor);
    if (index == null)
    {
      // The largest index that fits 16 bits is 65535; a list of 65536 entries would hand out
      // 65536.
      if (descriptors.size() > 0xFFFF)
        throw new IllegalStateException("more than 65535 logger descriptors");
      index = new Integer(descriptors.size());
      // Descriptors are never removed, so an index stays the same for the life of the process.
      descriptors.add(loggerDescriptor);
      indexes.put(loggerDescriptor, index);
    }
    return index.intValue();
  }

  private final List descriptors = new ArrayList();

  private final Map indexes = new HashMap();

  private static final LoggerDescriptorManager instance = new LoggerDescriptorManager();
}
