package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.io.File;

/**
 * Comparator implementation used to sort files by name.
 */
public class FileByNameComparator extends FileComparator  implements Configurable {

    public void init(Conf conf) {
    }
    
  public FileByNameComparator() {
  }

  /**
   * @param f1
   * @param f2
   * @return 1 if the name of f1 sorts after the name of f2, 0 if equal, -1 otherwise
   * @see com.sydalia.api.dataloader.inputmanagement.FileComparator#doCompare(File,
   *      File)
   */
  public int doCompare(File f1, File f2) {
    // Null arguments raise ClassCastException rather than NullPointerException.
    if (f1 == null || f2 == null) {
      throw new ClassCastException("No File Objects");
    }
    // Names are compared case-sensitively, in UTF-16 code unit order.
    int res = f1.getName().compareTo(f2.getName());
    if (res > 0) {
      return 1;
    } else if (res == 0) {
      return 0;
    } else {
      return -1;
    }
  }
}
