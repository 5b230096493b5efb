/*
 * Builds an update installer from a manifest. The update-class child gives a type and a name. The
 * type picks a class from a table that maps attached and predefined to the two installer classes.
 * The new installer is then initialized with the name, the optional parameters element and the
 * update id. produce must call init first, because the table is filled only on the first call.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * UpdateInstaller factory
 * 
 * 
 */
public class FactoryUpdateInstaller
{

   /**
    * element update-class.
    */
   public static final String ELEMENT_CLASS = "update-class";

   /**
    * element update-class, attribute type.
    */
   public static final String ELEMENT_CLASS_TYPE = "type";

   /**
    * element update-class, attribute name.
    */
   public static final String ELEMENT_CLASS_NAME = "name";

   /**
    * class type attached.
    */
   public static final String TYPE_ATTACHED = "attached";

   /**
    * class type predefined.
    */
   public static final String TYPE_PREDEFINED = "predefined";

   /**
    * classes table
    */
   private static ClassesTable<UpdateInstaller> m_table = null;

   /**
    * installer class attached
    */
   private static Class attachedClass = null;

   /**
    * installer class predefined
    */
   private static Class predefinedClass = null;

   /**
    * Produces the installer.
    * 
    * @param manifest
    *           the update manifest.
    * @param updateId
    *           the update id
    * @return
    * @throws PssInternalException
    */
   public static UpdateInstaller produce(Element manifest, UpdateId updateId) throws PssInternalException
   {
      init();
      Element updateClass = XmlUtility.getChildMandatory(manifest, ELEMENT_CLASS);
      String type = XmlUtility.getAttributeMandatory(updateClass, ELEMENT_CLASS_TYPE);
      String name = XmlUtility.getAttributeMandatory(updateClass, ELEMENT_CLASS_NAME);
      // The parameters child is optional, so a manifest without it yields null here, and that null
      // is passed on to initalize.
      Element parameters = updateClass.getChild("parameters");
      UpdateInstaller installer = m_table.getClassInstance(type, true, false);
      installer.initalize(name, parameters, updateId);
      return installer;
   }

   /**
    * Initializes the factory.
    * 
    * @throws PssInternalException
    */
   private static void init() throws PssInternalException
   {
      if (m_table != null)
      {
         return;
      }
      // The table is built in a local variable and stored in m_table only at the end, so m_table
      // never points at a half-filled table.
      ClassesTable<UpdateInstaller> table = new ClassesTable<UpdateInstaller>();
      Class classAttached = attachedClass;
      if (classAttached == null)
      {
         // The component type of an empty array is the same Class object as
         // UpdateInstallerAttached.class; it is cached in attachedClass so later builds skip this
         // step.
         classAttached = (new UpdateInstallerAttached[0]).getClass().getComponentType();
         attachedClass = classAttached;
      }
      table.addClassHandler(TYPE_ATTACHED, classAttached);
      Class classPredefined = predefinedClass;
      if (classPredefined == null)
      {
         classPredefined = (new UpdateInstallerPredefined[0]).getClass().getComponentType();
         predefinedClass = classPredefined;
      }
      table.addClassHandler(TYPE_PREDEFINED, classPredefined);
      m_table = table;
   }

}
