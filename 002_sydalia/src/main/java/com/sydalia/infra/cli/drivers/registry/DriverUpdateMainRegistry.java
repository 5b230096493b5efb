/*
 * Script driver that loads a quick-registry XML file and writes its tree again through the
 * QuickRegistry calls that take no proxy. It marks the thread as not the main thread, accepts only
 * registry-path, and may run against a previous version.
 */
package com.sydalia.infra.cli.drivers.registry;

import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;

import org.jdom.Element;

/**
 * update quick-registry.xml to main
 * .\bin\psin_infra -script -update-main-registry -registry-path path_of_quick_registry_xml [-authentication-user auth_user]
 */
public class DriverUpdateMainRegistry extends ScriptDriver {

  @Override
  public void doWork() throws PssInternalException {
    MainThread.setMainThread(false);
    String xmlPath = getArguments().getArgument("registry-path", true);
    Element registry = QuickRegistry.getTree(xmlPath);
    
    // xmlPath is reused: after the tree is read from the file, it is replaced by the file's
    // directory, which becomes the target passed to setTree.
    xmlPath = new EnhancedFile(xmlPath).getDirectory();
    QuickRegistry.setTree(xmlPath, registry);
  }
  
  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("registry-path");
  }
  
  @Override
  protected boolean isPreviousVersionAllowed() throws PssInternalException {
    return true;
  }
}
