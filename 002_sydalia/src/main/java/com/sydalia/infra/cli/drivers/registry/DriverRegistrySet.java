/*
 * Command-line driver that replaces a registry subtree with the contents of an XML file and then
 * syncs the registry. On the main JVM path it gets the proxy, the registry-path key and the input
 * file. It parses the file, stores the root element under the key through the proxy, and finally
 * runs a registry sync for that proxy's id.
 */
package com.sydalia.infra.cli.drivers.registry;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

/**
 * set a registry tree from XML
 * .\bin\psin_infra -source -registry-set -registry-path path_of_key_destination -input-file input_xml_path [-authentication-user auth_user]
 */
public class DriverRegistrySet extends DriverRunThroughMainLocally {

  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("proxy-alias");
    getArguments().addValidArgument("registry-path");
    getArguments().addValidArgument("input-file");
  }
  
  @Override
  protected void doWorkOnMainJvm() throws PssInternalException {
    DbProxy proxy = getArguments().getProxy();
    String key = getArguments().getArgument("registry-path", true);
    String inputFile = getArguments().getArgument("input-file", true);

    XmlBuilder builder = new XmlBuilder(inputFile);
    Element registry = builder.getRoot();
    QuickRegistry.setTree(key, registry, proxy);
    
    // The sync runs only after setTree returns, so a parse or write failure throws before anything
    // is synced.
    new RegistrySync(proxy.getId()).sync();
  }
}
