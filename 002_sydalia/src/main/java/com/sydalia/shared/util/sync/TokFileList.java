/*
 * Lists the files in one directory whose names start with a given prefix and end with a given
 * suffix, ignoring case, and returns their paths in sorted order. The two-argument constructor
 * uses an empty prefix, which matches any start.
 */
package com.sydalia.shared.util.sync;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

public class TokFileList
{
  private File lookUpDir;
  private String starter;
  private String ender;

  public TokFileList(String lookUpPath, String _ender)
  {
    lookUpDir = new File(lookUpPath);
    starter = "";
    ender = _ender;
  }

  public TokFileList(String lookUpPath, String _starter, String _ender)
  {
    lookUpDir = new File(lookUpPath);
    starter = _starter;
    ender = _ender;
  }

  protected void finalize() throws Throwable
  {
    lookUpDir = null;
    super.finalize();
  }

  public Iterator<String> fileList()
  {
    File[] files = lookUpDir.listFiles(new TokFilenameFilter(starter, ender));
    // The TreeSet orders the paths as strings, so for example "f10" comes before "f2".
    TreeSet<String> sortedFiles = new TreeSet<String>();

    // files is null if the directory doesn't exist or can't be read.
    if(files != null)
    {
      for(int i=0;i<files.length;i++)
      {
        sortedFiles.add(files[i].getPath());
      }
    }

    return sortedFiles.iterator();
  }
}
