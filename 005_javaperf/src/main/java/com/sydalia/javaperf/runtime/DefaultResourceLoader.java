/*
 * Resolves a resource name against a class loader into a Resource that gives its URL and an input
 * stream. A URLClassLoader is searched through a URLClassPath built from it; when that cannot be
 * built, or for any other loader, the URL from the loader's own getResource is wrapped instead.
 * URL resources from jar:file: or wsjar:file: URLs open the jar file directly and return a stream
 * that closes the jar with it, while other URLs use URL.openStream. getJarFile and
 * getJarFileInputStream are protected hooks that subclasses can override.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.URLClassPath;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class DefaultResourceLoader extends ResourceLoader
{
  public Resource getResource(String resourceName, ClassLoader classLoader)
  {
    // A null loader yields null rather than falling back to the system loader.
    if (classLoader == null)
      return null;
    if (classLoader instanceof URLClassLoader)
      return getResourceFromURLClassLoader(resourceName, (URLClassLoader)classLoader);
    return getURLResource(resourceName, classLoader);
  }
  
  public Resource getResource(URL url)
  {
    return new URLResource(url);
  }
  
  protected JarFile getJarFile(File file) throws IOException
  {
    return new JarFile(file);
  }
  
  protected InputStream getJarFileInputStream(JarFile jar, InputStream in) throws IOException
  {
    return new JarFileInputStream(jar, in);
  }
  
  private Resource getResourceFromURLClassLoader(String resourceName, URLClassLoader ucl)
  {
    final URLClassPath ucp = fetchURLClassPath(ucl);
    if(ucp == null)
    {
      Trace.getInstance(getClass()).log(TraceLevel.DIAGNOSTIC, this,
          "data", new Object[] { "resourceName", resourceName, "classLoader", ucl, "urlClassPath", ucp });
      return getURLResource(resourceName, ucl);
    }
    // A miss here returns null without falling back to the loader's own lookup.
    final URLClassPath.Resource resource = ucp.getResource(resourceName, false);
    if (resource == null)
      return null;
    return new ResourceAdapter(resource);
  }

  /**
   * Any Throwable while wrapping the loader is logged at DEBUG and gives null, which sends the
   * caller down the getResource fallback.
   */
  URLClassPath fetchURLClassPath(URLClassLoader ucl)
  {
    URLClassPath urlClassPath = null;
    try
    {
      if (ucl != null)
      {
        urlClassPath = new URLClassPath(ucl);
      }
    }
    catch(Throwable th)
    {
      Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "error in fetchURLClassPath", th);
    }
    return urlClassPath;
  }
  
  private Resource getURLResource(String resourceName, ClassLoader classLoader)
  {
    Resource resource = null;
    // A null URL, meaning not found, makes this return null, though the lookup is still traced.
    URL url = classLoader.getResource(resourceName);
    if (url != null)
    {
      resource = new URLResource(url);
    }
    Trace.getInstance(getClass()).log(TraceLevel.DIAGNOSTIC, this,
        "data", new Object[] { "resourceName", resourceName, "classLoader", classLoader, "url", url });
    return resource;
  }
  
  private class JarFileInputStream extends FilterInputStream
  {
    JarFileInputStream(JarFile jar, InputStream in)
    {
      super(in);
      this.jar = jar;
    }
    
    /**
     * The entry stream closes first; the jar is closed in finally even if that throws, and nulling
     * it keeps a second close from closing the jar again.
     */
    public void close() throws IOException
    {
      try
      {
        super.close();
      }
      finally
      {
        try
        {
          if (jar != null)
            jar.close();
        }
        finally
        {
          jar = null;
        }
      }
    }
    
    private JarFile jar;
  }
  
  private class URLResource implements Resource
  {
    URLResource(URL url)
    {
      this.url = url;
    }
    
    public URL getURL()
    {
      return url;
    }
    
    /**
     * For "jar:file:/tmp/a%20b.jar!/x/y.txt" the jar path is the text between the prefix and "!/",
     * decoded to "/tmp/a b.jar", and the entry is "x/y.txt". A missing "!/" or any failure to open
     * the jar, find the entry or get its stream returns null after a DEBUG log.
     */
    public InputStream getInputStream() throws IOException
    {
      String file = url.toString();
      if (file.startsWith("jar:file:") || file.startsWith("wsjar:file:"))
      {
        // indexOf finds "jar:file:" at 0 for a plain prefix and at 2 inside "wsjar:file:", so
        // adding its length of 9 lands just after either prefix.
        int prefixIndex = file.indexOf("jar:file:") + 9;
        int index = file.indexOf("!/");
        if (index < 0)
          return null;
        JarFile jar = null;
        try
        {
          jar = getJarFile(new File(decodePath(file.substring(prefixIndex, index))));
        }
        catch(Throwable throwable)
        {
          Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "ignored", throwable);
        }
        if (jar == null)
          return null;
        ZipEntry entry = null;
        try
        {
          entry = jar.getEntry(file.substring(index + 2));
        }
        catch(Throwable throwable)
        {
          Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "ignored", throwable);
        }
        if (entry == null)
          return null;
        InputStream in = null;
        try
        {
          in = jar.getInputStream(entry);
        }
        catch(Throwable throwable)
        {
          Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "ignored", throwable);
        }
        if (in == null)
          return null;
        return getJarFileInputStream(jar, in);
      }
      else
      {
        return url.openStream();
      }
    }
    
    public String toString()
    {
      return new StringBuffer().append("URLResource(").append(url).append(")").toString();
    }
    
    /**
     * Plus signs are escaped first so URLDecoder keeps them literal instead of turning them into
     * spaces; on any error the raw path is returned.
     */
    private String decodePath(String path)
    {
      try
      {
        return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
      }
      catch(Throwable throwable)
      {
        return path;
      }
    }
        private final URL url;
  }
  
  /**
   * Exposes a URLClassPath resource through the Resource interface by delegating both calls.
   */
  private class ResourceAdapter implements Resource
  {
     ResourceAdapter(URLClassPath.Resource resource)
     {
       this.resource = resource;
     }
     
     public URL getURL()
     {
       return resource.getURL();
     }
     
     public InputStream getInputStream() throws IOException
     {
       return resource.getInputStream();
     }
     
     private final URLClassPath.Resource resource;
   }
  
  static Class urlClassLoaderClass;
  
  /**
   * Same conversion of ClassNotFoundException into NoClassDefFoundError as in Clock.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      NoClassDefFoundError ncdfe = new NoClassDefFoundError();
      ncdfe.initCause(cnfe);
      throw ncdfe;
    }
  }
}
