/*
 * Command-line driver that reads a registry subtree and writes it to an XML file. On the main JVM
 * path it gets the proxy from the arguments and reads the registry-path key. It loads the tree
 * under that key through the proxy, then prints the tree to the output file that getOutputFile
 * resolves.
 */
package com.sydalia.infra.cli.drivers.registry;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * retrieve a registry tree as XML
 * .\bin\psin_infra -source -registry-get -registry-path path_of_requested_key [-authentication-user auth_user] -output-file output_xml_path 
 */
public class DriverRegistryGet extends DriverRunThroughMainLocally {

  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("proxy-alias");
    getArguments().addValidArgument("output-file");
    getArguments().addValidArgument("registry-path");
  }
  
  @Override
  protected void doWorkOnMainJvm() throws PssInternalException {
    DbProxy proxy = getArguments().getProxy();
    String key = getArguments().getArgument("registry-path", true);
    String outputFile = getOutputFile("registry");
    
    // The tree is read through the proxy taken from the arguments, so the key is looked up in that
    // proxy's registry.
    Element registry = QuickRegistry.getTree(key, proxy);
    
    XmlPrinter printer = new XmlPrinter(registry);
    printer.print(outputFile);
  }
}
