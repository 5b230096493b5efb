/*
 * Describes one plug-in directory whose name carries the plug-in ID as "name_version", together
 * with its plugin.properties file and the patches registered against it. getPatches flattens the
 * patch set into dependency order with a depth-first walk that puts each patch's required patches
 * before it.
 */
package com.sydalia.javaperf.plugin;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.lib.persistence.DirBasedPersistentObject;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class PlugInDir extends DirBasedPersistentObject
{
    /**
     * The name is split at its first underscore, so "core_1.2_3" gives plug-in name "core" and
     * version "1.2_3". A name without an underscore gives a null name and a null version. Any
     * exception from building the Version propagates, after the leave trace in finally is written.
     */
    public static PlugInDir createPlugInDir(File file)
    {
        PlugInDir plugInDir = null;
        try
        {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter", new Object[] {
                "createPlugInDir(java.io.File)", "dir", file
            });
            String plugInName = null;
            Version version = null;
            String name = file.getName();
            int underscoreIndex = name.indexOf("_");
            if(underscoreIndex >= 0)
            {
                plugInName = name.substring(0, underscoreIndex);
                version = new Version(name.substring(underscoreIndex + 1));
            }
            trace.log(BootstrapTraceLevel.DEBUG, "data", new Object[] {
                "plugInName", plugInName, "version", version
            });
            plugInDir = new PlugInDir(file, new PlugInID(plugInName, version));
        }
        finally
        {
            trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave", new Object[] {
                "createDir(java.io.File)", "return", plugInDir
            });
        }
        return plugInDir;
    }

    PlugInDir(File file, PlugInID plugInID)
    {
        // A LinkedHashSet keeps patches in the order added and ignores a patch that is already
        // present.
        patches = new LinkedHashSet();
        dir = file;
        this.plugInID = plugInID;
        // Only the path is fixed here; the file lives directly inside the plug-in directory.
        plugInPropertiesFile = new PlugInPropertiesFile(new File(file, "plugin.properties"));
    }

    protected File getDir()
    {
        return dir;
    }

    public PlugInID getPlugInID()
    {
        return plugInID;
    }

    public boolean matchesByPlugInID(PlugInID plugInID)
    {
        return this.plugInID.equals(plugInID);
    }

    public void addPatch(Patch patch)
    {
        patches.add(patch);
    }

    public List getPatches()
    {
        List list = new LinkedList();
        Set set = new HashSet();
        getOrderedPatches(patches, set, list);
        return list;
    }

    /**
     * A patch is marked as visited before its requirements are walked, which ends a cycle of
     * requirements. If A requires B and B requires C, the list is C, B, A. If A and B require each
     * other and A comes first, B is added before A.
     */
    private void getOrderedPatches(Collection collection, Set set, List list)
    {
        for(Iterator iterator = collection.iterator(); iterator.hasNext();)
        {
            Patch patch = (Patch)iterator.next();
            if(!set.contains(patch))
            {
                set.add(patch);
                getOrderedPatches(patch.getRequiredPatches(), set, list);
                list.add(patch);
            }
        }

    }

    public PlugInPropertiesFile getPlugInPropertiesFile()
    {
        return plugInPropertiesFile;
    }

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("PlugInDir[");
        stringbuffer.append("plugInID=");
        stringbuffer.append(plugInID);
        stringbuffer.append(", ");
        stringbuffer.append("dir=");
        stringbuffer.append(dir);
        stringbuffer.append("]");
        return stringbuffer.toString();
    }

    private final File dir;
    private final PlugInID plugInID;
    private final PlugInPropertiesFile plugInPropertiesFile;
    /**
     * Patches added directly to this directory; their required patches are reached only through
     * getPatches.
     */
    private final Set patches;
    private static final BootstrapTrace trace = BootstrapTrace.getInstance(PlugInDir.plugInDirClass != null ? PlugInDir.plugInDirClass : (PlugInDir.plugInDirClass = classForName("com.sydalia.javaperf.plugin.PlugInDir")));
    static Class plugInDirClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe));
        }
    }

}
