/*
 * Command-line developer tool that prints what the plug-in manager loaded. `main` wraps the
 * arguments in a mutable list, `run` takes the first one as the command and sends `ls` or `path`
 * output to standard error, and any other command, or none, prints nothing. Each command builds
 * its own `PlugInManager`, whose constructor loads every release, patch and plug-in, and logs and
 * exits the process with status 1 if loading fails.
 */
package com.sydalia.javaperf.plugin;

import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
* Developer utility that displays the state of the plug-in manager.
*/
public class PlugInTool
{
    // main method
    
    /**
    * Developer utility to list PlugIn Manager state
    */
    public static void main(String[] arguments) {
        // A `LinkedList` copy is needed because `get` removes elements, which the fixed-size list
        // from `Arrays.asList` would reject with `UnsupportedOperationException`.
        new PlugInTool().run(new LinkedList(Arrays.asList(arguments)));
    }
    
    private void run(List arguments) {
        // The command is removed from the list, so `path` sees only the plug-in names that follow
        // it.
        String command = get(arguments);
        
        // display the (plug ins)
        
        if ("ls".equals(command)) {
            ls(arguments,System.err);
        }
        else
        if ("path".equals(command)) {
            path(arguments,System.err);
        }
    }

    // PlugInTool methods
    
    /**
    * Displays a pretty table of the plug-ins and their classpath.
    */
    public void path(List arguments,PrintStream out) {
        // A fresh manager is built rather than using `getInstance`, so the whole load runs again
        // here.
        PlugInManager plugInManager = new PlugInManager();

        // lookup the (plug-in)
        
        Iterator iplugInName = arguments.iterator();
        while (iplugInName.hasNext()) {
            String plugInName = (String)iplugInName.next();

            // A name with no installed plug-in gives a null handle, which is reported and
            // skipped.
            PlugInHandle plugInHandle = plugInManager.getPlugInHandle(new PlugInID(plugInName));
            if (plugInHandle == null) {
                out.println("Unknown plug-in " + plugInName);
                continue;
            }

            // display the (plug-in)
            
            out.println(plugInName);
            out.println();
            URL[] plugInURLs = plugInHandle.getPlugInURLs();
            // A null URL array is treated as empty, so only the name and a blank line are printed.
            int count = plugInURLs!=null?plugInURLs.length:0;
            for (int i=0;i<count;i++) {
                out.print("   ");
                out.println(plugInURLs[i]);
            }
        }
    }
    
    /**
    * Displays a pretty table of the releases with their patches and plug-ins.
    */
    public void ls(List arguments,PrintStream out) {
        // The arguments are ignored. Releases come out in the ascending release-ID order that the
        // manager sorted them into while loading.
        PlugInManager plugInManager = new PlugInManager();

        // display the (releases)
        
        Iterator irelease = plugInManager.getReleases().iterator();
        while (irelease.hasNext()) {
            Release release = (Release)irelease.next();
            
            // display the (release)
            
            out.println();
            out.println("Release " + release.getReleaseID().getVersion());
            out.println();

            // display the (patches)
            
            out.println("   Patches");
            out.println();
            
            // Only patches that name this release as a target appear, each printed after the
            // patches it requires.
            Iterator ipatch = release.getPatches().iterator();
            while (ipatch.hasNext()) {
                Patch patch = (Patch)ipatch.next();

                out.println("      " + patch.getPatchID());
            }
            out.println();
            
            // display the (plug-ins)
        
            out.println("   Plug-Ins");
            out.println();
        
            // This list holds only handles created from the release's own plug-in directories, so
            // a plug-in found only in patch directories is not shown.
            Iterator iplugInHandle = release.getPlugInHandles().iterator();
            while (iplugInHandle.hasNext()) {
                PlugInHandle plugInHandle = (PlugInHandle)iplugInHandle.next();
        
                // display the (plug-in)
        
                out.println();
                out.println("      " + plugInHandle.getPlugInID());

                out.println();
                out.println("         Requires:");
                out.println();
                for (Iterator i = plugInHandle.getRequiredPlugInHandles().iterator();i.hasNext();) {
                    PlugInHandle x = (PlugInHandle)i.next();

                    out.println("            " + x.getPlugInID());
                }
                out.println();
                out.println("         Extends:");
                out.println();
                for (Iterator i = plugInHandle.getExtendsPlugInIDs().iterator();i.hasNext();) {
                    PlugInID x = (PlugInID)i.next();

                    out.println("            " + x);
                }
                out.println();
                out.println("         Extended By:");
                out.println();
                // These links are set only on handles that the latest version of another plug-in
                // declares it extends, and only when that ID resolved while loading.
                for (Iterator i = plugInHandle.getExtendingPlugInHandles().iterator();i.hasNext();) {
                    PlugInHandle x = (PlugInHandle)i.next();

                    out.println("            " + x.getPlugInID());
                }
            }
        }
        out.println();
    }

    /**
     * Removes and returns the first argument, or null if none is left, so each call consumes one
     * argument.
     */
    private String get(List arguments) {
        String argument = null;
        
        if (arguments.size() > 0) {
            argument = (String)arguments.remove(0);
        }
        
        return argument;
    }
}
