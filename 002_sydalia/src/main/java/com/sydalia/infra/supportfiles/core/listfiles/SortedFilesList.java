package com.sydalia.infra.supportfiles.core.listfiles;

import java.io.File;
import java.io.PrintStream;
import java.util.TreeSet;

/*
 * Public Functions
 *    ----------------
 * 1. SortedFilesList(String folder)
 * 2. void print(PrintStream output)
 */

/**********************************************************************/

/**
 * The files under a folder, its subfolders included, newest first.
 */
public class SortedFilesList
{

  /**
   * Ordered by SortedFileItem's comparison; an item that compares equal to one already held is not
   * added.
   */
  private TreeSet<SortedFileItem> m_files = new TreeSet<SortedFileItem>();

  /************************************************************/
  /*		SortedFilesList		                                  */
  /************************************************************/
  public SortedFilesList(String folder)
  {
    addFolder(new File(folder));
  }

  /**
   * Recurses into every subfolder; only plain files become items, never the folders themselves.
   */
  private void addFolder(File folder)
  {
    File[] files = folder.listFiles();
    // An unreadable folder lists nothing.
    if (files == null)
      return;
    for (File file : files)
    {
      if (file.isDirectory())
        addFolder(file);
      else
        m_files.add(new SortedFileItem(file));
    }
  }

  /************************************************************/
  /*		print				                                  */
  /************************************************************/
  public void print(PrintStream output)
  {
    for (SortedFileItem item : m_files)
      item.print(output);
    // Flushed so the list reaches the stream even when the caller never closes it.
    output.flush();
  }

} // end of SortedFilesList
