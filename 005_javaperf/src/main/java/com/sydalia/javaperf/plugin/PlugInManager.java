package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.bootstrap.Bootstrap;
import com.sydalia.javaperf.bootstrap.BootstrapConfiguration;
import com.sydalia.javaperf.bootstrap.BootstrapError;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Manages all installed plug-ins.  The instance available through {@link
* #getInstance getInstance} represents the set of installed plug-ins.
* Facilities provide access to individual plug-ins.
*/
public class PlugInManager
{
    // instance (singleton)
    
    private final BootstrapConfiguration bootstrapConfiguration;
    /**
     * The trace is assigned before the try block so the catch and finally clauses can always log
     * through it.
     */
    private final BootstrapTrace trace;
    private File home;

    private InstalledDirs installedDirs;

    /**
     * Kept sorted by Release.COMPARE_BY_RELEASEID once loading finishes, so the last element is
     * the highest release.
     */
    private final List releases = new ArrayList();
    private final List patches = new ArrayList();
    /**
     * Every handle created through getPlugInHandle(id,true), across all names and versions, in
     * creation order.
     */
    private final List plugInHandles = new ArrayList();
    /**
     * Maps a plug-in name to its handles, kept sorted by PlugInHandle.COMPARE_BY_PLUGINID; the
     * last entry of each list is taken as the latest version.
     */
    private final Map/*<String,List>*/ plugInHandlesByPlugInName = new HashMap();
    
    /**
     * Built eagerly when the class initializes, so class loading runs the whole plug-in scan and
     * can end the JVM through System.exit.
     */
    private static final PlugInManager instance = new PlugInManager();
    
    /**
    * @return the • instance (for access to the installed PlugIns)
    */
    public static PlugInManager getInstance() {
        return instance;
    }
    
    // constructors

    /**
    * Constructor
    */
    PlugInManager() {
        // save the (bootstrap trace)
        
        trace = BootstrapTrace.getInstance(plugInManagerClass==null?(plugInManagerClass = classForName("com.sydalia.javaperf.plugin.PlugInManager")):plugInManagerClass);

        // A local is used because the final field can be assigned only once, after the try block.
        BootstrapConfiguration bootstrapConfiguration = null;
        try {
            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"enter",new Object[] {"PluginManager()"});
            
            // save the (bootstrap configuration)
            
            String[][][] bootstrapResources = new String[][][] {
                new String[][] {
                    new String[] {".","classes"},
                    new String[] {"..","j2ee"},
                },
            };
            // The class literal is cached in plugInManagerClass and resolved by name on first use.
            bootstrapConfiguration = Bootstrap.getInstance().getBootstrapConfiguration(plugInManagerClass==null?(plugInManagerClass = classForName("com.sydalia.javaperf.plugin.PlugInManager")):plugInManagerClass,bootstrapResources);
            home = bootstrapConfiguration.getIndepthJ2EEHome();

            // lookup the (i3 home)
            
            if (null == BootstrapProperties.getInstance().getProperty("indepth.j2ee.home")) {
                // Only fills the property when it is unset, so an explicitly configured value
                // always wins.
                File i3Home = bootstrapConfiguration.getIndepthJ2EEHome();
                if (null != i3Home) {
                    BootstrapProperties.getInstance().setProperty("indepth.j2ee.home",i3Home.getAbsolutePath());
                }
            }
            
            // lookup the (j2ee server directory)
            
            if (null == BootstrapProperties.getInstance().getProperty("indepth.j2ee.server")) {
                File j2eeServerHome = bootstrapConfiguration.getServerHome();
                if (null != j2eeServerHome) {
                    BootstrapProperties.getInstance().setProperty("indepth.j2ee.server",j2eeServerHome.getAbsolutePath());
                }
            }
            
            // load the (plug ins)
            
            loadPlugIns();
        }
        catch (BootstrapError e) {
            // emit error message and exit
            
            String messageCode = e.getMessage();
            // A BootstrapError with no message falls back to the generic "error.unexpected" code.
            Object[] messageParameters = e.getMessageParameters();
            if (messageCode == null) {
                messageCode = "error.unexpected";
            }
            trace.log(BootstrapTraceLevel.ERROR,messageCode,e.getCause(),messageParameters);

            // Any failure during plug-in loading ends the process with status 1 and leaves no
            // partly built manager behind.
            System.exit(1);
        }
        catch (Throwable throwable) {
            trace.log(BootstrapTraceLevel.ERROR,"error.unexpected",throwable);

            System.exit(1);
        }
        finally {
            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"leave",new Object[] {"PluginManager()"});
        }

        // save the (*)
        
        this.bootstrapConfiguration = bootstrapConfiguration;
    }
    
    // accessors
    
    /**
    * @return the • configuration
    */
    public BootstrapConfiguration getBootstrapConfiguration() {
        return bootstrapConfiguration;
    }
    
    // PlugInManager methods
    
    private void loadPlugIns() {
        // lookup the (i3 plugin path)
        
        String i3PlugInPath = BootstrapProperties.getInstance().getProperty("indepth.j2ee.plugin.path");

        // use the (default i3 plugin path) if the (i3 plugin path) is not set
        
        if (i3PlugInPath == null) {
            // With no configured path, the default is the single directory "installed" under the
            // J2EE home.
            StringBuffer buffer = new StringBuffer();
            File typHome = home;

            buffer.append(new File(typHome,"installed").getAbsolutePath());
            
            i3PlugInPath = buffer.toString();
        }

        // create the (installed dirs)
        
        installedDirs = new InstalledDirs(home,StringUtilities.toArray(i3PlugInPath,File.pathSeparatorChar,true));
        
        // emit trace message
            
        trace.log(BootstrapTraceLevel.DEBUG,"data",new Object[] {"installedDirs",installedDirs});
        
        // get the (distribution dirs)
        
        installedDirs.getDistributionDirs();
        
        // add the (releases)

        releases.addAll(installedDirs.getReleases());
            
        // sort the (releases)
            
        Collections.sort(releases,Release.COMPARE_BY_RELEASEID);
            
        // add the (patches)

        patches.addAll(installedDirs.getPatches());
            
        // sort the (patches)
            
        Collections.sort(patches,Patch.COMPARE_BY_RELEASEID);
            
        // add the (required, optional and obsolete patches) and the (target releases)

        Iterator ipatch = patches.iterator();
        // Links each patch to the required, optional and obsolete patches and the target releases
        // it names; any ID that is not installed is skipped.
        while (ipatch.hasNext()) {
            Patch patch = (Patch)ipatch.next();
                
            // lookup the (required patches by patch id)

            List/*<PatchID>*/ requiredPatchIDs = patch.getRequiredPatchIDs();

            // map the (required patches by name)
                
            Iterator/*<PatchID>*/ ipatchID = requiredPatchIDs.iterator();
            while (ipatchID.hasNext()) {
                PatchID patchID = (PatchID)ipatchID.next();
                    
                Patch requiredPatch = installedDirs.getPatch(patchID);
                if (requiredPatch != null) {
                    patch.addRequiredPatch(requiredPatch);
                }
            }
                
            // lookup the (optional patches by patch id)

            List/*<PatchID>*/ optionalPatchIDs = patch.getOptionalPatchIDs();

            // map the (optional patches by name)
                
            ipatchID = optionalPatchIDs.iterator();
            while (ipatchID.hasNext()) {
                PatchID patchID = (PatchID)ipatchID.next();
                    
                Patch optionalPatch = installedDirs.getPatch(patchID);

                if (optionalPatch != null) {
                    patch.addOptionalPatch(optionalPatch);
                }
            }

            // lookup the (obsolete patches by patch id)

            List/*<PatchID>*/ obsoletePatchIDs = patch.getObsoletePatchIDs();

            // map the (obsolete patches by name)
                
            ipatchID = obsoletePatchIDs.iterator();
            while (ipatchID.hasNext()) {
                PatchID patchID = (PatchID)ipatchID.next();
                    
                Patch obsoletePatch = installedDirs.getPatch(patchID);

                if (obsoletePatch != null) {
                    patch.addObsoletePatch(obsoletePatch);
                }
            }

            // lookup the (target releases by release id)

            List/*<ReleaseID>*/ targetReleaseIDs = patch.getTargetReleaseIDs();

            // map the (target releases by name)
                
            Iterator/*<ReleaseID>*/ ireleaseID = targetReleaseIDs.iterator();
            while (ireleaseID.hasNext()) {
                ReleaseID releaseID = (ReleaseID)ireleaseID.next();
                    
                Release release = installedDirs.getRelease(releaseID);
                
                if (release != null) {
                    // A patch is attached to every installed release it targets, so one patch can
                    // belong to several releases.
                    release.addPatch(patch);
                }
            }
        }
            
        // lookup the• release
            
        Release release = null;
        // When a version is configured, the first matching release in ascending order is chosen,
        // otherwise the highest one.
        String releaseVersion = BootstrapProperties.getInstance().getProperty("indepth.j2ee.plugin.version");
        if (releaseVersion != null) {
        
            // use the (configured release)
                
            release = findConfiguredRelease(releaseVersion);
        }
        else {
        
            // use the (best release)
                
            release = findBestRelease();
        }
            
        // configure the (release plug-in dirs and dependencies)
            
        ipatch = release.getPatches().iterator();
        // Patch plug-in dirs are registered before the release's own dirs, and patches come in
        // dependency order from Release.getPatches.
        while (ipatch.hasNext()) {
            Patch patch = (Patch)ipatch.next();
                
            // add a (plug-in handle) for each (plug-in dir) in the (patch)
                
            Iterator/*<PlugInDir>*/ iplugInDir = patch.getPlugInDirs().iterator();
            while (iplugInDir.hasNext()) {
                PlugInDir plugInDir = (PlugInDir)iplugInDir.next();

                // lookup the• plug-in id
                
                PlugInID plugInID = plugInDir.getPlugInID();
                
                // get the (plug-in handle)
                
                PlugInHandle plugInHandle = getPlugInHandle(plugInID,true);
                
                // add the (plug-in dir)
                
                plugInHandle.addPlugInDir(plugInDir);
            }
        }

        // add a (plug-in handle) for each (plug-in dir) in the (release)
            
        Iterator iplugInDir = release.getPlugInDirs().iterator();
        // Only the release's own plug-in handles are recorded on the release; handles that come
        // only from patches are not.
        while (iplugInDir.hasNext()) {
            PlugInDir plugInDir = (PlugInDir)iplugInDir.next();

            // lookup the• plug-in id
            
            PlugInID plugInID = plugInDir.getPlugInID();
            
            // get the (plug-in handle)
            
            PlugInHandle plugInHandle = getPlugInHandle(plugInID,true);
                
            // add the (plug-in dir)
            
            plugInHandle.addPlugInDir(plugInDir);
            
            // add the (plug-in handle)
                
            release.addPlugInHandle(plugInHandle);
        }
            
        // configure plug-in extensions
            
        Iterator/*<PlugInHandle>*/ iplugInHandles = plugInHandlesByPlugInName.entrySet().iterator();
        // Extensions are wired only from the latest handle of each name, after every handle
        // exists, so lookups of extended plug-ins can succeed.
        while (iplugInHandles.hasNext()) {
            Map.Entry/*<String,List>*/ map = (Map.Entry)iplugInHandles.next();

            List/*<PlugInHandle>*/ plugInHandles = (List)map.getValue();
            
            // lookup the (latest plug-in handle)
            
            PlugInHandle plugInHandle = (PlugInHandle)plugInHandles.get(plugInHandles.size()-1);

            // map the (extends plug-in IDs)
            
            for (Iterator/*<PlugInID>*/ iextendsPlugInID = plugInHandle.getExtendsPlugInIDs().iterator();iextendsPlugInID.hasNext();) {
                PlugInID plugInID = (PlugInID)iextendsPlugInID.next();

                // lookup the (extended plug-in handle)
                
                PlugInHandle extendedPlugInHandle = getPlugInHandle(plugInID);
                // An extended plug-in that is not installed is traced at debug level and otherwise
                // ignored.
                if (extendedPlugInHandle != null) {
                    // add the (extending plug-in handle) to the (extended plug-in handle)
                    
                    extendedPlugInHandle.addExtendingPlugInHandle(plugInHandle);

                    // emit trace message
            
                    trace.log(BootstrapTraceLevel.DEBUG,"extends",new Object[] {plugInHandle.getPlugInID(),extendedPlugInHandle.getPlugInID()});
                }
                else {
                    // emit trace message
                    
                    trace.log(BootstrapTraceLevel.DEBUG,"plug.in.not.found",new Object[] {plugInID});
                }
            }
        }

        // initialize the (latest plug-ins)
            
        iplugInHandles = plugInHandlesByPlugInName.entrySet().iterator();
        // Only the latest handle for each name is initialized, after all extension links are in
        // place.
        while (iplugInHandles.hasNext()) {
            Map.Entry/*<String,List>*/ map = (Map.Entry)iplugInHandles.next();

            List/*<PlugInHandle>*/ plugInHandles = (List)map.getValue();
            
            // lookup the (latest plug-in handle)
            
            PlugInHandle plugInHandle = (PlugInHandle)plugInHandles.get(plugInHandles.size()-1);

            // initialize the (latest plug-in)
        
            plugInHandle.initialize();
        }
    }

    private Release findConfiguredRelease(String releaseVersion) {
        Release release = null;
        
        // parse the (release version) as a (version pattern)
            
        VersionPattern releaseVersionPattern = new VersionPattern(releaseVersion);

        // find the (first matching release)

        for (Iterator/*<Release>*/ irelease = releases.iterator();release == null && irelease.hasNext();) {
            Release nextRelease = (Release)irelease.next();

            // set the (configured release) to the (next release) if the (next release) matches
            
            if (nextRelease.matchesByVersionPattern(releaseVersionPattern)) {
                release = nextRelease;
            }
        }
        
        // return the (configured release)
        
        return release;
    }

    private Release findBestRelease() {
        Release release = null;

        // lookup the (best release)
        
        if (releases.size() > 0) {
            // Returns null when no releases are installed.
            release = (Release)releases.get(releases.size()-1);
        }
            
        // return the● release
            
        return release;
    }

    /**
    * @return the most recent release
    */
    public Release getRelease() {
        // Throws IndexOutOfBoundsException when no releases are installed.
        Release release = (Release)releases.get(releases.size()-1);
        
        // return the● release
            
        return release;
    }

    /**
    * Gets the latest plugin matching the specified plug-in id.
    */
    public PlugInHandle getPlugInHandle(PlugInID plugInID) {
        return getPlugInHandle(plugInID,false);
    }
    
    private PlugInHandle getPlugInHandle(PlugInID plugInID,boolean create) {
        PlugInHandle plugInHandle = null;

        // lookup the (plug-in name)
        
        String plugInName = plugInID.getPlugInName();
        
        // lookup the (plug-in handles)
        
        List/*<PlugInHandle>*/ plugInHandles = (List)plugInHandlesByPlugInName.get(plugInName);
        
        // return (null) if the (plug-in handles) are not found
            
        if (plugInHandles == null && !create) {
            // A lookup without create never adds an entry to the map.
            return plugInHandle;
        }
        
        // create the (plug-in handles) if needed
            
        if (plugInHandles == null) {
            plugInHandles = new ArrayList();
            plugInHandlesByPlugInName.put(plugInName,plugInHandles);
        }
            
        // lookup the (latest matching plug-in handle)
            
        if (plugInID.getVersion() == null) {
            // A versionless ID picks the last handle, which is the latest after sorting.
            plugInHandle = (PlugInHandle)plugInHandles.get(plugInHandles.size()-1);
        }
        else {
            Iterator iplugInHandle = plugInHandles.iterator();
            // The scan runs to the end, so the last matching handle wins, which is the highest
            // matching version.
            while (iplugInHandle.hasNext()) {
                PlugInHandle nextPlugInHandle = (PlugInHandle)iplugInHandle.next();
                
                if (nextPlugInHandle != null && nextPlugInHandle.matchesByPlugInID(plugInID)) {
                    plugInHandle = nextPlugInHandle;
                }
            }
        }
            
        // create the (plug-in handle) if it's not found
                
        if (plugInHandle == null && create) {
            plugInHandle = new PlugInHandle(this,plugInID);
                
            plugInHandles.add(plugInHandle);
            // The list is re-sorted on each insert so that taking the last element keeps returning
            // the latest version.
            Collections.sort(plugInHandles,PlugInHandle.COMPARE_BY_PLUGINID);
                
            // save the (plug-in handle)
            
            this.plugInHandles.add(plugInHandle);
        }

        return plugInHandle;
    }
    
    /**
    * Get a new instance of the latest plugin matching the specified plug-in
    * name.
    */
    public PlugIn getPlugIn(String plugInName) {
        PlugIn plugIn = null;
        
        try {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"enter",new Object[] {"getPlugIn(java.lang.String)","plugInName",plugInName});

            // lookup the• plug-in
            
            PlugInHandle plugInHandle = null;
            
            List/*<PlugInHandle>*/ plugInHandles = (List)plugInHandlesByPlugInName.get(plugInName);

            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"data",new Object[] {"plugInHandles",plugInHandles});
            
            // Only the latest handle is considered; older versions of the same name are never
            // returned here.
            if (plugInHandles != null && plugInHandles.size() > 0) {
                plugInHandle = (PlugInHandle)plugInHandles.get(plugInHandles.size()-1);
            }
        
            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"data",new Object[] {"plugInHandle",plugInHandle});
            
            // get the● plug-in if the● plug-in handle is not disabled
            
            if (plugInHandle == null || !plugInHandle.isEnabled()) {
                // Returns null for an unknown or disabled plug-in.
                return plugIn;
            }
        
            // create the● plug-in
            
            plugIn = getPlugIn(plugInHandle);
        }
        finally {
            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"leave",new Object[] {"getPlugIn(java.lang.String)","return",plugIn});
        }

        // return the● plug-in
            
        return plugIn;
    }
    
    /**
    * Get an instance of the specified plugin, typically obtained by {@link
    * #getPlugInHandle}.
    */
    public PlugIn getPlugIn(PlugInHandle plugInHandle) {
        // A new visited set is used on each call, so required plug-ins are loaded once per request
        // and dependency cycles end.
        Set loadedPlugins = new HashSet();
    
        // return the● plug-in
            
        return getPlugIn(plugInHandle,loadedPlugins);
    }

    /**
    * Get an instance of the specified plugin.
    */
    private PlugIn getPlugIn(PlugInHandle plugInHandle,Set loadedPlugins) {
        // create the● plug-in
            
        PlugIn plugIn = null;
        
        try {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"enter",new Object[] {"getPlugIn(com.sydalia.javaperf.plugin.PlugInHandle)","plugInHandle",plugInHandle});

            // get the● plug-in for each● required plug-in
        
            Iterator irequiredPlugInHandle = plugInHandle.getRequiredPlugInHandles().iterator();
            while (irequiredPlugInHandle.hasNext()) {
                PlugInHandle requiredPlugInHandle = (PlugInHandle)irequiredPlugInHandle.next();
            
                // lookup the• plug-in id
            
                PlugInID pluginID = requiredPlugInHandle.getPlugInID();
            
                // get the● required plug-in if it has not already been visited
            
                if (!loadedPlugins.contains(pluginID)) {
                    // add the● plug-in iD
                    
                    loadedPlugins.add(pluginID);
                    
                    // load the● plug-in
                    
                    getPlugIn(requiredPlugInHandle,loadedPlugins);
                }
            }
    
            // get the● plug-in
    
            if (plugInHandle != null) {
                plugIn = plugInHandle.getPlugIn();
            }
        }
        finally {
            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"leave",new Object[] {"getPlugIn(com.sydalia.javaperf.plugin.PlugInHandle)","return",plugIn});
        }

        // return the● plug-in
            
        return plugIn;
    }
    
    /**
    * Gets the array of URLs for a specified plugin.
    */
    public URL[] getPlugInURLs(String plugInName) {
        URL[] plugInURLs = null;
        
        try {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"enter",new Object[] {"getPlugInURLs(java.lang.String)","plugInName",plugInName});

            // lookup the• plug-in
            
            PlugInHandle plugInHandle = null;
            
            List/*<PlugInHandle>*/ plugInHandles = (List)plugInHandlesByPlugInName.get(plugInName);

            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"data",new Object[] {"plugInHandles",plugInHandles});
            
            if (plugInHandles != null && plugInHandles.size() > 0) {
                plugInHandle = (PlugInHandle)plugInHandles.get(plugInHandles.size()-1);
            }
        
            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"data",new Object[] {"plugInHandle",plugInHandle});
            
            // get the● plug-in URLs if the● plug-in handle is not disabled
            
            if (plugInHandle != null && plugInHandle.isEnabled()) {
                // get the● plug-in URLs
                
                plugInURLs = plugInHandle.getPlugInURLs();
            }
        }
        finally {
            // emit trace message

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"leave",new Object[] {"getPlugInURLs(java.lang.String)","return",plugInURLs!=null?Arrays.asList(plugInURLs):null});
        }

        // return the● plug-in URLs
            
        return plugInURLs;
    }
    
    /**
    * Gets the classloader instance specified for a plugin.
    */
    public PlugInClassLoader getPlugInClassLoader(String plugInName) {
        PlugInClassLoader plugInClassLoader = null;
        
        try {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"enter",new Object[] {"getPlugInClassLoader(java.lang.String)","plugInName",plugInName});

            // lookup the• plug-in
            
            PlugInHandle plugInHandle = null;
            
            List/*<PlugInHandle>*/ plugInHandles = (List)plugInHandlesByPlugInName.get(plugInName);

            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"data",new Object[] {"plugInHandles",plugInHandles});
            
            if (plugInHandles != null && plugInHandles.size() > 0) {
                plugInHandle = (PlugInHandle)plugInHandles.get(plugInHandles.size()-1);
            }
        
            // emit trace message
            
            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"data",new Object[] {"plugInHandle",plugInHandle});
            
            // get the● plug-in classloader if the● plug-in handle is not disabled
            
            if (plugInHandle != null && plugInHandle.isEnabled()) {
                // get the● plug-in classloader
                
                plugInClassLoader = plugInHandle.getPlugInClassLoader();
            }
        }
        finally {
            // emit trace message

            trace.log(BootstrapTraceLevel.DIAGNOSTIC,"leave",new Object[] {"getPlugInClassLoader(java.lang.String)","return",plugInClassLoader});
        }

        // return the● plug-in classloader
            
        return plugInClassLoader;
    }
    
    List getReleases() {
        return releases;
    }
    
    List getPatches() {
        return patches;
    }
    
    List getPlugInHandles() {
        return plugInHandles;
    }

    File getI3Home() {
        // Two levels above the J2EE home; for example /opt/i3/products/j2ee gives /opt/i3.
        return bootstrapConfiguration.getIndepthJ2EEHome().getParentFile().getParentFile();
    }

    File getIndepthJ2EEHome() {
        return bootstrapConfiguration.getIndepthJ2EEHome();
    }

    // PlugInClass methods
    
    /**
    * @return the plug-in that's associated with the • class
    *
    * @param c the • class
    */
    public PlugIn getPlugIn(Class c) {
        // return (null) if the (class) is (null)
    
        if (c == null) {
            return null;
        }
        
        // return (null) if the (classloader) is not a (plug-in classloader)
        
        ClassLoader classLoader = c.getClassLoader();
        
        // Classes loaded by any other loader, including the bootstrap loader that gives null, have
        // no plug-in.
        if (!(classLoader instanceof PlugInClassLoader)) {
            return null;
        }
        
        // return (the plug-in)
        
        PlugInClassLoader plugInClassLoader = (PlugInClassLoader)classLoader;
        
        return plugInClassLoader.getPlugInHandle().getPlugIn();
    }
    
    /**
    * @return the plug-in ID that's associated with the • class
    *
    * @param c the • class
    */
    public PlugInID getPlugInID(Class c) {
        // return (null) if the (class) is (null)
    
        if (c == null) {
            return null;
        }
        
        // return (null) if the (classloader) is not a (plug-in classloader)
        
        ClassLoader classLoader = c.getClassLoader();
        
        if (!(classLoader instanceof PlugInClassLoader)) {
            return null;
        }
        
        // return (the plug-in iD)
        
        PlugInClassLoader plugInClassLoader = (PlugInClassLoader)classLoader;
        
        return plugInClassLoader.getPlugInHandle().getPlugInID();
    }
    
    // class lookup methods ------------------------------------------------------

    static Class plugInManagerClass;

    /**
    * Variation of { @link Class#forName }: convert { @link ClassNotFoundException}
    * into { @link NoClassDefFoundError}.
    */
    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            }
            catch(ClassNotFoundException e) {
                // Turns the checked ClassNotFoundException into an unchecked error that keeps the
                // original as its cause.
                throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
            }
        }
        catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked generic cast lets a checked Throwable be thrown without declaring it; the
     * RuntimeException return type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException
        rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
   
}
