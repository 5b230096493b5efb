/*
 * Reads the informer registration from the registry into a list of setting tables, one per entry,
 * and shares it through a lazily made instance. reloadInstance replaces that instance with one
 * built from a fresh read.
 */
package com.sydalia.infra.informer.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Which agents the informer tells of which source's events, as the registry lists them under
 * /registry/products/infrastructure/informer/registration: an entry each, its settings as
 * children. The source criteria of an entry default to "" (any).
 */
public class InformerRegistration
{
 public static final String REGISTRY_PATH = "/registry/products/infrastructure/informer/registration";
 private static final String[] SOURCE_CRITERIA = { "source-product-code", "source-installation-code", "source-technology-code" };

 private static InformerRegistration m_instance = null;

 private List<Hashtable<String, String>> m_registrationList = new LinkedList<Hashtable<String, String>>();

 public static synchronized InformerRegistration getInstance() throws PssInternalException
 {
  if (m_instance == null)
   m_instance = new InformerRegistration();
  return m_instance;
 }

 /**
  * Reads the registration again.
  */
 public static synchronized void reloadInstance() throws PssInternalException
 {
  // Callers that still hold the old instance keep its list; only later getInstance calls see the
  // new one.
  m_instance = new InformerRegistration();
 }

 private InformerRegistration() throws PssInternalException
 {
  Element registration = QuickRegistry.getTree(REGISTRY_PATH, false);
  // With no registration tree, the list stays empty instead of failing.
  if (registration == null)
   return;
  for (Element entry : XmlUtility.getChildren(registration))
  {
   Hashtable<String, String> row = new Hashtable<String, String>();
   // The defaults go in first so that a setting of the same name in the entry overrides them. For
   // example, an entry with only source-product-code keeps the other two criteria as "".
   for (String criterion : SOURCE_CRITERIA)
    row.put(criterion, "");
   for (Element setting : XmlUtility.getChildren(entry))
    row.put(setting.getName(), setting.getTextTrim());
   m_registrationList.add(row);
  }
 }

 public List<Hashtable<String, String>> getInformerRegistrationList()
 {
  // Returns the list itself, not a copy, so a caller's changes show in the shared instance.
  return m_registrationList;
 }
}
