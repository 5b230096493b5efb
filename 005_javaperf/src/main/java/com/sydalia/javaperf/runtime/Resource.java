package com.sydalia.javaperf.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A resource found by a {@link ResourceLoader}.
 */
public interface Resource
{
  URL getURL();

  /**
   * Finding the resource does not mean it opens; this can still throw.
   */
  InputStream getInputStream() throws IOException;
}
