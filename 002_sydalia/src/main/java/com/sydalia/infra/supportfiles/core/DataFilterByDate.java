package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * This class represents a filters based on dates of files:
 * It first check if the file is in the given set of the filesets.
 * Then if filtering is valid, by filtered by time.
 */
public class DataFilterByDate extends DataFilter
{
   //
   // Members.
   //

   /**
    * The filesets to use as filters.
    */
   private List<DataFile> m_filesets;

   /**
    * The excluded filesets to use as filters.
    */
   private List<DataFile> m_excludedFilesets;

   /**
    * The maxmimum time for the last modifid file.
    */
   private long m_max_time = -1;

   /**
    * The file we use to test the filesets.
    */
   private HashSet<String> m_file = new HashSet<String>();

   /**
    * The time this filter was created.
    */
   private long m_currentDate = System.currentTimeMillis();

   //
   // Methods.
   //

   /**
    * Set the parameters of this filter based on the given settings file.
    * @param paramsElement the element describing all parameters.
    * @throws PssInternalException if there was a problem parsing the xml file.
    */
   public void setParameters(Element paramsElement) throws PssInternalException
   {
      // Every "param" child must be one of max_hours, filesets or excluded_filesets; any other
      // name fails the whole filter.
      List<?> params = paramsElement.getChildren("param");
      if (params == null || params.isEmpty())
      {
         return;
      }

      Iterator<?> it = params.iterator();
      while (it.hasNext())
      {
         Element param = (Element)it.next();
         String name = param.getChildText("name");
         if ("max_hours".equals(name))
         {
            setHours(param);
         }
         else if ("filesets".equals(name))
         {
            setFilesets(param);
         }
         else if ("excluded_filesets".equals(name))
         {
            setExcludedFilesets(param);
         }
         else
         {
            throw new InfraException(null, "Invalid parameter for a filter: " + name);
         }
      }
   }

   /**
    * Set the filesets from the parameter element given in the settings.
    * @param param the parameter to parse filesets from.
    * @throws PssInternalException if there was a problem parsing the xml file.
    */
   private void setFilesets(Element param) throws PssInternalException
   {
      Element value = param.getChild("value");
      if (value == null)
      {
         return;
      }
      List<?> filesets = value.getChildren("fileset");
      if (filesets == null || filesets.isEmpty())
      {
         return;
      }

      // A new list replaces any earlier one, so if "filesets" appears twice only the last
      // occurrence is kept.
      m_filesets = new LinkedList<DataFile>();
      Iterator<?> it = filesets.iterator();
      while (it.hasNext())
      {
         Element fileset = (Element)it.next();
         // Filesets in a filter are built without an instance name, so m_server must already be
         // set before setParameters runs.
         DataFile file = new DataFile(fileset, m_server, /*instanceName*/null);
         m_filesets.add(file);
      }
   }

   /**
    * Set the excluded filesets from the parameter element given in the settings.
    * @param param the parameter to parse excluded filesets from.
    * @throws PssInternalException if there was a problem parsing the xml file.
    */
   private void setExcludedFilesets(Element param) throws PssInternalException
   {
      Element value = param.getChild("value");
      if (value == null)
      {
         return;
      }
      List<?> filesets = value.getChildren("fileset");
      if (filesets == null || filesets.isEmpty())
      {
         return;
      }

      m_excludedFilesets = new LinkedList<DataFile>();
      Iterator<?> it = filesets.iterator();
      while (it.hasNext())
      {
         Element fileset = (Element)it.next();
         DataFile file = new DataFile(fileset, m_server, /*instanceName*/null);
         m_excludedFilesets.add(file);
      }
   }

   /**
    * Set the max hours from the parameter element given in the settings.
    * @param param the parameter to parse max hours from.
    * @throws PssInternalException if there was a problem parsing the number.
    */
   private void setHours(Element param) throws PssInternalException
   {
      String value = param.getChildTextTrim("value");
      if (value == null)
      {
         return;
      }

      try
      {
         int hours = Integer.parseInt(value);
         // The multiplier is a long literal, so hours are widened before multiplying; for example,
         // 48 hours becomes 172800000 ms without int overflow.
         m_max_time = hours * 3600000L;
      }
      catch (NumberFormatException e)
      {
         // A non-numeric value is treated as a configuration error rather than being ignored.
         throw new InfraException(null, "Invalid number of hours: " + value);
      }
   }

   /**
    * Check if the given file is valid for this filter.
    * @param fileName the name of the file (full path).
    * @param file if not null, the information about the file.
    * @return true if the file is valid, false otherwise.
    * @throws PssInternalException if there was a problem getting data from the server.
    */
   public boolean isValidFile(String fileName, FileInfo file) throws PssInternalException
   {
      // The filter needs both filesets and max_hours; if either is missing, every file passes.
      if (m_filesets == null || m_max_time < 0)
      {
         return true;
      }

      // m_file is a reused one-element set, which makes this method non-reentrant and not
      // thread-safe.
      m_file.clear();
      m_file.add(fileName);
      for (DataFile fileset : m_filesets)
      {
         HashSet<String> result = fileset.collect(m_file);
         // isExcluded clears and refills m_file with the same single name, so the loop can still
         // rely on it.
         if (result.isEmpty() || isExcluded(fileName))
         {
            continue;
         }

         try
         {
            if (file == null)
            {
               FilesHandler filesHandler = new FilesHandler(m_server.getDbServer());
               // File info is fetched from the server only when the caller did not supply it, and
               // then only for the first matching fileset.
               file = filesHandler.getFileInfo(fileName);
            }
            // The first matching fileset decides the result; any later filesets are not checked.
            return applyFilterByDate(file);
         }
         catch (PssInternalException e)
         {
            SupportLogger.fine(e, "error getting file info for file (" + fileName + ") from server (" + m_server.getDbServer().getName() + ")");
            // The error is logged here and then rethrown, so the caller still sees the failure.
            throw e;
         }
      }
      // A file that matches no fileset, or only excluded ones, is not subject to the age limit.
      return true;
   }

   /**
    * Check if the file is in one of the excluded filesets.
    * @param fileName the name of the file.
    * @return true if the file is in one of the excluded filesets.
    */
   private boolean isExcluded(String fileName)
   {
      if (m_excludedFilesets == null)
      {
         return false;
      }

      m_file.clear();
      m_file.add(fileName);
      for (DataFile fileset : m_excludedFilesets)
      {
         HashSet<String> result = fileset.collect(m_file);
         if (!result.isEmpty())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Apply the filter by date on the given file. It assume the given filename is in the list of the filesets.
    * @param file the information about the file.
    * @return true if the file is valid.
    */
   private boolean applyFilterByDate(FileInfo file)
   {
      // A file passes if it changed within max_hours before this filter was created; for example,
      // with 24h, a file modified 25h earlier is rejected.
      if (file.getModifiedTime() + m_max_time < m_currentDate)
      {
         return false;
      }
      return true;
   }
}
