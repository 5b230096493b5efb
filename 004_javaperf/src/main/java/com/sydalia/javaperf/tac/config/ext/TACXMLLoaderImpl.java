/*
 * Reads the tac.xml file in a configuration directory and fills a TACDomainMember from it. load0
 * checks the directory and file, then parseTacXml builds a DOM tree with the Xerces parser and
 * runs the parse steps in a fixed order: identifier types, JDBC identifier types (WW1 only),
 * identifier values from hash_types, the JE data folder, and the file limit. The value step runs
 * after the type steps so that its lookups by element name can find the definitions they stored.
 * Each step logs and rethrows its own errors, and parseTacXml wraps any of them in a TACException.
 */
package com.sydalia.javaperf.tac.config.ext;

import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.tac.config.IdentifierDefinition;
import com.sydalia.javaperf.tac.config.TACDomainMember;
import com.sydalia.javaperf.tac.config.TACXMLLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances are created only through getInstance, and the loading entry point is the inherited
 * load0 override. All parsing helpers are static and keep no state between calls, so the member
 * passed in is the only thing written.
 */
public class TACXMLLoaderImpl extends TACXMLLoader {
   /**
    * One shared logger for the class; nearly every step logs at VERBOSE and each failure path logs
    * at ERROR before rethrowing.
    */
   private static Trace trace = Trace.getInstance(TACXMLLoaderImpl.class);
   private static final String TAC_XML_FILE = "tac.xml";

   protected TACXMLLoaderImpl() {
   }

   /**
    * Each call builds a new loader rather than reusing one.
    */
   public static TACXMLLoader getInstance() {
      return new TACXMLLoaderImpl();
   }

