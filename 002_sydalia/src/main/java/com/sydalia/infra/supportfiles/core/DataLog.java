package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * Encapsulates a log file to collect.
 */
public class DataLog
{
   //
   // Members.
   //

   /**
    * The name of this log.
    */
   private String m_name;

   /**
    * The size of this log.
    */
   private long m_size;

   //
   // Methods.
   //

   /**
    * Create a DataLog from the given element.
    * @param settings the element to create this DataLog from.
    * @throws PssInternalException if there was a problem parsing the xml file.
    */
   public DataLog(Element settings) throws PssInternalException
   {
      // The element's tag name is the log id, so each log is keyed by the file name it matches, or
      // by "default".
      m_name = settings.getName();

      // "tail-length" is the number of bytes kept from the end of the log.
      String size = settings.getChildText("tail-length");
      if (size == null)
      {
         throw new InfraException(null, "missing size for log (" + m_name + ")");
      }
      // A non-numeric tail-length throws NumberFormatException, which is not wrapped in
      // InfraException.
      m_size = new Long(size);
   }

   /**
    * Get the id of this element.
    * @return the id.
    */
   public String getId()
   {
      return m_name;
   }

   /**
    * Get the size of this log file.
    * @return the size of this log file.
    */
   public long getSize()
   {
      return m_size;
   }
}
