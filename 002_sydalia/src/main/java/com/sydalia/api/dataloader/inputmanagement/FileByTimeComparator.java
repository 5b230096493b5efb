package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.io.File;

/**
 * Comparator implementation used to sort files by last modified time.
 */
public class FileByTimeComparator extends FileComparator implements Configurable {

	public void init(Conf conf) {
	}
	
  /**
   * @param f1
   * @param f2
   * @return 1 if f1 was modified later than f2, 0 if modifed simultaneousely, -1 otherwise
   * @see com.sydalia.api.dataloader.inputmanagement.FileComparator#doCompare(File,
   *      File)
   */
  public int doCompare(File f1, File f2) {
    if (f1 == null || f2 == null) {
      throw new ClassCastException("No File Objects");
    }
    // The time difference is mapped to -1, 0 or 1 instead of being cast to int, which avoids
    // overflow on large gaps.
    long res = f1.lastModified() - f2.lastModified();
    if (res > 0) {
      return 1;
    } else if (res == 0) {
      return 0;
    } else {
      return -1;
    }
  }
}
