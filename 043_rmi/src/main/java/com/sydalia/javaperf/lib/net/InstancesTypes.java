package com.sydalia.javaperf.lib.net;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The type ("web", "general", ...) of each .NET instance, read from the "type" attribute of the
 * instance elements in the .NET product's config/instances.xml (the "dotnet" folder next to the
 * j2ee home). An instance without a type, or a missing file, gives null.
 */
public class InstancesTypes
{
  // instance name (the JVM id in .NET mode) -> type
  private final Map types = new HashMap();

  public InstancesTypes()
  {
    // When the property is unset, no file is looked for and every type is null.
    String j2eeHome = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
    if (j2eeHome == null) {
      return;
    }
    // For example, an indepth.j2ee.home of /opt/x/j2ee gives /opt/x/dotnet/config/instances.xml.
    File file = new File(new File(new File(new File(j2eeHome).getParentFile(), "dotnet"), "config"), "instances.xml");
    try {
      NodeList instances = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
          .getElementsByTagName("instance");
      for (int i = 0; i < instances.getLength(); i++) {
        Element instance = (Element) instances.item(i);
        // Instances without a type are left out, so getType gives null for them, as it does for
        // unknown ids.
        if (instance.hasAttribute("type")) {
          types.put(instance.getAttribute("name"), instance.getAttribute("type"));
        }
      }
    }
    catch (Exception e) {
      // no file or no readable file: no instance has a type
    }
  }

  public String getType(String id)
  {
    return (String) types.get(id);
  }
}
