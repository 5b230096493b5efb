package com.sydalia.javaperf.instrument.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The modules of one deployed J2EE application or module, EJB and web modules apart.
 */
public class J2EEDeployment {
    private final Collection ejbModules = new ArrayList();
    private final Collection webModules = new ArrayList();
    /**
     * Every module goes in here; types other than 0 and 1 are in neither typed list.
     */
    private final Collection modules = new ArrayList();

    /**
     * EJB (type 0) and web (type 1) modules are kept for instrumenting; every module's file goes
     * on the class path.
     */
    void addModule(J2EEModule module) {
        modules.add(module);
        if (module.getType() == 0) {
            ejbModules.add(module);
        } else if (module.getType() == 1) {
            webModules.add(module);
        }
    }

    /**
     * Returns the internal collection itself, so changes made by the caller show up here.
     */
    public Collection getEJBModules() {
        return ejbModules;
    }

    public Collection getWebModules() {
        return webModules;
    }

    /**
     * The deployed files of all modules, as "file:" URLs, in module order.
     */
    public Collection getURLs() throws MalformedURLException {
        Collection urls = new ArrayList();
        for (Iterator i = modules.iterator(); i.hasNext(); ) {
            // A module without a deployment file name makes the File constructor throw
            // NullPointerException.
            urls.add(new File(((J2EEModule) i.next()).getDeploymentFileName()).toURL());
        }
        return urls;
    }
}
