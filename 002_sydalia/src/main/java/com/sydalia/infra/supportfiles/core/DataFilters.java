package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * The filters of a support collection. Each "filter" element under the element of the mode names
 * its class (a class of this package, or a full class name) in a "class" child, says in a
 * "folder" child whether it applies to files found in folders (true) or to listed files, and
 * holds its parameters in a "params" child.
 */
public class DataFilters
{
   private LinkedList<DataFilter> m_filters = new LinkedList<DataFilter>();

   public void append(Element settings, Mode mode, Server server) throws PssInternalException
   {
      if (settings == null)
      {
         return;
      }
      // The list is the child named by the mode's toString; no settings or no such child adds
      // nothing.
      Element list = settings.getChild(mode.toString());
      if (list == null)
      {
         return;
      }
      Iterator<?> iter = list.getChildren("filter").iterator();
      while (iter.hasNext())
      {
         Element settingsFilter = (Element)iter.next();
         DataFilter filter = createFilter(settingsFilter.getChildTextTrim("class"));
         filter.setServer(server);
         // Any text but "true" (case ignored), or no folder child, makes a filter of listed files.
         filter.setFolder(Boolean.valueOf(settingsFilter.getChildTextTrim("folder")).booleanValue());
         Element params = settingsFilter.getChild("params");
         if (params != null)
         {
            filter.setParameters(params);
         }
         m_filters.add(filter);
      }
   }

   private DataFilter createFilter(String className) throws PssInternalException
   {
      if (className == null)
      {
         throw new InfraException(null, "support filter without a class");
      }
      // A name without a dot is taken as a class of this package, so X becomes
      // com.sydalia.infra.supportfiles.core.X.
      if (className.indexOf('.') == -1)
      {
         className = DataFilters.class.getPackage().getName() + "." + className;
      }
      try
      {
         // Needs a public no-argument constructor; any failure, including a class that is no
         // DataFilter, throws InfraException.
         return (DataFilter)Class.forName(className).newInstance();
      }
      catch (Exception e)
      {
         throw new InfraException(e, "invalid support filter (" + className + ")");
      }
   }

   public void append(DataFilters filters)
   {
      m_filters.addAll(filters.m_filters);
   }

   /**
    * @return the number of filters that apply to folders (true) or to listed files (false)
    */
   public int getFilterSize(boolean folder)
   {
      int size = 0;
      for (DataFilter filter : m_filters)
      {
         if (filter.isFolder() == folder)
         {
            size++;
         }
      }
      return size;
   }

   /**
    * @return true when every filter of the kind keeps the file
    */
   public boolean isValidFile(String fileName, FileInfo file, boolean folder) throws PssInternalException
   {
      // Filters of the other kind are skipped; with no filter of this kind every file is kept.
      for (DataFilter filter : m_filters)
      {
         if (filter.isFolder() == folder && !filter.isValidFile(fileName, file))
         {
            return false;
         }
      }
      return true;
   }
}
