/*
 * Base for install scripts built by I3ScriptFactory. Construction stores the input, parses
 * InstallerResources.xml under the indepth.j2ee.home directory into rootElement, and logs every
 * input entry; a missing or unreadable file makes the constructor throw. Subclasses implement run,
 * returning the text the agents print. They may use the helpers to look up XML nodes and error
 * texts, copy the input into a command context, or write an AuditBean under the install directory.
 */
package com.sydalia.javaperf.install;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class I3Script implements Serializable
{
	private static Trace trace = Trace.getInstance(I3Script.class);
    protected I3OutputEvent outputEvent;
    protected Element rootElement;
    protected I3InputParams input;
    protected String result;
    /**
     * Resolves to install/config/InstallerResources.xml relative to INDEPTH_J2EE_HOME.
     */
    protected final String UI_RESOURCES_XML = new StringBuffer().append("install").append(File.separatorChar).append("config").append(File.separator).append("InstallerResources.xml").toString();
    /**
     * Field initializers run before the constructor body, so this is set by the time
     * getRootElement reads it.
     */
    protected final String INDEPTH_J2EE_HOME = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");

    public I3Script(I3InputParams input) throws Exception
    {
        this.input = input;
        this.rootElement = getRootElement();
        this.result = "";
      	dumpI3InputParams(input);
    }

    protected Element getRootElement() throws Exception
    {
        File xml = new File(INDEPTH_J2EE_HOME, UI_RESOURCES_XML);
        SAXBuilder builder = new SAXBuilder();
        // SAXBuilder.build throws on a missing or malformed file, and the exception leaves the
        // constructor, so no script object is made.
        Document doc = builder.build(xml);
        if(doc != null)
        {
            rootElement = doc.getRootElement();
        }

        return rootElement;
    }

    //get a <node> from the xml, matching an attribute and value
    protected Element getNodeByAttr(String node, String attr, String val)
    {
        Element returnElem = null;
        if(rootElement == null)
        {
            return returnElem;
        }
        // Only direct children of the root with the given element name are searched, stopping at
        // the first whose attribute equals val.
        List allChildren = rootElement.getChildren(node);
        for(int i=0; i<allChildren.size(); i++)
        {
            returnElem = (Element)allChildren.get(i);
            if(returnElem.getAttribute(attr).getValue().equals(val))
            {
                break;
            }
        }

        return returnElem;
    }

    //get an error, if you need it
    protected String getErrorMessage(int id)
    {
        String errorMsg = null;
        Element errorElem = null;
        Element errorElems = rootElement.getChild("errors");

        if(rootElement == null)
        {
            return null;
        }
        // Error entries sit under <errors> as <error id="..."> elements; the int id is matched as
        // decimal text, so 4101 matches id="4101", and the element's trimmed text is returned.
        List allChildren = errorElems.getChildren("error");
        for(int i=0; i<allChildren.size(); i++)
        {
            errorElem = (Element)allChildren.get(i);
            if(errorElem.getAttribute("id").getValue().equals(""+id))
            {
                break;
            }
        }
        if(errorElem != null)
        {
            errorMsg = errorElem.getTextTrim();
        }

        return errorMsg;
    }

    public abstract String run();

	/**
	* Serializes an Auditor to a file under the install directory of indepth.j2ee.home
	*
	* @param auditor the AuditBean to write.
	* 
    * @param file the file path, relative to the install directory
	*/
	protected void serializeAuditor(AuditBean auditor, String file)
	{
		ObjectOutputStream oos = null;
		try
		{
			FileOutputStream fos = new FileOutputStream(new File(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"), new StringBuffer().append("install").append(File.separator).append(file).toString()));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(auditor);
			trace.log(TraceLevel.DEBUG, "serializeAuditor() auditor=" + auditor);
		}
		catch (Throwable t)
		{
			// Any failure, including serialization errors, is only logged, so callers get no
			// signal that the file was not written.
			trace.log(TraceLevel.ERROR, "Error serializizing the Auditor, audit dump=" + auditor, t);
		}
		finally
		{
			if (oos != null)
			{
				try
				{
					oos.close();
				}
				catch (Exception e)
				{
					trace.log(TraceLevel.INFO, "StreamNotClosed", new String[] {"Unable to close ObjectOutputStream while serializing the Uninstall Auditor"});
				}
			}
		}
	}

    /**
     * This method returns a DefaultCommandContext object filled with
     * install variables from the input parameters.
     */
    protected CommandContext getContext()
    {
        DefaultCommandContext context = new DefaultCommandContext();

        // Each input entry is copied as-is into a new context; an empty or null input gives an
        // empty context.
        if(input != null && input.size() > 0)
        {
            for(Iterator keys = input.keySet().iterator(); keys.hasNext(); )
            {
                String key = (String)keys.next();
                Object value = input.get(key);
                context.setValue(key, value);
            }
        }
        return context;
    }

    /**
     * @return this.INDEPTH_J2EE_HOME the indepth.j2ee.home value from bootstrap.properties
     */
    public String getIndepthJ2EEHome()
    {
    		return this.INDEPTH_J2EE_HOME;
    }
    
    private void dumpI3InputParams(I3InputParams input)
    {
    	if (input != null)
    	{
    		Iterator i = input.keySet().iterator();
    		trace.log(TraceLevel.VERBOSE, "*** Dumping I3InputParams: ***");
    		while (i.hasNext())
    		{
    			String key = (String)i.next();
    			// Values are read through getString, which casts each one to String.
    			trace.log(TraceLevel.VERBOSE, "*** " + key + " = " + input.getString(key));
    		}
    		trace.log(TraceLevel.VERBOSE, "*** End  of  I3InputParams ***");
    	}
    }
}
