/*
 * Builds a Verifier from a script node by reflection. The class named in @class is loaded and
 * instantiated, given its @id and @type, then configured with the node and the shared context.
 * Every lookup or instantiation failure is wrapped in a VerifierException.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.util.xml.xpath.XPathException;
import com.sydalia.javaperf.util.xml.xpath.XPathHelper;

import org.w3c.dom.Node;

public class VerifierFactory {

    private static XPathHelper      xpath = XPathHelper.getInstance();

   public static Verifier getVerifier(Node validatorNode, VerifierContext ctx)	throws VerifierException
   {
      Verifier	result = null;
      Class			clazz = null;
      Object		obj = null;
      String			className = null;

      try 
      {
         className = xpath.querySingle(validatorNode, "@class").getNodeValue();
         clazz = Class.forName(className);
         // newInstance needs an accessible no-argument constructor; otherwise
         // InstantiationException or IllegalAccessException is raised and wrapped below.
         obj = clazz.newInstance();
      }
      catch (ClassNotFoundException cnfe)
      {
         throw new VerifierException("Can't find class '" + className + "'", cnfe);
      }
      catch (InstantiationException ie)
      {
         throw new VerifierException("Unable to instantiate class '" + className + "'", ie);
      }
      catch (IllegalAccessException iae)
      {
         throw new VerifierException("Unable to instantiate class '" + className + "'", iae);
      }
      catch (XPathException xpe)
      {
         throw new VerifierException("Error parsing verifier script", xpe);
      }

      if (obj instanceof Verifier)
      {
         result = (Verifier)obj;

          // The id and type are set before configure is called. A class that is not a Verifier is
          // rejected without being configured.
          try {
              result.setID(xpath.querySingle(validatorNode, "@id").getNodeValue());
              result.setType(xpath.querySingle(validatorNode, "@type").getNodeValue());
          } catch (XPathException cause) {
              throw new VerifierException("Error parsing verifier script", cause);
          }
          result.configure(validatorNode, ctx);
      }
      else
      {
         throw new VerifierException(className + " is not a Validator");
      }

      return result;
   }
}
