/*
 * Reads, validates and saves instrumentation config XML files for one server instance, and reports
 * the outcome as an XML fragment rooted at Root with a valid attribute. Config file locations are
 * looked up in the instance's InstrumenterConfigList.xml. Validation compares every java-class of
 * the file's custom-config section against every java-class of the ignore-config sections, both in
 * the listed Ignore.xml and in the file itself. Each overlap becomes a CollidingDefinition, and
 * that list is rendered into a ValidationSummary element. Any exception in the public entry points
 * becomes a CriticalError fragment of the same Root shape instead of being thrown.
 */
package com.sydalia.javaperf.j2c.management.plugin.status;

import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.plugin.InstrumentationListManagerImpl;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ConfigFilesManager
{
	final static String fs 			=   File.separator;
	
	final static String InstrumenterConfigList_fileName 		= "InstrumenterConfigList.xml";							
	/**
	 * Placeholder form of a config file entry; getConfigFilePathFromList substitutes these same
	 * two placeholders when resolving entries.
	 */
	final static String ConfigFileJvmPrefix  								                = "${indepth.j2ee.home}/config/${indepth.j2ee.server_id}/";
	final static String ConfigFileElementName 							                        = "config-file";
	final static String instrumenterConfigListElementName 	                    = "instrumenter-config-list";
	
	
	/**
	 * Validates config text supplied by the caller without reading or writing that file. The
	 * result holds only the verdict and, when invalid, the summary, never the content itself.
	 */
	public static String checkConfigFileValidationStatus(String InstanceName,
			 									         String ConfigFileContent) throws IOException
	{
		String	returnXMLContent		= "";
		Document cfDocument		= null;
		XMLOutputter	serializer		= new XMLOutputter();
		try
		{
			ArrayList collidingDefinitionsAL = new ArrayList();
			XmlBuilder builder = XmlBuilder.loadString(ConfigFileContent);
			cfDocument = builder.getDocument();
			Element ValidationErrorDoc = null;
			Element root = new Element("Root");
			// The empty location makes the warnings label the custom side as Custom.xml.
			if(isCustomContentValid(InstanceName, cfDocument, "" , collidingDefinitionsAL) == false)
			{
				ValidationErrorDoc = BuildValidationErrorDocument(collidingDefinitionsAL);
				root.addContent(ValidationErrorDoc);
				root.setAttribute("valid", "false");
			}
			else
				root.setAttribute("valid", "true");
		
			returnXMLContent = serializer.outputString(new Document(root));
			
			// XMLOutputter emits an XML declaration first; cutting everything before <Root returns
			// a bare fragment, the same shape BuildCriticalErrorXML produces.
			if(returnXMLContent.startsWith("<?xml version"))
				returnXMLContent = returnXMLContent.substring(returnXMLContent.indexOf("<Root"));
		}
		catch(Exception e)
		{
			// e.getMessage() may be null, in which case the CDATA section holds the text null.
			returnXMLContent = BuildCriticalErrorXML(e.getMessage(), "");
			e.printStackTrace();
		}
		
		return returnXMLContent;
	}
	
	/**
	 * Looks the file up in the instrumenter config list and loads it from the resolved path.
	 * Returns Root holding the validation verdict, any ValidationSummary, and then the file's own
	 * root element. If the name is not listed, the result is the empty string.
	 */
	public static String getConfigFile(String ConfigFileName,
									   String InstanceName) throws IOException
	{
		String			returnXMLContent		= "";
		String           ConfigFilePathFromList = "";
		Document cfDocument		= null;
		try
		{
		    ArrayList collidingDefinitionsAL = new ArrayList();
			ConfigFilePathFromList = getConfigFilePathFromList(ConfigFileName, InstanceName);
			if(ConfigFilePathFromList != null)
			{	
				XmlBuilder builder = new XmlBuilder(ConfigFilePathFromList);
				cfDocument = builder.getDocument();
				XMLOutputter	serializer		= new XMLOutputter();
				Element ValidationErrorDoc = null;
				Element root = new Element("Root");
				if(isCustomContentValid(InstanceName, cfDocument, ConfigFilePathFromList , collidingDefinitionsAL) == false)
				{
					ValidationErrorDoc = BuildValidationErrorDocument(collidingDefinitionsAL);
					root.addContent(ValidationErrorDoc);
					root.setAttribute("valid", "false");
				}
				else
					root.setAttribute("valid", "true");
				// JDOM lets an element have only one parent, so the file's root is detached from
				// its document before it is moved under Root.
				root.addContent(cfDocument.getRootElement().detach());
				returnXMLContent = serializer.outputString(new Document(root));
			}
			
			if(returnXMLContent.startsWith("<?xml version"))
				returnXMLContent = returnXMLContent.substring(returnXMLContent.indexOf("<Root"));
		}
		catch(Exception e)
		{
			returnXMLContent = BuildCriticalErrorXML(e.getMessage(), ConfigFilePathFromList);
			e.printStackTrace();
		}
		
		return returnXMLContent;
	}
	
	/**
	 * Renders collisions into ValidationSummary: one Warning per entry, with Id equal to its list
	 * index, holding WarningData 1 for side A and 2 for side B. HighestCollisionLevel starts at
	 * PARTIAL (2) and drops to FULL (1) as soon as any warning is full. So levels [2, 1, 2] give
	 * 1, and an empty list gives 2.
	 */
	private static Element BuildValidationErrorDocument(ArrayList collidingDefinitionsAL)
	{
		Element root = new Element("ValidationSummary");
		
		int noCollissions = collidingDefinitionsAL.size();
		int i;
		int collisionLevel;
		int highest_Collision_Level = CollidingDefinition.COLLISION_LEVEL_PARTIAL_COLLISION;
		CollidingDefinition collisionData = null;
		
		for(i = 0; i < noCollissions; i++)
		{
		    collisionData = (CollidingDefinition) collidingDefinitionsAL.get(i);
		    collisionLevel = collisionData.getCollisionLevel();
		    Element Warning = new Element("Warning");
		    Warning.setAttribute("Id", Integer.toString(i));
		    Warning.setAttribute("WarningType", "IgnoreConflict"); //only Ignore Conflict considered.
		    Warning.setAttribute("CollisionLevel", Integer.toString(collisionLevel));
		    
		    if(collisionLevel == CollidingDefinition.COLLISION_LEVEL_FULL_COLLISION)
		    	highest_Collision_Level = collisionLevel;
		    
		    root.addContent(Warning);
		    
		    Element WarningData1 = new Element("WarningData");
		    WarningData1.setAttribute("Id", "1");
		    WarningData1.setAttribute("AdditionalData", collisionData.getsourceA());
		    WarningData1.setAttribute("definitionType", collisionData.getsourceAType());
		    // When a method is set, the text reads like Class: com.x.Foo, Method: run,stop; a
		    // class-only definition prints just the class.
		    if(collisionData.getMethodA() == null || collisionData.getMethodA() == "")
		    	WarningData1.setText("Class: " + collisionData.getClassA());
		    else
		    	WarningData1.setText("Class: " + collisionData.getClassA() + ", Method: " + collisionData.getMethodA());
		    Warning.addContent(WarningData1);

		    Element WarningData2 = new Element("WarningData");
		    WarningData2.setAttribute("Id", "2");
		    WarningData2.setAttribute("AdditionalData", collisionData.getsourceB());
		    WarningData2.setAttribute("definitionType", collisionData.getsourceBType());
		    if(collisionData.getMethodB() == null || collisionData.getMethodB() == "")
		    	WarningData2.setText("Class: " + collisionData.getClassB());
		    else
		    	WarningData2.setText("Class: " + collisionData.getClassB() + ", Method: " + collisionData.getMethodB());
		    Warning.addContent(WarningData2);
		}
		
		root.setAttribute("HighestCollisionLevel", Integer.toString(highest_Collision_Level));
		
		return root;
	}

	/**
	 * Builds the error fragment by string concatenation, with the message wrapped in CDATA and the
	 * file location in AdditionalData. For uploaded text the location is empty.
	 */
	private static String BuildCriticalErrorXML(String message,
												String FileLocation)
	{
		String returnValue = "<Root valid=\"false\"><ValidationSummary><CriticalError ><ErrorData id=\"1\" errorType= \"XML\" AdditionalData=\"" +
															FileLocation + "\">";
		returnValue += "<![CDATA["+ message +"]]>";
		returnValue += "</ErrorData></CriticalError></ValidationSummary></Root>";
		
		return returnValue;
	}
	
	public static  String setConfigFile(String ConfigFileName,
									    String InstanceName,
									    String Content,
									    String force)
	{
		String			returnXMLContent		= "";
		String 			ConfigFilePathFromList = new StringBuffer().append(Collector.getInstance().getJ2EEHomeDir()).append(fs).append("config").append(fs).append(InstanceName).append(fs).append(ConfigFileName).toString();

		try
		{
			File configFolder = new File(new StringBuffer().append(Collector.getInstance().getJ2EEHomeDir()).append(fs).append("config").toString());
			File instanceFolder = new File(configFolder, InstanceName);
			// Both the instance name and the file name go through canonical-path containment
			// checks. A name such as ../other makes the whole call return a CriticalError without
			// writing anything.
			if(!isInsideFolder(configFolder, instanceFolder) || !isInsideFolder(instanceFolder, new File(ConfigFilePathFromList)))
				throw new IOException("Config file location is outside the config folder: " + ConfigFilePathFromList);
			
			Document cfDocument		= null;
			ArrayList collidingDefinitionsAL = new ArrayList();
			
			// Parsing happens before any write, so malformed XML ends in the catch block with
			// nothing saved.
			XmlBuilder builder = XmlBuilder.loadString(Content);
			cfDocument = builder.getDocument();
			
			XMLOutputter	serializer		= new XMLOutputter();
			Element ValidationErrorDoc = null;
			Element root = new Element("Root");
			if(isCustomContentValid(InstanceName, cfDocument, "" , collidingDefinitionsAL) == true)
			{
				// The list entry is replaced before the file is written. injectConfigXmlRefernce
				// swallows its own exceptions, so a failed registration does not stop the save.
				injectConfigXmlRefernce(InstanceName, ConfigFileName);
				FileUtils.saveTextFile(ConfigFilePathFromList, Content);
				root.setAttribute("valid", "true");
			}
			else
			{
				root.setAttribute("valid", "false");
				ValidationErrorDoc = BuildValidationErrorDocument(collidingDefinitionsAL);
				root.addContent(ValidationErrorDoc);
				
				// Reads the level back from the summary attribute rather than the list; a value of
				// 1 equals FULL and blocks the save unless forced.
				if(force.equals("true")  || (Integer.parseInt(ValidationErrorDoc.getAttributeValue("HighestCollisionLevel")) != CollidingDefinition.COLLISION_LEVEL_FULL_COLLISION))
				{
					injectConfigXmlRefernce(InstanceName, ConfigFileName);
					FileUtils.saveTextFile(ConfigFilePathFromList, Content);
				}
				    
			}
			
			returnXMLContent = serializer.outputString(new Document(root));
			
			if(returnXMLContent.startsWith("<?xml version"))
				returnXMLContent = returnXMLContent.substring(returnXMLContent.indexOf("<Root"));
		}
		catch(Exception e)
		{
			returnXMLContent = BuildCriticalErrorXML(e.getMessage(), ConfigFilePathFromList);
			e.printStackTrace();
		}
		
		return returnXMLContent;
	}
	

	/**
	 * True when file resolves to folder itself or to something beneath it. Canonical paths
	 * collapse .. and symbolic links first. The separator is appended before the prefix test so
	 * that /cfg/srv does not accept /cfg/srv2/x.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Collects into collidingDefinitionsAL every overlap between the custom java-class entries of
	 * ContentDoc and the ignore entries from both the listed Ignore.xml and ContentDoc's own
	 * ignore-config. Returns true only when the list ends up empty. Callers pass a fresh list, so
	 * the result depends only on this call. With no custom entries, or no ignore entries from
	 * either source, no comparison runs and the result is true.
	 */
	private static boolean isCustomContentValid(String InstanceName, Document ContentDoc, String ContentDocLocation, ArrayList collidingDefinitionsAL) throws Exception
    {
		String ignoreFilePathFromList = getConfigFilePathFromList("Ignore.xml", InstanceName);
		// A non-empty location is used as the custom side's label; the empty string that callers
		// pass for uploaded text becomes Custom.xml.
		String customFilePath = (ContentDocLocation == "" ? "Custom.xml" : ContentDocLocation);
		Document ignoreDocument = null;
		XmlBuilder ignoreBuilder = new XmlBuilder(ignoreFilePathFromList);
		ignoreDocument = ignoreBuilder.getDocument();
		
		List customList = null; 
		
		if(ContentDoc.getRootElement().getChild("custom-config") != null && ContentDoc.getRootElement().getChild("custom-config").getChild("java-classes") != null)
			customList = ContentDoc.getRootElement().getChild("custom-config").getChild("java-classes").getChildren("java-class");

		List ignoreList = null;
		
		if(ignoreDocument.getRootElement().getChild("ignore-config") != null && ignoreDocument.getRootElement().getChild("ignore-config").getChild("java-classes") != null)
			ignoreList = ignoreDocument.getRootElement().getChild("ignore-config").getChild("java-classes").getChildren("java-class");
		
		List ignoreFromConfigFileList = null;
		
		if(ContentDoc.getRootElement().getChild("ignore-config") != null && ContentDoc.getRootElement().getChild("ignore-config").getChild("java-classes") != null)
			ignoreFromConfigFileList = ContentDoc.getRootElement().getChild("ignore-config").getChild("java-classes").getChildren("java-class");
		
		ArrayList collisions;
		Element   customElement, ignoreElement, ignoreFromConfigFileElement;
		
		if((customList != null) && ((ignoreList != null) || (ignoreFromConfigFileList != null)))
		{
			java.util.Iterator customIterator = customList.iterator();
            
			while(customIterator.hasNext())
            {
				customElement = (Element)customIterator.next();
				if(ignoreList != null && ignoreList.size() > 0)
				{
				    java.util.Iterator ignoreIterator = ignoreList.iterator();
				    while(ignoreIterator.hasNext())
				    {
				    	ignoreElement = (Element)ignoreIterator.next();
				    	collisions = getCollisions(ignoreElement, ignoreFilePathFromList, customElement, customFilePath);
				    	if(collisions.size() > 0)
				    		collidingDefinitionsAL.addAll(collisions);
				    }
					
				}
				
				if(ignoreFromConfigFileList != null && ignoreFromConfigFileList.size() > 0)
				{
					java.util.Iterator ignoreFromConfigFileIterator = ignoreFromConfigFileList.iterator();
				    while(ignoreFromConfigFileIterator.hasNext())
				    {
				    	ignoreFromConfigFileElement = (Element)ignoreFromConfigFileIterator.next();
				    	// Ignore entries taken from the same document report the custom file's
				    	// location as their source, since they were not read from Ignore.xml.
				    	collisions = getCollisions(ignoreFromConfigFileElement, customFilePath, customElement, customFilePath);
				    	if(collisions.size() > 0)
				    		collidingDefinitionsAL.addAll(collisions);
				    }
				}
            }
			
		}
		return (collidingDefinitionsAL.size() == 0);
	}
	
	/**
	 * Compares one ignore entry with one custom entry and returns zero or more collisions, always
	 * with the custom side as A. If the ignore class pattern covers the custom class: a
	 * method-less or * ignore gives one FULL; otherwise a method-less or * custom gives one
	 * PARTIAL; otherwise each method pair gives FULL when the ignore method covers the custom one,
	 * PARTIAL when only the reverse holds. If instead the custom pattern covers the ignore class,
	 * a method-less or * side gives PARTIAL, and a method pair matching either way gives FULL.
	 */
	private static ArrayList getCollisions(Element ignoreElement_p, 
									String  ignoreFilePath, 
									Element customElement_p,
									String  customFilePath)
	{
		// An entry may name an interface instead of a class; class-name is preferred when both are
		// present.
		String ignoreClass  = ignoreElement_p.getChildTextTrim("class-name") != null ? ignoreElement_p.getChildTextTrim("class-name") :
			ignoreElement_p.getChildTextTrim("interface-name");
		String customClass  = customElement_p.getChildTextTrim("class-name") != null ? customElement_p.getChildTextTrim("class-name") :
			customElement_p.getChildTextTrim("interface-name");

		List IgnoreMethods = ignoreElement_p.getChild("methods") != null ? ignoreElement_p.getChild("methods").getChildren("method")  : null;
		List customMethods = customElement_p.getChild("methods") != null ? customElement_p.getChild("methods").getChildren("method")  : null;
		ArrayList CollidingDefinitionsAL = new ArrayList();
		
		if(firstStringDescribesTheSecond(ignoreClass, customClass))
		{
		    // Only the first method element is checked for the * wildcard, so a list such as [*,
		    // run] counts as non-specific while [run, *] does not.
		    if(IgnoreMethods == null || ((Element)IgnoreMethods.get(0)).getChildTextTrim("name").equalsIgnoreCase("*")) //non specific ignore
		    {
		    	CollidingDefinitionsAL.add( new CollidingDefinition(customClass,
																	getMethodsAsString(customMethods),
																	"custom",
																	customFilePath,
																	ignoreClass,
																	"*",
																	"ignore",
																	ignoreFilePath,
																	CollidingDefinition.COLLISION_LEVEL_FULL_COLLISION));
		    }
			
			else if(customMethods == null || ((Element)customMethods.get(0)).getChildTextTrim("name").equalsIgnoreCase("*"))//specific ignore, non specific custom
			{
				CollidingDefinitionsAL.add( new CollidingDefinition(customClass,
																	"*",
																	"custom",
																	customFilePath,
																	ignoreClass,
																	getMethodsAsString(IgnoreMethods),
																	"ignore",
																	ignoreFilePath,
																	CollidingDefinition.COLLISION_LEVEL_PARTIAL_COLLISION));
				
			}
			else //both classes have specific methods
			{
				String customMethod;
		        Iterator customMethodIterator = customMethods.iterator();
		        while(customMethodIterator.hasNext())
		        {
		        	customMethod = ((Element)customMethodIterator.next()).getChildTextTrim("name");
		        	String ignoreMethod;
		        	Iterator ignoreMethodIterator = IgnoreMethods.iterator();
		        	while(ignoreMethodIterator.hasNext())
		        	{
		        		ignoreMethod = ((Element)ignoreMethodIterator.next()).getChildTextTrim("name");
	        			// Example: ignore method get* with custom method getName gives FULL;
	        			// ignore getName with custom get* gives PARTIAL; no match adds nothing.
	        			if(firstStringDescribesTheSecond(ignoreMethod,
		        										customMethod))
		        			CollidingDefinitionsAL.add( new CollidingDefinition(customClass,
						        										customMethod,
						        										"custom",
						        										customFilePath,
						        										ignoreClass,
						        										ignoreMethod,
						        										"ignore",
						        										ignoreFilePath,
						        										CollidingDefinition.COLLISION_LEVEL_FULL_COLLISION));
		        		else if(firstStringDescribesTheSecond(customMethod,
															  ignoreMethod))
			        			CollidingDefinitionsAL.add( new CollidingDefinition(customClass,
								        										customMethod,
								        										"custom",
								        										customFilePath,
								        										ignoreClass,
								        										ignoreMethod,
								        										"ignore",
								        										ignoreFilePath,
								        										CollidingDefinition.COLLISION_LEVEL_PARTIAL_COLLISION));
		        	}
		        	
		        }
			}
		}
		
		else if(firstStringDescribesTheSecond(customClass, ignoreClass))//custom class is wild card
		{
			if(IgnoreMethods == null || ((Element)IgnoreMethods.get(0)).getChildTextTrim("name").equalsIgnoreCase("*") ||
			   customMethods == null || ((Element)customMethods.get(0)).getChildTextTrim("name").equalsIgnoreCase("*"))//non specific ignore or custom
			{
				CollidingDefinitionsAL.add( new CollidingDefinition(customClass,
																	getMethodsAsString(customMethods),
																	"custom",
																	customFilePath,
																	ignoreClass,
																	getMethodsAsString(IgnoreMethods),
																	"ignore",
																	ignoreFilePath,
																	CollidingDefinition.COLLISION_LEVEL_PARTIAL_COLLISION));
			}
			else //both classes have specific methods
			{
				String customMethod;
		        Iterator customMethodIterator = customMethods.iterator();
		        while(customMethodIterator.hasNext())
		        {
		        	customMethod = ((Element)customMethodIterator.next()).getChildTextTrim("name");
		        	String ignoreMethod;
		        	Iterator ignoreMethodIterator = IgnoreMethods.iterator();
		        	while(ignoreMethodIterator.hasNext())
		        	{
		        		ignoreMethod = ((Element)ignoreMethodIterator.next()).getChildTextTrim("name");
		        		if(firstStringDescribesTheSecond(ignoreMethod,
														  customMethod) ||
						firstStringDescribesTheSecond(customMethod,
														  ignoreMethod))
			        			CollidingDefinitionsAL.add( new CollidingDefinition(customClass,
							        										customMethod,
							        										"custom",
							        										customFilePath,
							        										ignoreClass,
							        										ignoreMethod,
							        										"ignore",
							        										ignoreFilePath,
							        										CollidingDefinition.COLLISION_LEVEL_FULL_COLLISION));
		        	}
		        }
			}
		}
		
		return CollidingDefinitionsAL;
	}
    
    /**
     * Joins method names with commas for the warning text, for example run and stop give run,stop.
     * A null list, meaning there was no methods element, becomes *, and an empty list becomes the
     * empty string.
     */
    private static String getMethodsAsString(List methodsList)
    {
    	String methodsString = "";
    	
    	if(methodsList == null)
    		methodsString = "*";
    	else
    	{
	    	java.util.Iterator list_iterator = methodsList.iterator();
	    	
	    	while(list_iterator.hasNext())
	    		methodsString += "," + ((Element)list_iterator.next()).getChildTextTrim("name");
	    	
	    	if(methodsString.startsWith(","))
	    		methodsString = methodsString.substring(1);
    	}
    	
    	return methodsString;
    }

	/**
	 * Pattern match where the first string may carry a leading and/or trailing * wildcard; exact
	 * equality also matches. Examples: com.a.* matches com.a.B by prefix, *Service matches
	 * com.a.UserService by suffix, and *user* matches com.a.userDao by containment. A lone *
	 * matches anything, because the prefix left is empty. A * elsewhere in the pattern is taken
	 * literally.
	 */
	private static boolean firstStringDescribesTheSecond(String firstString, String secondString)
	{
		boolean value = false;

		if(firstString.equals(secondString))
		{
			value = true;
		}
		else if((firstString.trim().endsWith("*") && secondString.startsWith(firstString.substring(0, firstString.length() - 1))))
		{
			value = true;
		}
		else if((firstString.trim().startsWith("*") && secondString.endsWith(firstString.substring(1, firstString.length()))))
		{
			value = true;
		}
		else if((firstString.trim().endsWith("*") && (firstString.trim().startsWith("*"))))
		{
			if(secondString.indexOf(firstString.trim().substring(1, firstString.length() - 1)) >= 0 )
				value = true;
		}
		
		return value;
	}

	/**
	 * Returns the absolute path of a config file named in the instance's
	 * InstrumenterConfigList.xml, or null when no config-file entry matches. The first entry whose
	 * trimmed text equals the name, or ends with the name after a slash or backslash, wins.
	 */
	private static String getConfigFilePathFromList(String configFileName, String instanceName)
	{
	    String J2EERootFolder		= Collector.getInstance().getJ2EEHomeDir();
	    String filePath = null;
	    String elementText = null;
	    boolean referenceToConfigFileFound = false;
	    XmlBuilder xmlBuilder;
	    Document intrumenterConfigListDoc = null;
		try
		{
			xmlBuilder = new XmlBuilder(new StringBuffer().append(J2EERootFolder).append(fs).append("config").append(fs).append(instanceName).append(fs).append(InstrumenterConfigList_fileName).toString());
			intrumenterConfigListDoc = xmlBuilder.getDocument();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Iterator configFileIt = intrumenterConfigListDoc.getRootElement().getChildren("config-file").iterator();
		while(configFileIt.hasNext() && !referenceToConfigFileFound)
		{	
		     Element child = (Element)configFileIt.next();
		     elementText = child.getTextTrim();
		     if(elementText.equals(configFileName)||elementText.endsWith(new StringBuffer().append("\\").append(configFileName).toString())||elementText.endsWith(new StringBuffer().append("/").append(configFileName).toString()))
		     {
		    	 filePath = elementText;
		    	 referenceToConfigFileFound = true;
		     }
		 }
		 String realConfigFilePath = null;
		 if(filePath != null)
		 {
			 // A bare file name lives in the shared instrumenter folder:
			 // <home>/config/instrumenter/<name>.
			 if(filePath.equals(configFileName))
			 {
				 realConfigFilePath = new StringBuffer().append(J2EERootFolder).append(fs).append("config").append(fs).append("instrumenter").append(fs).append(configFileName).toString();
			 }
			 else
			 {
				 // Otherwise the placeholders are replaced. Backslashes are turned into slashes
				 // first, because replaceFirst treats a backslash in the replacement as an escape.
				 // Example: home C:\j2c and instance srv1 turn
				 // ${indepth.j2ee.home}/config/${indepth.j2ee.server_id}/Custom.xml into
				 // C:/j2c/config/srv1/Custom.xml.
				 realConfigFilePath = filePath.replaceFirst("\\$\\{indepth.j2ee.home}", Collector.getInstance().getJ2EEHomeDir().replaceAll("\\\\", "/"));
			    realConfigFilePath = realConfigFilePath.replaceFirst("\\$\\{indepth.j2ee.server_id}", instanceName.replaceAll("\\\\", "/"));			    
			 }	     
		 }
		 return realConfigFilePath;
	}

    /**
     * Makes sure that an uploaded config file is referenced in the instrumenter config list.
     */
    private static void injectConfigXmlRefernce(String InstanceName, String ConfigfileName) throws IOException {
        // Removes every existing entry for the name before adding one, so repeated saves leave a
        // single reference; errors are only printed.
        try {
            InstrumentationListManagerImpl iclm = new InstrumentationListManagerImpl(InstanceName);
            iclm.removeAllNodes(ConfigfileName);
            iclm.addNodeWithPath(ConfigfileName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
    }
	
}
