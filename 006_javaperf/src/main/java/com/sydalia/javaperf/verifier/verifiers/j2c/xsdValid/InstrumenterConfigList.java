/*
 * Validates one server's instrumenter config list and each config file it names, then reports the
 * results. validateServer checks the list file first, then parses it and treats the trimmed text
 * of every root child as a config file path, resolving it against the J2EE home and the server's
 * instance name. Each file's verdict is stored in the cache shared through XSDVerifier and reused
 * by later servers. The outcome lands in the inherited valid flag, which both printStatus
 * overloads read, so validateServer must run before them.
 */
package com.sydalia.javaperf.verifier.verifiers.j2c.xsdValid;

import com.sydalia.javaperf.verifier.VerifierContext;
import com.sydalia.javaperf.verifier.diagnostics.MessageContext;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;
import com.sydalia.javaperf.verifier.verifiers.j2c.XSDVerifier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class InstrumenterConfigList extends ConfigFile
{
    private String InstanceName;
    /**
     * Every referenced config file, valid or not, in document order, kept for the status reports.
     */
    private ArrayList<ConfigFile> configFilesList;

    public InstrumenterConfigList(String key_p, boolean valid_p, String comment_p, String XSDPath_p, String InstanceName_p)
    {
        super(key_p, valid_p, comment_p, XSDPath_p);
        this.InstanceName = InstanceName_p;
        this.configFilesList = new ArrayList<ConfigFile>();
    }

    public InstrumenterConfigList(String key_p, String XSDPath_p, String InstanceName_p)
    {
        super(key_p, XSDPath_p);
        this.InstanceName = InstanceName_p;
        this.configFilesList = new ArrayList<ConfigFile>();
    }

    public boolean validateServer(VerifierContext verifierContext)
    {
        boolean returnValue = true;
        try
        {
            boolean isValid = this.validateXML();
            if (isValid)
            {
                Document ICListDocument = new SAXBuilder().build(new File(this.key));
                List XMLconfigFilesElements = ICListDocument.getRootElement().getChildren();
                for (Iterator iterator = XMLconfigFilesElements.iterator(); iterator.hasNext();)
                {
                    Element child = (Element) iterator.next();
                    String curXMLConfigFileName = child.getTextTrim();

                   
                    // Entries equal to or ending in ixp.xml are skipped entirely and never appear
                    // in the status output.
                    if (curXMLConfigFileName != null && !curXMLConfigFileName.equals("ixp.xml") && !curXMLConfigFileName.endsWith("ixp.xml"))
                    {
                        if (!curXMLConfigFileName.contains("/"))
                        { // bare file name: resolve it under the instrumenter config folder
                            // For example, foo.xml becomes <home>/config/instrumenter/foo.xml,
                            // with the platform separator between the parts.
                            curXMLConfigFileName = verifierContext.getIndepthJ2EEHome() + Const.fs + Const.J2EEConfigFolder + "instrumenter" + Const.fs + curXMLConfigFileName;
                        } else
                        {
                            // Substitutes the placeholders: with home /opt/j2ee and instance srv1,
                            // ${indepth.j2ee.home}/conf/${indepth.j2ee.server_id}.xml becomes
                            // /opt/j2ee/conf/srv1.xml where the separator is a slash.
                            curXMLConfigFileName = curXMLConfigFileName.replace("${indepth.j2ee.home}/", verifierContext.getIndepthJ2EEHome().toString().replace("\\\\", "/") + Const.fs).replace("${indepth.j2ee.server_id}",
                                    InstanceName);
                        }
                        ConfigFile configFile;
                        if (!XSDVerifier.configFilesCache.containsKey(curXMLConfigFileName))
                        { // not in cache so create new and
                            // validate
                            configFile = new ConfigFile(curXMLConfigFileName, verifierContext.getIndepthJ2EEHome() + Const.fs + Const.XSD_ConfigFile);
                            if (!configFile.validateXML())
                                returnValue = false;
                            XSDVerifier.configFilesCache.put(configFile.getKey(), configFile);
                        } else
                        { // in cache, so just get me the data (no validation)
                            configFile = XSDVerifier.configFilesCache.get(curXMLConfigFileName);
                            // A cached failure still fails this server, so a bad shared file
                            // counts against every server that references it.
                            if (!configFile.valid)
                                returnValue = false;
                        }
                        this.configFilesList.add(configFile);
                    }
                }
            } else
            {
                returnValue = false;
            }
        } catch (IOException ex)
        {
           
            // These failures go to standard output rather than the message context, and they mark
            // the server invalid.
            System.out.println(Const.XML_InstrumenterConfigList_FileName + " is not valid. Reason - ");
            System.out.println(ex.getMessage());
            returnValue = false;
        } catch (JDOMException ex)
        {
          
            System.out.println(Const.XML_InstrumenterConfigList_FileName + " is not valid. Reason - ");
            System.out.println(ex.getMessage());
            returnValue = false;
        }
        // Both printStatus overloads read this flag.
        this.valid = returnValue;
        return returnValue;
    }

    /**
     * With DisplayOptions_ALL the string lists the instance and every file; with any other value
     * it lists only invalid files, and the instance line appears only when this list failed. Each
     * entry ends in a newline followed by a space.
     */
    public String printStatus(int displayOp)
    {
        StringBuffer returnString = new StringBuffer();
        if (this.valid == false || displayOp == Const.DisplayOptions_ALL)
        {
            returnString.append("Instance Name - " + this.InstanceName + "\n ");
        }
        Iterator<ConfigFile> itr = this.configFilesList.iterator();
        while (itr.hasNext())
        {
            ConfigFile cf = itr.next();
            if (cf.valid == false || displayOp == Const.DisplayOptions_ALL)
            {
                returnString.append(cf.key + " - " + cf.comment + "\n ");
            }
        }
        return returnString.toString();
    }
    

    /**
     * Adds the instance name and every invalid config file to the given message context.
     */
    public void printStatus(MessageContext messageContext)
    {
        // The instance name is added only when this list failed, and then one trace message for
        // each invalid file.
        StringBuffer returnString = new StringBuffer();
        if (this.valid == false)
        {
            messageContext.add(new TraceMessage("Instance Name - " + this.InstanceName));
        }
        Iterator<ConfigFile> itr = this.configFilesList.iterator();
        while (itr.hasNext())
        {
            ConfigFile cf = itr.next();
            if (cf.valid == false)
            {
                messageContext.add(new TraceMessage(cf.key + " - " + cf.comment + "\n "));
            }
        }
    }
}
