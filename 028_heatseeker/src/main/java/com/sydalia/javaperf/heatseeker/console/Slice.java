package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.model.SliceModelFileStore;
import com.sydalia.javaperf.heatseeker.model.SliceModelStore;
import com.sydalia.javaperf.util.io.Path;

import java.io.Serializable;

/**
 * A sample collected from a server and stored at a URL.
 * There are multiple {@link Slice}s for a {@link Server}.
 */
public class Slice implements Serializable
{
	private static final long serialVersionUID = 1L;

/**
   * Constructs a <code>Slice</code>.
   */
  public Slice(String url, long timestamp)
  {
    this.url = url;
    this.timestamp = timestamp;
  }
  
  /**
   * Compares the specified URL to members.
   *
   * @return <code>true</code>, iff the specified URL is the same as for this
   *   object.
   */
  public boolean matches(String url)
  {
    return equals(this.url, url);
  }
  
  /**
   * Compares objects, any of which may be null.
   *
   * @return <code>true</code> if the objects are equal.
   */
  private static boolean equals(Object lhs, Object rhs)
  {
    if (lhs == rhs)
      return true;
    if (lhs != null && lhs.equals(rhs))
      return true;
    return false;
  }
  
  // methods that are conceivably useful for other classes
  
  /**
   * @return the URL where the slice-model is held.
   */
  public String getURL()
  {
    return url;
  }
  
  /**
   * @return when the slice-model was collected.
   */
  public long getTimestamp()
  {
    return timestamp;
  }
  
  /**
   * @return the name of the URL where the slice-model is held after removing
   *    the path.
   */
  public String getShortName()
  {
    // Both slash kinds are treated as separators; with neither, index is -1 and the whole URL is
    // returned. For "a/b\\c.dat" this gives "c.dat".
    int index = Math.max(url.lastIndexOf("/"), url.lastIndexOf("\\"));
    return url.substring(index + 1);
  }
  
  /**
   * @return the slice-model persistence.
   */
    public SliceModelStore getSliceModelPersistence()
    {
        return new SliceModelFileStore(getPath());
    }

    /**
     * @return the file path of the URL, without its "file:" prefix.
     */
    private Path getPath()
    {
        // The URL is assumed to begin with a five-character "file:" prefix; this is stripped
        // without checking, so "file:/x/y" becomes "/x/y".
        return new Path(url.substring("file:".length()));
    }
  
  // instance variables
  private String url;
  private long timestamp;
}
