/*
 * Describes one product instance, found either by name for the DotNet case or by its install
 * folder, and can uninstall it. For a folder, the constructor takes the instance name from the
 * folder, the technology from the parent folder name, and optional parameters from parameters.xml.
 * An uninstalled.ind marker in the folder makes the instance report not installed. uninstallInI3fp
 * sends an uninstall request through a producer and then writes that marker, so instances built
 * later for the same folder report not installed.
 */
package com.sydalia.infra.thin.core.client.script;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.thin.core.client.ThinProducer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;

import java.io.File;

public class InstalledInstance
 {
   private boolean m_specialDotNet;
   private boolean m_installed;
   private String m_folder;
   private String m_name;
   private TechnologyCode m_technology;
   private Parameters m_parameters;
   
   public InstalledInstance(String nameOrFolder,boolean isSpecialDotNet) throws NumberFormatException, PssInternalException
    {
      m_parameters = new Parameters();
      m_specialDotNet=isSpecialDotNet;
      if (isSpecialDotNet)
       {
        m_technology = RegisteredProductDotNet.TECHNOLOGY_DOTNET;
        m_installed = true; // as we do not uninstall DotNet  
        m_name = nameOrFolder;
       }
      else
       {
        m_installed = false;
        m_folder = nameOrFolder;
        String indication = getIndicationFile();
        if (new File(indication).exists())
         {
          // This return leaves name and technology unset and m_installed false, while
          // getDescription needs both of them.
          return;
         }
        // Example: folder /opt/x/abc/db1 gives the name db1, and the technology is looked up from
        // the parent name abc after EnhancedString.upper.
        m_name = new File(m_folder).getName();
        String parentFolder = new File(m_folder).getParentFile().getName();
        parentFolder = EnhancedString.upper(parentFolder);
        m_technology=RegisteredProducts.getInstance().produceTechnology(parentFolder);        
        String parametersFile = m_folder + "/" + "parameters.xml";
        if (new File(parametersFile).exists())
         {
           m_parameters = ParametersXml.produce(parametersFile);
         }
       }
      m_installed = true;
    }

   public boolean isInstalled()
    {
      return m_installed;
    }
   
   public Parameters getParameters()
    {
     return m_parameters;
    }
   
   public String getDescription() throws PssInternalException
    {
      return m_technology.getResourceText() + " " + m_name;
    }
 
   public boolean uninstallInI3fp() throws PssInternalException
    {
     if (m_specialDotNet)
      {
       return false;  
      }
     
     String currentFolder = EnhancedFile.getCurrentFolder();
     // The producer is built for the current working folder rather than the instance folder, using
     // the instance name and the technology code.
     ThinProducer producer = (ThinProducer)FactoryThin.getProducer(m_technology.getCode(),currentFolder,m_name);  
     InterfaceThinDataElement data = producer.createDataElement();
     producer.sendData("uninstall", "9.6.3.000", data);
     String indication = getIndicationFile();
     (new EnhancedFile(indication)).createWithTimestampData();
     return true;
    }
   
   private String getIndicationFile()
    {
      return m_folder + "/" + "uninstalled.ind";
    }
   
   public TechnologyCode getTechnology()
    {
      return m_technology;
    }
   
   public String getName()
    {
      return m_name;
    }
   
 }
