package com.sydalia.javaperf.util;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class Configuration
implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Update all configurations.  There will be a list of configurations that depend
   * on various files.  This will update any configuration that we know of.
   */
  public static void updateAllConfigurations()
  {
    // The registry is copied under its lock and iterated outside it, so a configuration that calls
    // register() from its own initialization cannot deadlock or cause a
    // ConcurrentModificationException.
    Iterator iterator = null;
    synchronized(Configuration.configurations)
    {
      iterator = new ArrayList(Configuration.configurations).iterator();
    }
    
    while(iterator.hasNext())
    {
      Configuration configuration = (Configuration)iterator.next();
      if(configuration == null)
        continue;
      // A failure in one configuration is swallowed so that the remaining configurations still get
      // initialized.
      try
      {
        configuration.initializeConfiguration0();
      }
      catch(Throwable x)
      {
      }
    }
  }

  protected Configuration()
  {
  }

  /**
   * Subclasses should invoke this method to register this configuration
   * in global configuration registry.  It will then be updated if some
   * resources (e.g. configuration file) changes.  Also, if the configuration
   * is already initialized, <code>initializeConfiguration()</code> will
   * be called immediately.
   */
  protected void register()
  {
    // The initializer runs after the lock is released, so subclass code that registers further
    // configurations or takes other locks does not run while the registry is held.
    boolean initialize = false;
    
    synchronized(configurations)
    {
      // Registering twice is a no-op; the registry holds each configuration at most once.
      if(configurations.contains(this))
        return;
      
      configurations.add(this);
      
      if(isInitialized())
      {
        initialize = true;
      }
    }
    
    if(initialize)
      initializeConfiguration0();
  }

  /**
   * Initialize resource monitor that will check for resource updates.
   */
  public static void initialize()
  {
    // The flag is set before the thread starts, so a second call returns at once even while the
    // first is still waiting for the monitor thread.
    synchronized(initializedGlobalLock)
    {
      if(initializedGlobal)
        return;
    
      initializedGlobal = true;

      resourceMonitorThread.start();
      
      try
      {
        // An interrupt only ends the wait early; the configurations are still updated.
        resourceMonitorThread.waitUntilRunning();
      }
      catch(InterruptedException x)
      {
        // ignore
      }

      updateAllConfigurations();
    }
  }

  /**
   * Is the Precise configuration resource monitoring initialized.
   * @return true if the resource monitor is initialized
   */
  public boolean isInitialized()
  {
    return initializedGlobal;
  }

  /**
   * Subclasses should overwrite this method to do the actual initialization.
   * This method will be invoked immediately after this configuration is registered
   * (if it's already initialized), or as soon as Precise configuration becomes initialized.
   */
  protected void initializeConfiguration()
  {
    reload(null);
  }

  /**
   * Runs initializeConfiguration() only once per instance.
   */
  private void initializeConfiguration0()
  {
    // The flag is set before the subclass runs, so a reentrant call, or a failing initializer,
    // never runs initialization twice.
    if(initialized)
      return;

    initialized = true;

    initializeConfiguration();
  }

  /**
   * The listeners field is transient, so deserialization would leave it null and every listener
   * method would fail on its lock; a fresh list is created instead.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    listeners = new ArrayList();
  }

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
  }

  /**
   * Add a file to a list of resources to monitor.
   *
   * @param file the resource to be monitored
   */
  protected void addFileResource(File file)
  {
    if(file == null)
      return;
    
    resourceMonitorThread.addResourceMonitor(new FileResource(file), this);
  }

  /**
   * Remove a file from a list of resources to monitor.
   *
   * @param file the resource to be removed from monitoring
   */
  protected void removeFileResource(File file)
  {
    resourceMonitorThread.removeResourceMonitor(new FileResource(file), this);
  }
  
  /**
   * Remove all resources for a current configuration.
   */
  protected void removeAllResources()
  {
    resourceMonitorThread.removeAllResourceMonitors(this);
  }
  
  /**
   * Add a change listener to be notified about configuration changes.
   *
   * @param listener add a configuration change listener
   */
  public void addConfigurationListener(ConfigurationListener listener)
  {
    if( listener == null )
      return;

    synchronized(listeners)
    {
      if( ! listeners.contains(listener) )
      {
        listeners.add( listener );
        // Any change to the list drops the cached array; the next notification rebuilds it from
        // the list.
        listenersCache = null;
      }
    }
  }

  public ConfigurationListener []
  getConfigurationListeners()
  {
    synchronized(listeners)
    {
      return (ConfigurationListener[])listeners.toArray( new ConfigurationListener[0] );
    }
  }

  public void
  removeConfigurationListener(ConfigurationListener listener)
  {
    synchronized(listeners)
    {
      int index = listeners.indexOf(listener);
      if(index >= 0)
      {
        listeners.remove(index);
        listenersCache = null;
      }
    }
  }

  /**
   * Notify all change listeners that this configuration has changed.
   */
  protected void
  fireConfigurationChanged()
  {
    // Notifications go over a snapshot array without holding the listener lock, so a listener may
    // add or remove listeners while it is being notified.
    ConfigurationListener [] underlyingListeners = getConfigurationListenersCache();

    int listenersSize = (underlyingListeners != null) ? underlyingListeners.length:0;

    for(int i= 0; i < listenersSize; i++)
    {
      try
      {
        underlyingListeners[i].configurationChanged( this );
      }
      catch(Throwable x)
      {
        TraceTrace.ignored(this, x , new Object[] {"fire_configuration_changed"});
      }
    }
  }

  protected ConfigurationListener []
  getConfigurationListenersCache()
  {
    // The field is read once into a local, so a concurrent reset to null between the check and the
    // return cannot make this method return null.
    ConfigurationListener [] underlyingListeners = listenersCache;
    if ( underlyingListeners == null )
    {
      listenersCache = underlyingListeners = getConfigurationListeners();
    }
    return underlyingListeners;
  }

  /**
   * This method is invoked when some of the resources changed.
   * If you need to know which resource has changed, use getChangedResources().
   *
   * @param resourcesChanged a collection of resources that changed
   */
  protected void
  reload(Collection resourcesChanged)
  {
    fireConfigurationChanged();
  }

  /**
   * @param resourcesChanged a collection of resources that changed
   */
  private void
  reload0(Collection resourcesChanged)
  {
    // A resource change that arrives before this configuration was initialized triggers its first
    // initialization instead of a reload.
    if(!initialized)
    {
      initializeConfiguration0();
    }
    else
    {
      reload(resourcesChanged);
    }
  }

  /**
   * Return the resources found changed in the current monitor check.
   * If you need to know which resource has changed, use this API.
   *
   * @return set of FileResource objects changed recently
   */
  public Set
  getChangedResources()
  {
    // This is the monitor's live set and is only filled during a check, between detection and the
    // end of the reloads, so it should be read from within reload().
    return resourceMonitorThread.resourcesChanged;
  }

  /**
   * Get the environmental singleton configuration directory.
   *
   * @return the global configuration directory
   */
  protected File
  getGlobalConfigurationDir()
  {
    return new File(ConfigManager.getGlobalConfigDirectoryName());
  }

  /**
   * Get the environmental singleton configuration file.
   *
   * @param filename existing filename
   * @return the global configuration file
   */
  protected File
  getGlobalConfigurationFile(String filename)
  {
    return new File(getGlobalConfigurationDir(), filename);
  }

  /**
   * Get the configuration directory.  In stand-alone mode the home configuration directory is used.
   *
   * @return the local configuration directory
   */
  protected File
  getConfigurationDir()
  {
    if(ConfigManager.isStandAloneMode())
      return new File(ConfigManager.getHomeConfigDirectoryName());
    else
      return new File(ConfigManager.getConfigDirectoryName());
  }

  /**
   * Get local configuration file.
   *
   * @param filename existing filename
   * @return the local configuration file
   */
  protected File
  getConfigurationFile(String filename)
  {
    return new File(getConfigurationDir(), filename);
  }

  /**
   * A monitored resource that configurations depend on.
   * Subclasses implement isChanged().
   */
  public static abstract class Resource
  {
    protected Resource()
    {
    }
    
    public abstract boolean isChanged();

    public List getConfigurations()
    {
      return dependentConfigurations;
    }

    public void addConfiguration(Configuration configuration)
    {
      if(configuration == null)
        return;
      
      synchronized(dependentConfigurations)
      {
        // A removed entry may leave a null slot; that slot is reused before the list grows, so the
        // list never holds the same configuration twice.
        int index = dependentConfigurations.indexOf(configuration);
        if(index < 0)
        {
          index = dependentConfigurations.indexOfNULL();
          if(index < 0)
          {
            index = dependentConfigurations.size;
            int nsize = dependentConfigurations.size + 1;
            dependentConfigurations.ensureCapacity(nsize);
            dependentConfigurations.size = nsize;
          }
          
          dependentConfigurations.elements[index] = configuration;
        }
      }
    }

    public void removeConfiguration(Configuration configuration)
    {
      synchronized(dependentConfigurations)
      {
        int index = dependentConfigurations.indexOf(configuration);
        if(index >= 0)
        {
          // Removal moves the last element into the freed slot, so the order of dependent
          // configurations is not kept.
          dependentConfigurations.size--;
          if (index != dependentConfigurations.size) // not last element
          {
            dependentConfigurations.elements[index] = dependentConfigurations.elements[dependentConfigurations.size];
            dependentConfigurations.elements[dependentConfigurations.size] = null;
          }
        }
      }
    }
    
    /**
     * A set of configuration that depend on this resource
     */
    private UnsafeList dependentConfigurations = new UnsafeList();
  }


  /**
   * For a given file we need to know whether it changed (e.g. modified)
   * since last time it was checked, so that we can invoke watchdog listeners
   * and update configuration.  This is a helped class that helps us check
   * whether a given file resource has been changed.
   */
  public static class FileResource extends Resource
  {
    /**
     * @param fileParam file that will be watched for changes
     */
    protected FileResource(File fileParam)
    {
      file = fileParam;
      // The baseline is taken when the resource is created, so only later changes are reported.
      lastModifiedCache = getLastModified(file);
      existsCache = file != null && file.exists();
    }

    /**
     * Get a file that this resource monitors.
     *
     * @return file behing monitored
     */
    public File getFile()
    {
      return file;
    }

    /**
     * Compare two resources.
     *
     * @return true if two resources are equal
     */
    public boolean equals(Object that)
    {
      if(that instanceof FileResource)
        return equals((FileResource)that);
      
      return super.equals(that);
    }
    
    public boolean equals(FileResource that)
    {
      if(that == this)
        return true;

      if(that == null)
        return false;

      return
        file == that.file ||
        file != null && file.equals(that.file);
    }
    
    /**
     * Check if a given resource has been changed.
     *
     * @return true if it changed since last check
     */
    public boolean isChanged()
    {
      long lastModified = getLastModified(file);
      
      // A newer timestamp is reported first; creation and deletion are caught by the existence
      // check even when the timestamp does not grow, e.g. a deleted file reads as 0.
      if(lastModified > lastModifiedCache)
      {
        lastModifiedCache = lastModified;
        return true;
      }
      
      boolean exists = file.exists();
      if(exists == existsCache)
        return false;
      
      existsCache = exists;
      // A deleted file stores 0, so a re-created file with any real timestamp counts as changed.
      if(!existsCache)
        lastModified = 0L;
      
      lastModifiedCache = lastModified;
      return true;
    }
    
      private long getLastModified(final File file)
    {
      // The timestamps are read in a privileged block, so the check works even when the caller's
      // code has no file read permission.
      Long lastModified = (Long)AccessController.doPrivileged(
        new PrivilegedAction()
        {
          public Object run()
          {
            return new Long(getLastModified0(file));
          }
        });
      
      return lastModified.longValue();
    }
    
    private long getLastModified0(File file)
    {
      if(file == null || !file.exists())
        return 0L;
      
      long lastModified = file.lastModified();
      
      // For a directory the newest timestamp of anything beneath it is used, so a change to any
      // nested file counts as a change to the directory.
      if(file.isDirectory())
      {
        File files[] = file.listFiles();
        int fileCount = files != null ? files.length : 0;
        for(int fileIndex = 0; fileIndex < fileCount; fileIndex++)
          lastModified = Math.max(lastModified, getLastModified0(files[fileIndex]));
      }
      
      return lastModified;
    }

    public String toString()
    {
      StringBufferWriter out = new StringBufferWriter();
      dumpOn(out, "");
      return out.toString();
    }

    public String toString(StringBuffer string, String indent)
    {
      StringBufferWriter out = new StringBufferWriter(string);
      dumpOn(out, indent);
      return out.toString();
    }

    public void dumpOn(PrintWriter out)
    {
      dumpOn(out, "");
    }

    public void dumpOn(PrintWriter out, String indent)
    {
      // Nested fields are indented two spaces deeper than the closing brace.
      String nindent = new StringBuffer().append("  ").append(indent).toString();
      out.print(getClass().getName());
      out.print("@");
      out.print(System.identityHashCode(this));
      out.println(" {");

      out.print(nindent);
      out.print("file = ");
      out.print(file);
      out.println(";");

      out.print(nindent);
      out.print("lastModifiedCache = ");
      out.print(lastModifiedCache);
      out.print(" (");
      out.print(new Date(lastModifiedCache));
      out.println(");");

      out.print(indent);
      out.print("}");
    }
    
    /**
     * File that this resource monitors.
     */
    private File file;
    
    /**
     * Cached lastModified date used to determine whether a file changed
     */
    private long lastModifiedCache;

    /**
     * Whether the file existed or not when last checked
     */
    private boolean existsCache;
  }

  /**
   * Define a group of change listeners.
   */
  private transient List listeners = new ArrayList();
  private transient ConfigurationListener [] listenersCache;

  private static class ResourceMonitorThread
  extends Thread
  {
    /**
     * Default constructor that sets up a watchdog thread.
     */
    ResourceMonitorThread()
    {
      setName("Precise-Resource-Monitor");
      setDaemon(true);
      setPriority(MIN_PRIORITY);
    }

    public void addResourceMonitor(Resource resource, Configuration configuration)
    {
      synchronized(resources)
      {
        int index = resources.indexOf(resource);
        if(index >= 0)
        {
          // When an equal resource is already monitored, the stored instance is used, so its
          // cached timestamps and dependents are shared and the new instance is dropped.
          resource = (Resource)resources.elements[index];
        }
        else
        {
          index = resources.size;
          int nsize = resources.size + 1;
          resources.ensureCapacity(nsize);
          resources.elements[index] = resource;
          resources.size = nsize;
        }
      }
      
      resource.addConfiguration(configuration);
    }
    
    
    public void removeResourceMonitor(Resource resource, Configuration configuration)
    {
      synchronized(resources)
      {
        int index = resources.indexOf(resource);
        if(index < 0)
          return;
        
        resource = (Resource)resources.elements[index];
        resource.removeConfiguration(configuration);

        if(resource.getConfigurations().isEmpty())
        {
          // A resource with no dependents leaves a null hole instead of shifting the list; readers
          // skip null entries.
          if (index == resources.size - 1) // end of list, don't set null
          {
            resources.size--;
          }
          else
          {
            resources.elements[index] = null; // prevent move within list, leave hole
          }
        }
      }
    }
    
    
    public void removeAllResourceMonitors(Configuration configuration)
    {
      synchronized(resources)
      {
        for(int index = 0; index < resources.size; index++)
        {
          Resource resource = (Resource)resources.elements[index];
          if(resource != null)
          {
            resource.removeConfiguration(configuration);
            
            if(resource.getConfigurations().isEmpty())
            {
              if (index == resources.size - 1) // end of list, don't set null
              {
                resources.size--;
              }
              else
              {
                resources.elements[index] = null; // prevent move within list, leave hole
              }
            }
          }
        }
      }
    }
    
    /**
     * Periodically check all monitored resources and reload the
     * configurations that depend on the ones that changed.
     */
    public void run()
    {
      magic:
      {
        // waitUntilRunning() is released as soon as the thread starts, even when monitoring is
        // disabled.
        synchronized(running)
        {
          running[0] = true;
          running.notifyAll();
        }
        
        // An interval of -1 ends the thread right after it signals running, so no resources are
        // ever checked.
        if(interval == -1)
          break magic;
        loop:
        for(;;)
        {
          try
          {
            boolean debug = false;
            debug = TraceTrace.isTraceLevelEnabled(TraceLevel.DEBUG);

            if(debug)
              TraceTrace.log(
              TraceLevel.DIAGNOSTIC,
              this,
              "resource_monitor",
              new Object [] {"sleep", new Long(interval * 1000L)});
            
            Set configurationsToReload;
            synchronized(configurationsChanged)
            {
              // The wait is skipped when configurations are already queued; the resources are
              // checked after every wake-up or timeout.
              if(configurationsChanged.size() == 0)
                configurationsChanged.wait(Math.max(0L, interval * 1000L));
              
                for(Iterator iterator = resources.iterator(); iterator.hasNext();)
                {
                  Resource resource = (Resource)iterator.next();
                  if(debug)
                    TraceTrace.log(
                    TraceLevel.DIAGNOSTIC,
                    this,
                    "resource_monitor",
                    new Object [] {"resource", resource});

                  if(resource == null || !resource.isChanged())
                    continue;
                  
                  if(debug)
                    TraceTrace.log(
                    TraceLevel.DIAGNOSTIC,
                    this,
                    "resource_monitor",
                    new Object [] {"reload", resource});
                  
                  configurationsChanged.addAll(resource.getConfigurations());
                  resourcesChanged.add(resource);
                }

              // The set is copied and cleared under the lock, and the reloads run outside it, so
              // they do not block other threads that use this lock.
              configurationsToReload = new HashSet(configurationsChanged);
              configurationsChanged.clear();
            }

            if(configurationsToReload.size() <= 0)
              continue loop;
            
            for(Iterator configurationIterator = configurationsToReload.iterator(); configurationIterator.hasNext();)
            {
              Configuration configuration = (Configuration)configurationIterator.next();
              if(debug)
                TraceTrace.log(
                TraceLevel.DIAGNOSTIC,
                this,
                "resource_monitor",
                new Object [] {"reload", configuration});

              if(configuration == null)
                continue;
              
              try
              {
                configuration.reload0(resourcesChanged);
              }
              catch(Throwable x)
              {
                TraceTrace.ignored(this, x);
              }
            }

            resourcesChanged.clear();
          }
          catch(Throwable x)
          {
            // Any failure in a cycle is reported and the loop continues, so the monitor thread
            // never stops.
            x.printStackTrace();
            TraceTrace.unexpected(this, x);
          }
        }
      }
    }
    
    public void waitUntilRunning()
      throws InterruptedException
    {
      // Unsynchronized fast path; the loop under the lock below is the authoritative check.
      if(running[0])
        return;
      
      synchronized(running)
      {
        for(;;)
        {
          if(running[0])
            return;
          
          running.wait();
        }
      }
    }
    
    private UnsafeList resources = new UnsafeList();

    /**
     * A one-element array serves as both the lock and the flag.
     */
    private boolean running[] = new boolean[1];

    /**
     * Set of Configuration objects that depend on resources that have changed
     */
    private final Set configurationsChanged = new HashSet();
    /**
     * Set of resources that have changed in the current check
     */
    private final Set resourcesChanged = new HashSet();

  }

  /**
   * If set to true, initialize() was called at least once
   */
  private static Object initializedGlobalLock = new Object(){};
  private static boolean initializedGlobal;
  /**
   * Watch dog thread looking for file modifications
   */
  private static final ResourceMonitorThread resourceMonitorThread;
  /**
   * List of configurations to be initialized
   */
  private static final List configurations =  new LinkedList();

  private boolean initialized;
  /**
   * Reload check interval in seconds; -1 disables monitoring.
   */
  private static int interval;

  /**
   * Default watch interval - 1 minute.
   */
  private static final int DEFAULT_RELOAD = 60;
  static
  {
    // check for a system property to disable
    if("false".equals(System.getProperty("indepth.j2ee.config.reload")))
    {
      interval = -1;
    }
    else
    {
      interval = Integer.getInteger( "indepth.j2ee.reloadSecs",
                                     Integer.getInteger( "indepth.j2ee.config.reload",
                                                         new Integer(DEFAULT_RELOAD)))
                        .intValue();
    }

    resourceMonitorThread = new ResourceMonitorThread();

  }

  /**
   * Override the reload interval.
   * 
   * @param interval_ seconds
   */
  void 
  setReloadInterval( int interval_ )
  {
    // Only cycles that begin after this call use the new value; a negative value set once the
    // thread is already running makes it wait without a timeout.
    interval = interval_;
  }

  /**
   * Expand a given string replacing all the ${xxx} variables.
   *
   * @param value string that contains property placeholders, like ${xxx}
   * @return resolved value of the property
   */
  public String
  expand(
    String value )
  {
    return expand( value, null );
  }

  /**
   * Expand a given string replacing all the ${xxx} variables.
   *
   * @param value string that contains property placeholders, like ${xxx}
   * @param expander expander instance to use
   * @return resolved value of the property
   */
  public String
  expand(
    String value,
    Expander expander )
  {
    if( value == null )
      return null;

    StringBuffer buffer = new StringBuffer();

    char [] stringChars = value.toCharArray();
    int numChars = value.length();

    for( int count = 0; count < numChars;  )
    {
      // A '$' followed by '{' starts a placeholder; a lone '$' is kept as written.
      if( stringChars[count] == '$' && count + 1 < numChars &&
          stringChars[count + 1] == '{' )
      {
        // Here we found '${'.  Need to replace everything between
        // the braces with the property value.

        // Find '}'
        int end = count + 2;
        // Without a closing brace the name runs to the end of the string, and the index then moves
        // past the end and ends the loop.
        for( ; end < numChars; ++end )
        {
          char ch;
          if( (ch = stringChars[end]) == '}' )
            break;
        }

        String attributeName = "";
        if( end > count )
        {
          attributeName = new String( stringChars, count + 2, end - (count + 2) );
        }

        end = end + 1;

        String attributeValue = null;
        if( expander != null )
          attributeValue = expander.expand( attributeName );

        // A name the expander cannot resolve falls back to getAttribute(); a name neither can
        // resolve expands to nothing.
        if( attributeValue == null )
          attributeValue = getAttribute( attributeName );

        if( attributeValue != null )
          buffer.append( attributeValue );

        count = end;
      }
      else if( stringChars[count] == '$' )
      {
        // Next character is not a {.  Keep the '$' as is.
        buffer.append( '$' );
        ++count;
      }
      else
      {
        // Here we found regular characters.  Copy them.
        char ch;
        int copyFrom = count;
        int start = copyFrom;
        while( copyFrom < numChars &&
               (ch = stringChars[copyFrom]) != '$' )
        {
          // The copy is made in place and count advances in step with copyFrom, so the appended
          // range is exactly the run of characters before the next '$'.
          stringChars[count++] = stringChars[copyFrom++];
        }
        buffer.append( stringChars, start, count - start );
      }
    } // for

    return buffer.toString();
  } // expand(String, Expander)

  protected String
  getAttribute( String name )
  {
    String type = null;
    // Text after the first comma is a type argument; for "now,yyyy-MM-dd" it is used as the date
    // pattern.
    int commaIndex = name.indexOf(",");
    if (commaIndex >= 0) {
      type = name.substring(commaIndex+1);
      name = name.substring(0, commaIndex);
    }

    if ("indepth.j2ee.server_id".equals(name))
       return ConfigManager.getServerId();

    if ("indepth.j2ee.jvm_id".equals(name)) {
      String serNum = ConfigManager.getSerialNumber();
      // A missing, empty or "0" serial number gives the bare server id; otherwise the trimmed
      // serial is appended after an underscore.
      if ((serNum == null) || serNum.equals("") || serNum.equals("0"))
        return ConfigManager.getServerId();
      else
        return ConfigManager.getServerId() + "_" + serNum.trim();
    }

    if ("indepth.j2ee.home".equals(name))
      return ConfigManager.getHomeDirectoryName();

    if ("now".equals(name)) {
      if (type != null) {
        SimpleDateFormat format = new SimpleDateFormat(type);
        return format.format(new Date());
      } else {
        return new Date().toString();
      }
    }

    // A "system." prefix is stripped, so "system.x" and "x" look up the same bootstrap property.
    if( "system.".regionMatches( 0, name, 0, "system.".length() ) )
    {
      String property = name.substring( 7 );
      return BootstrapProperties.getInstance().getProperty( property );
    }

    return BootstrapProperties.getInstance().getProperty( name );
  } // getAttribute()
}
