package com.sydalia.javaperf.instrument.file;

import java.net.URL;

/**
 * One module of a J2EE application. The type is numbered as J2EEParser numbers the module tags:
 * 0 EJB, 1 web, 2 java client, 3 connector. The source URL is where the module came from (a
 * "jar:" URL for a module inside an application archive); the deployment file is the copy that is
 * instrumented.
 */
public class J2EEModule {
    private String name;
    /**
     * The value is -1 until setType; such a module lands in neither the EJB nor the web list of
     * J2EEDeployment.
     */
    private int type = -1;
    /**
     * J2EEDeployer itself sets this only for a lone web module (type 1); otherwise it stays null
     * here.
     */
    private String webContext;
    private URL sourceURL;
    private String deploymentFileName;

    public J2EEModule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWebContext() {
        return webContext;
    }

    public void setWebContext(String webContext) {
        this.webContext = webContext;
    }

    public URL getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(URL sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getDeploymentFileName() {
        return deploymentFileName;
    }

    public void setDeploymentFileName(String deploymentFileName) {
        this.deploymentFileName = deploymentFileName;
    }
}
