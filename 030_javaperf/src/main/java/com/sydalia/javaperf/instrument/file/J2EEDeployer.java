package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

/**
 * Deploys a J2EE application or module for instrumentation. The modules of an application archive
 * are copied out to the temp directory and registered with the J2EEUndeployer, which writes the
 * instrumented copies back; a lone module, or the modules of an application directory, are
 * instrumented where they are.
 */
public class J2EEDeployer {

    public J2EEDeployment deploy(URL applicationURL) throws IOException {
        String fileName = applicationURL.getFile();
        int type = J2EEParser.getModuleType(fileName);
        J2EEDeployment deployment = new J2EEDeployment();
        // Type 2 is handled as a whole application whose modules are parsed out; any other
        // non-negative type is one module, and a negative type is rejected.
        if (type == 2) {
            // Anything that is not a directory, including a missing path, is treated as an
            // archive.
            boolean archive = !new File(fileName).isDirectory();
            File tempDir = new File(ConfigManager.getConfigTempDirectoryName());
            tempDir.mkdirs();
            URL temp = tempDir.toURL();
            for (Iterator i = new J2EEParser().parseApplication(fileName).iterator(); i.hasNext(); ) {
                J2EEModule module = (J2EEModule) i.next();
                if (archive) {
                    String name = module.getName();
                    // For example, module "web.war" gives "jar:file:/apps/shop.ear!/web.war".
                    module.setSourceURL(new URL("jar:" + applicationURL + "!/" + name));
                    // Keeps the module's extension, such as ".war"; a name with no dot gets
                    // ".jar".
                    String suffix = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : ".jar";
                    module.setDeploymentFileName(JarUtil.copyTemp(module.getSourceURL(), temp, "module", suffix).getFile());
                } else {
                    File moduleFile = new File(fileName, module.getName());
                    module.setSourceURL(moduleFile.toURL());
                    module.setDeploymentFileName(moduleFile.getPath());
                }
                deployment.addModule(module);
            }
            // Only the copies need writing back; directory modules were instrumented in place.
            if (archive) {
                J2EEUndeployer.getUndeployer().addDeployment(deployment);
            }
        } else if (type >= 0) {
            J2EEModule module = new J2EEModule(J2EEParser.parseModuleName(applicationURL.toString()));
            module.setType(type);
            if (type == 1) {
                module.setWebContext(J2EEParser.parseWebContext(applicationURL.toString()));
            }
            module.setSourceURL(applicationURL);
            module.setDeploymentFileName(fileName);
            deployment.addModule(module);
        } else {
            throw new IOException("Invalid J2EE module: " + fileName);
        }
        return deployment;
    }
}
