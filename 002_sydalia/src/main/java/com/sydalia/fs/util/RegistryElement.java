package com.sydalia.fs.util;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;

import org.jdom.Element;

/**
 * This class abstracts a registry element
 * access for use by all products 
 */
public class RegistryElement
{
   // Representing the whole item's path
   private String m_path = null;
   
   // Representing the backup URL
   private String m_backupURL = null;
   
   // The get id
   private int getId = 901;
   
   // The set id
   private int setId = 902;
   
   /**
    * Constructor
    * 
    * @param path      - registry path
    */
   public RegistryElement(String path)
   {
      m_path = path;
   }

   /**
    * Constructor
    * 
    * @param path      - registry path
    * @param backupURL - the path to the backup PWP
    */
   public RegistryElement(String path, String backupURL)
   {
      m_path = path;
      m_backupURL = backupURL;
   }
   
   /**
    * Retrieving the value of the element as a boolean (blocking mode).
    * 
    * @return the boolean value (false if not exists)
    */
   public boolean getBoolean()
   {
        // Boolean.valueOf of a null or non-"true" string gives false, so a missing entry reads as
        // false.
        String strRes = getString();
        return Boolean.valueOf(strRes);
   }
   
   
   /**
    * Retrieving the value of the element as a number (blocking mode).
    * 
    * @return the long value
    */
   public long getLong()
   {
        // A missing entry passes null to parseLong, which throws NumberFormatException; use
        // getLong(long) when the entry may be absent.
        String strRes = getString();
        return Long.parseLong(strRes);
   }


   /**
    * Retrieving the value of the element (blocking mode).
    * 
    * @return the string value (or null) if not exists
    */
   public String getString()
   {
      try
      {
         RegistryRequestBuilder getRequestBuilder = null;
         if( m_backupURL != null )
         {
            // A backup URL, when set, is passed to the builder for reads only; setString always
            // uses the default builder.
            getRequestBuilder = new RegistryRequestBuilder(m_backupURL);
         }
         else
         {
            getRequestBuilder = new RegistryRequestBuilder();
         }
         
         //add the operation to the Registry request
         getRequestBuilder.addGet(getId, m_path);
         
         //send the request to focal point. An exception will be thrown if any failure occurs
         RegistryResponseHandler rh = getRequestBuilder.sendRequestToFocal();
         
         //we know that we have only one response.
         Element result = rh.getResponse(getId);
          
         //the result is the element returned inside the response tahg
         if (result.getChildren().get(0) == null)
         {
            // The value is taken from the first child of the response element.
            return null;
         }
         else
         {
            return ((Element)result.getChildren().get(0)).getText();
         }
      }
      catch( PssInternalException e )
      {
          // Registry error codes 11183 and 11182 are expected and not logged
          if (!(e.getMessage().endsWith(String.valueOf(11183))) 
             && !(e.getMessage().endsWith(String.valueOf(11182)) ) )
          {
            // Failures whose message ends with 11183 or 11182 are not logged; every failure,
            // logged or not, makes the method return null.
            ForesightLogger.log(e, ForesightLogger.WARN, "2520101",
                "Failed to retrieve the following registry entry: " + m_path,
                new Object[] { m_path });
         }
      }
       return null;
   }


   /**
    * Retrieving the value of the element
    * - with default value
    * 
    * @param defaultVal Default value
    * @return the boolean value (or the default value) if not exists
    */
   public boolean getBoolean(boolean defaultVal)
   {
       String strRes = getString();
       if(strRes == null)
       {
           // Only a missing value falls back to the default; a value that is present but not
           // "true" gives false.
           return defaultVal; 
       }
       return Boolean.valueOf(strRes);
   }

   /**
    * Retrieving the value of the element
    * - with default value
    * 
    * @param defaultVal Default value
    * @return the long value (or the default value) if not exists or not a number
    */
   public long getLong(long defaultVal)
   {
       String strRes = getString();
       if(strRes == null)
       {
           return defaultVal; 
       }
       try
       {
           return Long.parseLong(strRes);
       }
       catch (NumberFormatException e)
       {
           // A value that is present but not a number is logged and replaced by the default
           // instead of throwing.
           ForesightLogger.log(e, ForesightLogger.WARN, "2520102",
                   "Failed converting registry value to number: " + strRes, 
                   new Object[] { strRes });        
           return defaultVal; 
       }
   }
   
   
   /**
    * Retrieving the value of the element
    * - with default value
    * 
    * @param defaultVal Default value
    * @return the string value (or the default value) if not exists
    */
   public String getString(String defaultVal)
   {
       
       String res =  getString();
       if(res == null)
       {
           return defaultVal; 
       }
       return res;
   }

   /**
    * Setting the item
    * 
    * @param value the set value
    * @throws PssInternalException on failure
    */
   public void setString(String value) throws PssInternalException
   {
      try 
      {
         RegistryRequestBuilder setRequestBuiler = new RegistryRequestBuilder();
         
         //add the operation to the Registry request
         setRequestBuiler.addSet(setId, m_path, value);
         
         //send the request to focal point. An exception will be thrown if any failure occurs
         setRequestBuiler.sendRequestToFocal();
      }
      catch( PssInternalException e )
      {
         ForesightLogger.log(e, ForesightLogger.WARN, "2520103",
            "Failed to set registry, path:" + m_path + " to value:" + value, 
             new Object[] {m_path, value});
         // The exception is logged and then rethrown, so callers must still handle the failure.
         throw e;
      }
   }

   /**
    * Setting the item
    * 
    * @param value the set value
    * @throws PssInternalException
    */
   public void setLong(long value) throws PssInternalException
   {
       setString(Long.toString(value));
   }
   
   /**
    * Setting the item
    * 
    * @param value the set value
    * @throws PssInternalException
    */
   public void setBoolean(boolean value) throws PssInternalException
   {
       // Writes "true" or "false", which getBoolean reads back through Boolean.valueOf.
       setString(new Boolean(value).toString());
   }
}
