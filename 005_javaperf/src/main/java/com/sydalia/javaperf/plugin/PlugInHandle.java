package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class that provides a {@link PlugIn} with access to the services
 * that it requires.
 * <p>
 * A <code>PlugInHandle</code> holds the plug-in's identifier and the
 * {@link PlugInDir PlugInDirs} from which the plug-in was assembled, and
 * lazily creates the plug-in's {@link #getPlugInClassLoader class loader}
 * and its runtime {@link #getPlugIn implementation}.
 * </p>
 * 
 */
public final class PlugInHandle
        implements PlugInContext {

    //------------------------------------------------------------------------
    // Class members
    //------------------------------------------------------------------------

    /**
     * {@link Comparator} for {@link PlugInHandle} objects that compares
     * by PlugInID.
     */
    public static Comparator COMPARE_BY_PLUGINID =
            new Comparator() {

                /**
                 * Compares two {@link PlugInHandle} objects by PlugInID.
                 *
                 * @see java.util.Comparator#compare(java.lang.Object,java.lang.Object)
                 */
                public int compare(Object lhs, Object rhs) {
                    // Casts to PlugInHandle, so a ClassCastException is thrown if any other type
                    // is compared.
                    return compare((PlugInHandle) lhs, (PlugInHandle) rhs);
                }

                /**
                 * Compares two {@link PlugInHandle} objects by PlugInID.
                 */
                public int compare(PlugInHandle lhs, PlugInHandle rhs) {
                    return PlugInID.COMPARE.compare(lhs.getPlugInID(), rhs.getPlugInID());
                }

            };


    //------------------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------------------

    /**
     * Creates a <code>PlugInHandle</code>.
     *
     * @param plugInID The plug-in's identifier.
     */
    PlugInHandle(PlugInManager plugInManager, PlugInID plugInID) {
        this.plugInManager = plugInManager;
        this.plugInID = plugInID;
    }


    /**
     * @see PlugInContext#getPlugInID()
     */
    public PlugInID getPlugInID() {
        return plugInID;
    }


    /**
     * Tells whether this handle's identifier equals the given one.
     */
    public boolean matchesByPlugInID(PlugInID plugInID) {
        return this.plugInID.equals(plugInID);
    }


    /**
     * Adds the associated plug-in's {@link PlugInDir}.
     */
    void addPlugInDir(PlugInDir plugInDir) {
        plugInDirs.add(plugInDir);
    }


    /**
     * Gets a copy of the collection of {@link PlugInDir} objects from which
     * the plug-in was assembled.
     */
    List getPlugInDirs() {
        return new LinkedList(plugInDirs);
    }


    /**
     * Gets the list of {@link PlugInHandle} objects that are required
     * by the associated plug-in.
     */
    List getRequiredPlugInHandles() {
        List requiredPlugInHandles = new LinkedList();
        String[] requiredPlugInIDs = StringUtilities.toArray(
                getProperty("plugin.required.plugins"), ',', true);
        // A missing property gives a null array here and the loop runs zero times, returning an
        // empty list.
        for (
                int
                        irequiredPlugInID = 0,
                        requiredPlugInIDCount = requiredPlugInIDs != null ? requiredPlugInIDs.length : 0 ;
                irequiredPlugInID < requiredPlugInIDCount;
                irequiredPlugInID++
                ) {
            // Each entry is parsed like a directory name, so "name_1.0" names a specific version
            // and "name" has a null version.
            PlugInID plugInID = new PlugInID(requiredPlugInIDs[irequiredPlugInID]);
            PlugInHandle plugInHandle = plugInManager.getPlugInHandle(plugInID);
            // An unknown required plug-in is logged and skipped rather than failing, so the result
            // may be shorter than the property list.
            if (plugInHandle == null) {
                trace.log(BootstrapTraceLevel.ERROR, this, "required.plugin.not.available", new Object[]{plugInID});
                continue;
            }
            requiredPlugInHandles.add(plugInHandle);
        }
        return requiredPlugInHandles;
    }


    /**
     * Gets the list of {@link PlugInID}s for the PlugIns that are
     * extended by the associated plug-in.
     */
    List getExtendsPlugInIDs() {
        List extendsPlugInIDs = new LinkedList();
        String[] plugInIDs = StringUtilities.toArray(
                getProperty("plugin.extends.plugins"), ',', true);
        // As with required plug-ins, a missing property yields an empty list; these identifiers
        // are not checked against the manager.
        for (
                int
                        iplugInID = 0,
                        plugInIDCount = plugInIDs != null ? plugInIDs.length : 0 ;
                iplugInID < plugInIDCount;
                iplugInID++
                ) {
            PlugInID plugInID = new PlugInID(plugInIDs[iplugInID]);
            extendsPlugInIDs.add(plugInID);
        }
        return extendsPlugInIDs;
    }


    /**
     * Gets a copy of the list of {@link PlugInHandle PlugInHandles} of the
     * plug-ins that extend the associated plug-in.
     *
     * @see #addExtendingPlugInHandle(PlugInHandle)
     */
    List getExtendingPlugInHandles() {
        return new LinkedList(extendingPlugInHandles);
    }


    /**
     * Adds a {@link PlugInHandle} to the associated plug-in's
     * list of extending plug-ins.
     *
     * @see #getExtendingPlugInHandles()
     */
    void addExtendingPlugInHandle(PlugInHandle plugInHandle) {
        extendingPlugInHandles.add(plugInHandle);
    }


    /**
     * Does nothing.
     */
    void initialize() {
    }


    /**
     * Gets the value of a property from the first {@link PlugInDir}
     * whose properties file defines it.
     */
    public String getProperty(String name) {
        String returnValue = null;
        // Stops at the first non-null value, so the order in which directories were added decides
        // precedence when several define the same name.
        for (
                Iterator iplugInDir = plugInDirs.iterator();
                returnValue == null && iplugInDir.hasNext();
                ) {
            PlugInDir plugInDir = (PlugInDir) iplugInDir.next();
            returnValue = plugInDir.getPlugInPropertiesFile().getProperty(name);
        }
        return returnValue;
    }


    /**
     * @see PlugInContext#getPlugInClassLoader()
     */
    public PlugInClassLoader getPlugInClassLoader() {
        // Lazy creation is synchronized so concurrent callers share one class loader; the field is
        // read outside the lock after it is set.
        synchronized (this) {
            if (plugInClassLoader == null) {
                plugInClassLoader = new PlugInClassLoader(this);
            }
        }
        return plugInClassLoader;
    }


    /**
     * Gets the URLs for the plug-in's <code>classes</code> directory and
     * the files in its <code>lib</code> directory.
     */
    public URL[] getPlugInURLs() {
        List plugInURLs = new LinkedList();
        for (
                Iterator iplugInDir = getPlugInDirs().iterator();
                iplugInDir.hasNext();
                ) {
            PlugInDir plugInDir = (PlugInDir) iplugInDir.next();

            // A missing classes directory makes toURL return null, so it is left out of the URL
            // list.
            URL classesDirURL = toURL(new File(plugInDir.getDir(), "classes"));
            if (classesDirURL != null) {
                plugInURLs.add(classesDirURL);
            }

            // listFiles returns null when lib is missing or not a directory; the count then falls
            // to zero.
            File[] files = new File(plugInDir.getDir(), "lib").listFiles();
            for (
                    int
                            ifile = 0,
                            fileCount = files != null ? files.length : 0;
                    ifile < fileCount;
                    ifile++
                    ) {
                // Every entry in lib is added whatever its type, including subdirectories; a
                // failed conversion adds null.
                plugInURLs.add(toURL(files[ifile]));
            }
        }
        return (URL[]) plugInURLs.toArray(new URL[plugInURLs.size()]);
    }


    /**
     * Gets the {@link URL} for a given {@link File}, logging any exceptions.
     */
    private URL toURL(File file) {
        // Null or non-existent files give null without logging, which callers use to skip entries.
        if (file == null || !file.exists()) return null;
        URL returnValue = null;
        try {
            returnValue = file.toURL();
        } catch (Throwable unexpected) {
            trace.log(BootstrapTraceLevel.ERROR, this, "unexpected", unexpected);
        }
        return returnValue;
    }


    /**
     * @see PlugInContext#isEnabled()
     */
    public boolean isEnabled() {
        // Enabled unless the property is exactly "false"; absent, empty or other values all count
        // as enabled.
        String enabled = getProperty("plugin.enabled");
        return !"false".equals(enabled);
    }


    /**
     * @see PlugInContext#getPlugIn()
     */
    public PlugIn getPlugIn() {
        synchronized (this) {
            if (plugIn == null) {
                String plugInClassName = null;
                try {
                    plugInClassName = getProperty("plugin.class");
                    if(plugInClassName == null) {
                        // With no plugin.class property, the built-in DefaultPlugIn is used.
                        plugInClassName = "com.sydalia.javaperf.plugin.DefaultPlugIn";                    
                    }
                    trace.log(BootstrapTraceLevel.INFO, this, "loading", new Object[]{plugInID, plugInClassName});

                    Class plugInClass = null;
                    // The default plug-in is built directly rather than through the plug-in class
                    // loader.
                    if ("com.sydalia.javaperf.plugin.DefaultPlugIn".equals(plugInClassName)) {
                        plugIn = new DefaultPlugIn();
                    } else {
                        // Load and instantiate the plug-in class
                        plugInClass = getPlugInClassLoader().loadClass(plugInClassName);
                        Constructor constructor = plugInClass.getConstructor(null);
                        plugIn = (PlugIn) constructor.newInstance(null);
                    }
                    // The context is set only once the instance exists; if any step throws, the
                    // error is logged, plugIn stays null, and the next call tries again.
                    plugIn.setPlugInContext(this);
                } catch (Throwable unexpected) {
                    trace.log(BootstrapTraceLevel.ERROR, this, "unexpected", unexpected,
                            new Object[]{plugInID, plugInClassName});
                }
            }
        }

        // Unwrap any adapters
        while (plugIn instanceof PlugInAdapter) {
            // The unwrapped plug-in replaces the field itself, so later calls return the inner
            // plug-in directly. This runs outside the lock.
            plugIn = ((PlugInAdapter) plugIn).getPlugIn();
        }
        return plugIn;
    }


    /**
     * @see PlugInContext#getString(String)
     */
    public String getString(String name) {
        // Plug-in strings are stored as properties with the prefix "plugin.properties.", so
        // "title" is read from "plugin.properties.title".
        return getProperty("plugin.properties." + name);
    }


    /**
     * Activates the plug-in.
     */
    public void activate() {
        // Activation runs only once per handle. The flag is not synchronized.
        if (activated) return;
        activated = true;

        // Load the plug-ins that extend this one
        for (
                Iterator iextendingPlugInHandle = getExtendingPlugInHandles().iterator();
                iextendingPlugInHandle.hasNext();
                ) {
            PlugInHandle extendingPlugInHandle = (PlugInHandle) iextendingPlugInHandle.next();
            // Only instantiates each extending plug-in; the result is unused and a failure leaves
            // that plug-in null.
            extendingPlugInHandle.getPlugIn();
        }

    }


    /**
     * @see PlugInContext#getI3Home()
     */
    public File getI3Home() {
        return plugInManager.getI3Home();
    }


    /**
     * @see PlugInContext#getIndepthJ2EEHome()
     */
    public File getIndepthJ2EEHome() {
        return plugInManager.getIndepthJ2EEHome();
    }


    /**
     * Does nothing.
     */
    void destroy() {
    }


	/**
	 * @see Object#toString()
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("PlugInHandle[");
		
		buffer.append("plugInID=");
		buffer.append(plugInID);
		buffer.append(", ");
		
		buffer.append("plugInDirs=");
		buffer.append(plugInDirs);
		
		buffer.append("]");
		return buffer.toString();
	}
	

    //------------------------------------------------------------------------
    // Attributes
    //------------------------------------------------------------------------

    /**
     * The plug-in manager that created this handle.
     */
    private final PlugInManager plugInManager;


    /**
     * The plug-in's identifier.
     */
    private final PlugInID plugInID;


	/**
	 * The {@link PlugInDir PlugInDirs} from which the plug-in was
	 * assembled.
	 */
	private final List plugInDirs = new LinkedList();


    /**
     * The plug-in's class loader, created on first use.
     */
    private PlugInClassLoader plugInClassLoader;


    /**
     * The {@link PlugIn} implementation.
     */
    private PlugIn plugIn;


    /**
     * The {@link PlugInHandle PlugInHandles} of the plug-ins that
     * extend this plug-in.
     */
    private final List extendingPlugInHandles = new LinkedList();


    /**
     * True iff the plug-in has been activated.
     */
    private boolean activated;
    
    
	/**
	 * The tracing API.
	 */
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(PlugInHandle.plugInHandleClass == null ? (PlugInHandle.plugInHandleClass = classForName("com.sydalia.javaperf.plugin.PlugInHandle")) : PlugInHandle.plugInHandleClass);
	/**
	 * Cache for the class object used to build the trace instance above.
	 */
	private static Class plugInHandleClass;
	
	static Class classForName(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				// A missing class becomes a NoClassDefFoundError with the original cause attached.
				throw new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Unchecked generic throw: rethrows any Throwable without declaring it. The RuntimeException
	 * return type only lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }


}
