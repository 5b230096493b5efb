/*
 * Models a release directory on disk. The constructor derives two children from the given
 * directory: a "release.properties" file and a "plugins" subdirectory. It also builds the Release
 * that describes this directory, handing it this object so the release can reach back to its
 * files. The getters only return these three fixed objects.
 */
package com.sydalia.javaperf.plugin;

import java.io.File;

final class ReleaseDir extends PatchOrReleaseDir {
    ReleaseDir(File dir, ReleaseID releaseID) {
        super(dir);
        releasePropertiesFile = new ReleasePropertiesFile(new File(dir, "release.properties"));
        plugInDirs = new PlugInDirs(new File(dir, "plugins"));
        // The Release is built last, after both other fields are assigned, because it receives
        // this while the constructor is still running.
        release = new Release(this, releaseID);
    }
    /**
     * Returns the same object as getRelease, typed as the more general Distribution.
     */
    Distribution getDistribution() {
        return release;
    }
    public Release getRelease() {
        return release;
    }
    ReleasePropertiesFile getReleasePropertiesFile() {
        return releasePropertiesFile;
    }
    PlugInDirs getPlugInDirs() {
        return plugInDirs;
    }
    /**
     * Prints only the plug-in directories, for example "ReleaseDir[plugInDirs=...;]".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer("ReleaseDir");
        buffer.append('[');
        buffer.append("plugInDirs");
        buffer.append('=');
        buffer.append(plugInDirs);
        buffer.append(';');
        buffer.append(']');
        return buffer.toString();
    }
    private final ReleasePropertiesFile releasePropertiesFile;
    private final PlugInDirs plugInDirs;
    private final Release release;
}