   /**
    * Requires both arguments and throws TACException if either is null. AUT members return at
    * once, untouched. For WW1 and PS1 it reads the matching JE element and stores activated,
    * activator and additional definitions on the member. Any other application finds no match and
    * returns without changes.
    */
   public static void parseIdentifierTypes(Document document, TACDomainMember member) throws Exception {
      if (document != null && member != null) {
         try {
            trace.log(TraceLevel.VERBOSE, "parseIdentifierTypes");
            if (member.getTacApplication().equals("AUT")) {
               return;
            }

            // getElementsByTagName searches the whole document in document order. So the first JE
            // element under the right parent is used, and later ones are ignored.
            NodeList jeNodes = document.getElementsByTagName("JE");
            int numNodes = jeNodes.getLength();
            Node jeNode = null;
            trace.log(TraceLevel.VERBOSE, "     Parsing " + numNodes + " JE nodes.");

            for(int n = 0; n < numNodes; ++n) {
               Node node = jeNodes.item(n);
               String parent = node.getParentNode().getNodeName();
               trace.log(TraceLevel.VERBOSE, "     Application node with parent " + parent);
               // && binds tighter than ||, so this is (WW1 and under tac_ww1) or (PS1 and under
               // tac_ps1). For example, a WW1 member skips a JE element inside tac_ps1.
               if (member.getTacApplication().equals("WW1") && parent.equals("tac_ww1") || member.getTacApplication().equals("PS1") && parent.equals("tac_ps1")) {
                  jeNode = node;
                  trace.log(TraceLevel.VERBOSE, "     Found our node");
                  break;
               }
            }

            // No JE element under the expected parent is not an error; the member is simply left
            // as it was.
            if (jeNode == null) {
               return;
            }

            if (member.getTacApplication().equals("WW1")) {
               // A missing jdbc attribute makes getNamedItem return null and the chained call
               // throws, which the catch below logs and rethrows. Boolean.valueOf yields true only
               // for "true" in any letter case, so " yes " becomes false after the trim.
               String value = jeNode.getAttributes().getNamedItem("jdbc").getNodeValue().trim();
               trace.log(TraceLevel.VERBOSE, "     Setting jdbcFlag to " + value);
               member.setJdbcFlag(Boolean.valueOf(value));
            }

            // The order attribute must be present; its value is not used.
            jeNode.getAttributes().getNamedItem("order").getNodeValue();
            // Child nodes include whitespace text nodes named "#text". These match none of the
            // branches below and are skipped.
            NodeList children = jeNode.getChildNodes();
            int numChildren = children.getLength();

            for(int l = 0; l < numChildren; ++l) {
               Node child = children.item(l);
               String name = child.getNodeName();
               String value;
               NodeList idNodes;
               Node idNode;
               if (name.equals("activated")) {
                  trace.log(TraceLevel.VERBOSE, "Parsing ACTIVATED definition.");
                  // The value is the text of the element's first child. An empty <activated/>
                  // element has no first child, so this throws.
                  value = child.getFirstChild().getNodeValue();
                  // The kind numbers follow a fixed scheme: 0 for activated, 1 for activator, 2
                  // for the additional container, and 3 for each nested id. The JDBC parser below
                  // uses the same numbers.
                  IdentifierDefinition definition = new IdentifierDefinition(0, value);
                  member.setActivatedDefinition(definition);
                  trace.log(TraceLevel.VERBOSE, "     Setting " + name + " = " + value);
               } else if (name.equals("activator")) {
                  trace.log(TraceLevel.VERBOSE, "Parsing ACTIVATOR definition.");
                  value = child.getFirstChild().getNodeValue();
                  IdentifierDefinition definition = new IdentifierDefinition(1, value);
                  member.setActivatorDefinition(definition);
                  trace.log(TraceLevel.VERBOSE, "     Setting " + name + " = " + value);
               } else if (name.equals("additional")) {
                  trace.log(TraceLevel.VERBOSE, "Parsing ADDITIONAL definition.");
                  // The container always gets the label "UNNAMED", and the ids found inside it are
                  // attached as nested definitions.
                  IdentifierDefinition definition = new IdentifierDefinition(2, "UNNAMED");
                  if (child.hasChildNodes()) {
                     trace.log(TraceLevel.VERBOSE, "     Parsing ID child nodes.");
                     idNodes = child.getChildNodes();
                     int numIdChildren = idNodes.getLength();
                     trace.log(TraceLevel.VERBOSE, "     Found " + numIdChildren + " child nodes.");

                     for(int m = 0; m < numIdChildren; ++m) {
                        idNode = idNodes.item(m);
                        // Only <id> children become nested definitions; text nodes and any other
                        // elements are passed over.
                        if (idNode.getNodeName().equals("id")) {
                           String id = idNode.getFirstChild().getNodeValue();
                           trace.log(TraceLevel.VERBOSE, "     Creating additional id " + id + ".");
                           IdentifierDefinition idDefinition = new IdentifierDefinition(3, id);
                           if (idNode.hasAttributes()) {
                              trace.log(TraceLevel.VERBOSE, "     " + id + " has attributes.");
                              NamedNodeMap attributes = idNode.getAttributes();
                              int numAttributes = attributes.getLength();

                              for(int attrNum = 0; attrNum < numAttributes; ++attrNum) {
                                 Node attributeNode = attributes.item(attrNum);
                                 // An attribute's value is read as the text of the Attr node's
                                 // first child. Every attribute on the id is copied under its own
                                 // name, with no filtering.
                                 trace.log(TraceLevel.VERBOSE, "     " + id + " setting attribute " + attributeNode.getNodeName() + " = " + attributeNode.getFirstChild().getNodeValue());
                                 idDefinition.setAttribute(attributeNode.getNodeName(), attributeNode.getFirstChild().getNodeValue());
                              }
                           }

                           trace.log(TraceLevel.VERBOSE, "     Finished setting attributes for " + id + ".");
                           trace.log(TraceLevel.VERBOSE, "     Adding " + id + " nested definition to " + definition.getLabel() + ".");
                           definition.addNestedDefinition(idDefinition);
                        }
                     }
                  }

                  trace.log(TraceLevel.VERBOSE, "     Finished parsing id child nodes.");
                  trace.log(TraceLevel.VERBOSE, "     Setting additional definition in member.");
                  // The additional definition is stored even when it has no nested ids, for
                  // example for an empty <additional/>.
                  member.setAdditionalDefinition(definition);
               }
            }

            trace.log(TraceLevel.VERBOSE, "Completed parsing identifier types!");
         } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Failed to parse identifier types.", e);
            // The exception is rethrown unchanged. parseTacXml turns it into a TACException.
            throw e;
         }
      } else {
         throw new TACException("Invalid parameter passed to parseIdentifierTypes.  Parameters cannot be null");
      }
   }

   /**
    * Same layout as parseIdentifierTypes, but it reads the first JE-JDBC element anywhere in the
    * document and stores the results through the Jdbc setters. It does nothing for applications
    * other than WW1, and returns at once for AUT.
    */
   public static void parseJdbcIdentifierTypes(Document document, TACDomainMember member) throws Exception {
      if (document != null && member != null) {
         try {
            trace.log(TraceLevel.VERBOSE, "---- parsing Jdbc Identifier Types");
            if (member.getTacApplication().equals("AUT")) {
               return;
            }

            if (member.getTacApplication().equals("WW1")) {
               // item(0) is null when the document has no JE-JDBC element, and the next line then
               // throws. So a WW1 tac.xml must contain this element.
               Node jeNode = document.getElementsByTagName("JE-JDBC").item(0);
               // The order attribute must be present; its value is not used.
               jeNode.getAttributes().getNamedItem("order").getNodeValue();
               NodeList children = jeNode.getChildNodes();
               int numChildren = children.getLength();

               for(int l = 0; l < numChildren; ++l) {
                  Node child = children.item(l);
                  String name = child.getNodeName();
                  String value;
                  NodeList idNodes;
                  Node idNode;
                  if (name.equals("activated")) {
                     trace.log(TraceLevel.VERBOSE, "Parsing JDBC ACTIVATED definition.");
                     value = child.getFirstChild().getNodeValue();
                     IdentifierDefinition definition = new IdentifierDefinition(0, value);
                     member.setActivatedDefinitionJdbc(definition);
                     trace.log(TraceLevel.VERBOSE, "     Setting " + name + " = " + value);
                  } else if (name.equals("activator")) {
                     trace.log(TraceLevel.VERBOSE, "Parsing JDBC ACTIVATOR definition.");
                     value = child.getFirstChild().getNodeValue();
                     IdentifierDefinition definition = new IdentifierDefinition(1, value);
                     member.setActivatorDefinitionJdbc(definition);
                     trace.log(TraceLevel.VERBOSE, "     Setting " + name + " = " + value);
                  } else if (name.equals("additional")) {
                     trace.log(TraceLevel.VERBOSE, "Parsing JDBC ADDITIONAL definition.");
                     // As in the non-JDBC parser, the container is labelled "UNNAMED" and collects
                     // one kind-3 definition per <id> child.
                     IdentifierDefinition definition = new IdentifierDefinition(2, "UNNAMED");
                     if (child.hasChildNodes()) {
                        trace.log(TraceLevel.VERBOSE, "     Parsing ID child nodes.");
                        idNodes = child.getChildNodes();
                        int numIdChildren = idNodes.getLength();
                        trace.log(TraceLevel.VERBOSE, "     Found " + numIdChildren + " child nodes.");

                        for(int m = 0; m < numIdChildren; ++m) {
                           idNode = idNodes.item(m);
                           if (idNode.getNodeName().equals("id")) {
                              String id = idNode.getFirstChild().getNodeValue();
                              trace.log(TraceLevel.VERBOSE, "     Creating additional id " + id + ".");
                              IdentifierDefinition idDefinition = new IdentifierDefinition(3, id);
                              if (idNode.hasAttributes()) {
                                 trace.log(TraceLevel.VERBOSE, "     " + id + " has attributes.");
                                 NamedNodeMap attributes = idNode.getAttributes();
                                 int numAttributes = attributes.getLength();

                                 for(int attrNum = 0; attrNum < numAttributes; ++attrNum) {
                                    Node attributeNode = attributes.item(attrNum);
                                    trace.log(TraceLevel.VERBOSE, "     " + id + " setting attribute " + attributeNode.getNodeName() + " = " + attributeNode.getFirstChild().getNodeValue());
                                    // Attribute values are taken from the Attr node's text child,
                                    // the same way as in parseIdentifierTypes.
                                    idDefinition.setAttribute(attributeNode.getNodeName(), attributeNode.getFirstChild().getNodeValue());
                                 }
                              }

                              trace.log(TraceLevel.VERBOSE, "     Finished setting attributes for " + id + ".");
                              trace.log(TraceLevel.VERBOSE, "     Adding " + id + " nested definition to " + definition.getLabel() + ".");
                              definition.addNestedDefinition(idDefinition);
                           }
                        }
                     }

                     trace.log(TraceLevel.VERBOSE, "     Finished parsing id child nodes.");
                     trace.log(TraceLevel.VERBOSE, "     Setting additional definition in member.");
                     // Stored even when no <id> children were found.
                     member.setAdditionalDefinitionJdbc(definition);
                  }
               }

               trace.log(TraceLevel.VERBOSE, "Completed parsing Jdbc Identifier Types!");
            }
         } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Failed to parse jdbc identifier types.", e);
            throw e;
         }
      } else {
         throw new TACException("Invalid parameter passed to parseJdbcIdentifierTypes.  Parameters cannot be null");
      }
   }

   /**
    * Parses the file into a DOM Document and returns it, logging whether the parser produced one.
    * Parse and I/O errors are logged and rethrown.
    */
   private static Document getDocument(File xmlFile) throws Exception {
      Document doc = null;
      InputStream is = null;

      try {
         trace.log(TraceLevel.VERBOSE, "Getting document...");
         DOMParser parser = new DOMParser();
         // Turning off both kinds of external entities means the parser does not pull in the
         // content of entities declared outside tac.xml.
         parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
         parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         is = new FileInputStream(xmlFile);
         InputSource inputSource = new InputSource(is);
         parser.parse(inputSource);
         doc = parser.getDocument();
         trace.log(TraceLevel.VERBOSE, "Finished getting document.");
         if (doc == null) {
            trace.log(TraceLevel.VERBOSE, "doc is null.");
         } else {
            trace.log(TraceLevel.VERBOSE, "doc is not null.");
         }
      } catch (Exception e) {
         trace.log(TraceLevel.ERROR, "Failed to obtain root node.", e);
         throw e;
      } finally {
         try {
            // Errors from closing the stream are swallowed, so they cannot hide the parse result
            // or the original exception.
            is.close();
         } catch (Exception e) {
         }

      }

      return doc;
   }

   /**
    * A null or empty configDir throws at once. Otherwise the directory and its tac.xml must both
    * pass isValid before parsing. The same member object that was passed in is returned after it
    * has been filled.
    */
   protected TACDomainMember load0(String configDir, TACDomainMember domainMember) throws TACException {
      if (configDir != null && configDir.length() > 0) {
         File configDirectory = new File(configDir);

         try {
            if (!isValid(configDirectory)) {
               throw new TACException("Invalid TAC configuration directory: " + configDirectory.getAbsolutePath());
            } else {
               // The file name is written out here, not taken from the TAC_XML_FILE constant.
               File xmlFile = new File(configDirectory, "tac.xml");
               if (!isValid(xmlFile)) {
                  throw new TACException("Invalid TAC xml file: " + xmlFile.getAbsolutePath());
               } else {
                  this.parseTacXml(xmlFile, domainMember);
                  return domainMember;
               }
            }
         } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Failed to load tac.xml configuration.", e);
            // Every failure, including the TACExceptions thrown just above, is rewrapped. Because
            // the message comes from toString, it starts with the original exception's class name.
            throw new TACException(e.toString());
         }
      } else {
         throw new TACException("Invalid TAC configuration directory: (" + configDir + ") Cannot be null/empty.");
      }
   }

   /**
    * Takes the first <folders> element and, for each JE child, stores that child's text as the
    * member's data directory. The text is not trimmed. If there is no <folders> element, item(0)
    * is null and the call on the next line throws.
    */
   private static void parseFolders(Document document, TACDomainMember member) throws Exception {
      try {
         trace.log(TraceLevel.VERBOSE, "parseFolders()");
         Node folders = document.getElementsByTagName("folders").item(0);
         NodeList nodeList = folders.getChildNodes();
         int numNodes = nodeList.getLength();

         for(int i = 0; i < numNodes; ++i) {
            Node node = nodeList.item(i);
            if (node.getNodeName().equals("JE")) {
               trace.log(TraceLevel.VERBOSE, "     Found JE folder.");
               trace.log(TraceLevel.VERBOSE, "     Setting JE folder to " + node.getFirstChild().getNodeValue());
               // The setter is called once per JE child in document order, so with several JE
               // children the member receives each value in turn.
               member.setDataDirectory(node.getFirstChild().getNodeValue());
            }
         }
      } catch (Exception e) {
         trace.log(TraceLevel.ERROR, "Failed to parse folders.", e);
         throw e;
      }

      trace.log(TraceLevel.VERBOSE, "Completed parsing folders!");
   }

   /**
    * Each child of the first <hash_types> element is looked up by its element name, first among
    * the ordinary definitions and then among the JDBC ones. The element's text becomes the
    * identifier fields of every definition found. Names with no definition, including "#text"
    * nodes, are logged and skipped.
    */
   private static void parseIdentifierValues(Document document, TACDomainMember member) throws Exception {
      try {
         trace.log(TraceLevel.VERBOSE, "parseIdentifierValues()");
         Node idDefinitions = document.getElementsByTagName("hash_types").item(0);
         NodeList nodeList = idDefinitions.getChildNodes();
         int numChildren = nodeList.getLength();
         trace.log(TraceLevel.VERBOSE, "     Found " + numChildren + " hash type children.");

         for(int i = 0; i < numChildren; ++i) {
            Node child = nodeList.item(i);
            String nodeName = child.getNodeName();
            trace.log(TraceLevel.VERBOSE, "     Working with childName = " + nodeName + ".");
            IdentifierDefinition definition = member.getIdentifierDefinitionByLabel(nodeName);
            if (definition != null) {
               trace.log(TraceLevel.VERBOSE, "     Obtained IdentifierDefinition for " + nodeName);
               trace.log(TraceLevel.VERBOSE, "     Setting identifier fields to " + child.getFirstChild().getNodeValue());
               // The same text goes to the ordinary definition and, on the next lookup, to the
               // JDBC definition of the same name. One hash_types entry therefore configures both.
               definition.setIdentifierFields(child.getFirstChild().getNodeValue());
            } else {
               trace.log(TraceLevel.VERBOSE, "     No IdentifierDefinition for " + nodeName + ".");
               trace.log(TraceLevel.VERBOSE, "     Not processing " + nodeName + ".");
            }

            definition = member.getJdbcIdentifierDefinitionByLabel(nodeName);
            if (definition != null) {
               trace.log(TraceLevel.VERBOSE, "     Obtained JDBC IdentifierDefinition for " + nodeName);
               trace.log(TraceLevel.VERBOSE, "     Setting JDBC identifier fields to " + child.getFirstChild().getNodeValue());
               // An empty element under a name that has a definition has no first child, so this
               // throws.
               definition.setIdentifierFields(child.getFirstChild().getNodeValue());
            } else {
               trace.log(TraceLevel.VERBOSE, "     No JDBC IdentifierDefinition for " + nodeName + ".");
               trace.log(TraceLevel.VERBOSE, "     Not processing " + nodeName + ".");
            }
         }
      } catch (Exception e) {
         trace.log(TraceLevel.ERROR, "Failed to parse identifier values.", e);
         throw e;
      }

      trace.log(TraceLevel.VERBOSE, "Completed parsing identifier values!");
   }

   /**
    * The max_files_in_folder element is optional; without it the member's value is left unchanged.
    * Its text is trimmed and parsed as a decimal int, and text that is not a number throws
    * NumberFormatException.
    */
   private static void parseMaxDataFiles(Document document, TACDomainMember member) throws Exception {
      try {
         trace.log(TraceLevel.VERBOSE, "parseMaxDataFiles()");
         Node maxFiles = document.getElementsByTagName("max_files_in_folder").item(0);
         if (maxFiles != null) {
            // The x markers around the value make any leading or trailing whitespace visible in
            // the log.
            trace.log(TraceLevel.VERBOSE, "     Setting max files value to x" + maxFiles.getFirstChild().getNodeValue().trim() + "x");
            int maxDataFiles = Integer.parseInt(maxFiles.getFirstChild().getNodeValue().trim());
            // One more than the configured number is stored, so a value of 100 becomes 101. A
            // value of 2147483647 wraps to -2147483648 when one is added.
            member.setMaxDataFiles(maxDataFiles + 1);
         }
      } catch (Exception e) {
         trace.log(TraceLevel.ERROR, "Failed to parse max data files.", e);
         throw e;
      }

      trace.log(TraceLevel.VERBOSE, "Completed parsing max data files!");
   }

   /**
    * The call order matters, since parseIdentifierValues can only fill definitions that the type
    * parsers have already set on the member. Every exception is wrapped using getMessage, which
    * for a NullPointerException can be null, producing a message ending in "null".
    */
   private void parseTacXml(File xmlFile, TACDomainMember domainMember) throws TACException {
      if (domainMember == null) {
         throw new TACException("The TACDomainMember parameter was null. Cannot proceed.");
      } else {
         try {
            Document doc = getDocument(xmlFile);
            parseIdentifierTypes(doc, domainMember);
            // The JDBC pass runs only for WW1, which matches the check inside
            // parseJdbcIdentifierTypes.
            if (domainMember.getTacApplication().equals("WW1")) {
               parseJdbcIdentifierTypes(doc, domainMember);
            }

            parseIdentifierValues(doc, domainMember);
            parseFolders(doc, domainMember);
            // parseFolders runs before this step. A tac.xml without <folders> fails before the
            // file limit is read, even though the limit itself is optional.
            parseMaxDataFiles(doc, domainMember);
         } catch (Exception e) {
            throw new TACException("An unknown exception has occured while parsing the TAC XML: " + e.getMessage());
         }
      }
   }
}
