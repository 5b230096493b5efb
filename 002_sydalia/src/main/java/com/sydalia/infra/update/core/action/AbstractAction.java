package com.sydalia.infra.update.core.action;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * A step of an update class, read from its element of the update's parameters: the element's
 * name picks the step, its children (product-code, installation-code and the step's own) set it.
 */
public abstract class AbstractAction
{
   private Element m_parameters;
   private InterfaceUpdateClassUtilities m_utilities;

   public abstract void doWork() throws PssInternalException;

   /**
    * Reads the step's own parameters.
    */
   protected abstract void actionInitialize() throws PssInternalException;

   /**
    * The fields are set before actionInitialize, so subclasses can already read their parameters
    * and utilities there.
    */
   public void initialize(Element parameters, InterfaceUpdateClassUtilities utilities) throws PssInternalException
   {
      m_parameters = parameters;
      m_utilities = utilities;
      actionInitialize();
   }

   protected Element getParameters()
   {
      return m_parameters;
   }

   protected InterfaceUpdateClassUtilities getUtilities()
   {
      return m_utilities;
   }

   protected String getProductCode()
   {
      // Null when the element has no product-code child, and the same for installation-code.
      return m_parameters.getChildText("product-code");
   }

   protected String getInstallationCode()
   {
      return m_parameters.getChildText("installation-code");
   }
}
