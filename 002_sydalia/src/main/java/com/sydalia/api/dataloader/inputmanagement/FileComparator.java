package com.sydalia.api.dataloader.inputmanagement;

import java.io.File;
import java.util.Comparator;

/**
 * Encapsulates File object comparison logic.
 *
 * @see java.util.Comparator
 */
public abstract class FileComparator
    implements Comparator {

  /**
   * compare two files.
   * @param f1
   * @param f2
   * @return 1 if f1 is greater than f2, 0 if equal, -1 otherwise
   */
  public int compare(File f1, File f2) {
    return doCompare(f1, f2);
  }

  /**
   * Does the compare the two File objects.
   * @param f1 is a File object
   * @param f2 is another File Object
   * @return 1 if f1 is greater than f2, 0 if equal, -1 otherwise
   */
  protected abstract int doCompare(File f1, File f2);

  public int compare(Object o1, Object o2) {
    return compare((File) o1, (File) o2);
  }
}
