/*
 * Keeps the J2EE modules that were deployed and, on undeploy, writes each module's deployment file
 * back to its source URL, then closes the shared archive pool and deletes the configured temporary
 * directory. A single lazily created instance is shared through getUndeployer, and a module is
 * written back only if addDeployment registered it before undeploy runs.
 */
package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class J2EEUndeployer {

    /**
     * Keyed by each module's source URL string, so adding a module with the same source replaces
     * the earlier entry.
     */
    private HashMap _deployments = new HashMap();

    private static J2EEUndeployer _undeployer;

    public static J2EEUndeployer getUndeployer() {
        if(_undeployer == null) {
            _undeployer = new J2EEUndeployer();
        }
        return _undeployer;
    }

    private J2EEUndeployer() {
    }

    public Collection getDeployments() {
        return _deployments.values();
    }

    public void addDeployment(J2EEDeployment deployment) {
        Iterator i = deployment.getWebModules().iterator();
        while(i.hasNext()) {
            J2EEModule module = (J2EEModule)i.next();
            _deployments.put(module.getSourceURL().toString(), module);
        }
        i = deployment.getEJBModules().iterator();
        while(i.hasNext()) {
            J2EEModule module = (J2EEModule)i.next();
            _deployments.put(module.getSourceURL().toString(), module);
        }
    }

    public void undeploy() throws IOException {
        Iterator iter = getDeployments().iterator();
        while(iter.hasNext()) {
            J2EEModule module = (J2EEModule)iter.next();
            undeployModule(module);
        }
        // Undeployed modules are written back once; a later undeploy must not find them again.
        _deployments.clear();
        Archive.getArchivePool().closeArchivePool();
        FileUtil.delete(new File(ConfigManager.getConfigTempDirectoryName()));
    }

    protected void undeployModule(J2EEModule module) throws IOException {
        String deploymentFile = module.getDeploymentFileName();
        URL src = new URL("file:" + deploymentFile);
        URL dest = module.getSourceURL();
        // A directory deployment goes through updateDeflated with the configured temporary
        // directory, a file through update; both use the shared archive pool, which undeploy
        // closes only after every module is written.
        if((new File(deploymentFile)).isDirectory()) {
            URL temp = new URL("file:" + ConfigManager.getConfigTempDirectoryName());
            JarUtil.updateDeflated(src, dest, temp, Archive.getArchivePool());
            System.err.println("Updated " + dest.toString());
        } else {
            JarUtil.update(src, dest, Archive.getArchivePool());
            System.err.println("Updated " + dest.toString());
        }
    }

}
