package com.sydalia.javaperf.plugin;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
* An installed release distribution with its patches and plug-ins.
*/
public final class Release extends Distribution 
{
    // public static data
    
    /**
    * ReleaseID comparator.
    */
    public static Comparator COMPARE_BY_RELEASEID =
        new Comparator() {
            public int compare(Object lhs,Object rhs) {
                // The cast fails with ClassCastException when a non-Release is compared.
                return compare((Release)lhs,(Release)rhs);
            }
            public int compare(Release lhs,Release rhs) {
                return ReleaseID.COMPARE.compare(lhs.getReleaseID(),rhs.getReleaseID());
            }
        };

    // private data

    private final ReleaseID releaseID;
    private final ReleaseDir releaseDir;
    
    // constructors
    
    /**
    * Constructor
    */

    Release(ReleaseDir releaseDir,ReleaseID releaseID) {
        this.releaseDir = releaseDir;
        this.releaseID = releaseID;
    }
    
    // Distribution methods
    
    /**
    * @see Distribution#getDistributionType
    */
    public DistributionType getDistributionType() {
        return DistributionType.RELEASE;
    }
    
    /**
    * @see Distribution#getDistributionID
    */
    public DistributionID getDistributionID() {
        return releaseID;
    }
    
    // Release methods
    
    /**
    * @return the • release Id for this release
    */
    public ReleaseID getReleaseID() {
        return releaseID;
    }
    
    /**
    * Check if this release matches the given release iD.
    */
    public boolean matchesByReleaseID(ReleaseID releaseID) {
        boolean matches = false;
        
        // return (true) if the (release ids) are equivalent
        
        if (this.releaseID.equals(releaseID)) {
            matches = true;
        }
        
        // return (result)
        
        return matches;
    }

    /**
    * Check if this release matches the given version pattern.
    */
    public boolean matchesByVersionPattern(VersionPattern versionPattern) {
        return versionPattern.matches(releaseID.getVersion());
    }

    void addPatch(Patch patch) {
        // A LinkedHashSet ignores a patch added twice and keeps insertion order.
        patches.add(patch);
    }

    /**
    * @return an ordered List<Patch> of patches in this release, each preceded by the patches it requires
    */
    public List getPatches() {
        // The list is rebuilt on every call, so changing it does not affect the release.
        List out = new LinkedList();
        Set visited = new HashSet();

        getOrderedPatches(patches,visited,out);
        
        return out;
    }
    
    /**
     * Depth-first walk in which required patches come before the patches that need them; the
     * visited set drops duplicates and ends cycles.
     */
    private void getOrderedPatches(Collection patches,Set visited,List out) {
        Iterator ipatch = patches.iterator();
        while (ipatch.hasNext()) {
            Patch patch = (Patch)ipatch.next();
                    
            if (!visited.contains(patch)) {
                visited.add(patch);
                
                // add the (required patches)
                
                getOrderedPatches(patch.getRequiredPatches(),visited,out);
                
                // add the (patch)
                
                out.add(patch);
            }
        }
    }
    
    List getPlugInDirs() {
        return releaseDir.getPlugInDirs().getPlugInDirs();
    }
    
    void addPlugInHandle(PlugInHandle plugInHandle) {
        // A linear contains check keeps the list free of duplicates while keeping insertion order.
        if (!plugInHandles.contains(plugInHandle)) {
            plugInHandles.add(plugInHandle);
        }
    }
    
    List getPlugInHandles() {
        return plugInHandles;
    }
    
    // Object methods
    
    /**
    * @see Object#toString
    */
    public String toString() {
        StringBuffer buffer = new StringBuffer("Release["); 

        buffer.append("releaseID="); 
        buffer.append(releaseID);
        buffer.append("; ");

        buffer.append("releaseDir="); 
        buffer.append(releaseDir);
        buffer.append("; ");

        buffer.append("patches="); 
        buffer.append(patches);

        return buffer.append("]").toString();
    }

    // private data
    
    private final Set patches = new LinkedHashSet();
    private final List plugInHandles = new LinkedList();
}
