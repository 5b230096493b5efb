/*
 * Records a file's path, length and last-modified time once, at construction, and orders items
 * newest first, with ties broken by path. A sorted collection of these items therefore lists
 * recent files at the top. print writes one tab-separated line holding the formatted time, the
 * size and the path.
 */
package com.sydalia.infra.supportfiles.core.listfiles;

import com.sydalia.shared.util.time.PsDateFormat;

import java.io.File;
import java.io.PrintStream;

/*
 * Public Functions
 *    ----------------
 * 1. SortedFileItem(File file)
 * 2. int compareTo(SortedFileItem other)
 * 3. void print(PrintStream output)
 */

/**********************************************************************/

public class SortedFileItem
implements Comparable
{

  /**
   * These values are a snapshot taken in the constructor, so later changes to the file on disk do
   * not show here.
   */
  private String		m_name;
  private long			m_size;
  private long			m_time;

  /************************************************************/
  /*		SortedFileItem		                                  */
  /************************************************************/
  public SortedFileItem(File file)
  {
    // length() and lastModified() return 0 for a missing file, so such an item sorts after every
    // file with a later time.
    m_name = file.getPath();
    m_size = file.length();
    m_time = file.lastModified();
    return;

  } // end of SortedFileItem

  /************************************************************/
  /*		compareTo			                                  */
  /************************************************************/
  public int compareTo(SortedFileItem other)
  {
    // Orders by time, newest first: times 2000 and 1000 give -1, so the 2000 item comes first.
    // Equal times fall back to ascending path order.
    if ( m_time > other.m_time )
      return -1;
    else if ( m_time < other.m_time )
      return 1;
    else
      return m_name.compareTo(other.m_name);
  } // end of compareTo

  /************************************************************/
  /*		print				                                  */
  /************************************************************/
  public void print(PrintStream output)
  {
    output.println(PsDateFormat.format(m_time) + "\t" + m_size + "\t" + m_name );
  }

  /************************************************************/
  /*		compareTo			                                  */
  /************************************************************/
  public int compareTo(Object other)
  {
    // This is the raw Comparable entry point. An argument that is not a SortedFileItem throws
    // ClassCastException here.
    return compareTo((SortedFileItem)other);
  }

} // end of SortedFileItem
