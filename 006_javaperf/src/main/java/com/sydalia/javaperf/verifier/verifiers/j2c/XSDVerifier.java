/*
 * Checks that each server listed in the J2EE config's servers.xml has an instrumenter config list
 * that passes schema validation, along with every config file that list names. verify() reads
 * servers.xml, builds one InstrumenterConfigList per server element and asks it to validate itself
 * and its files, recording a trace line per server. The static configFilesCache is shared with
 * InstrumenterConfigList, so a file referenced by several servers is validated once per verifier
 * instance. When any server fails, PrintStatus adds the failing entries, while parse and IO errors
 * become coded error messages.
 */
package com.sydalia.javaperf.verifier.verifiers.j2c;

import com.sydalia.javaperf.verifier.AbstractVerifier;
import com.sydalia.javaperf.verifier.VerifierException;
import com.sydalia.javaperf.verifier.diagnostics.ErrorMessage;
import com.sydalia.javaperf.verifier.diagnostics.TraceMessage;
import com.sydalia.javaperf.verifier.verifiers.j2c.xsdValid.ConfigFile;
import com.sydalia.javaperf.verifier.verifiers.j2c.xsdValid.Const;
import com.sydalia.javaperf.verifier.verifiers.j2c.xsdValid.InstrumenterConfigList;
import com.sydalia.javaperf.verifier.verifiers.j2c.xsdValid.OnlyUsageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class XSDVerifier extends AbstractVerifier
{

    private ArrayList<InstrumenterConfigList> ICLList = new ArrayList<InstrumenterConfigList>();
    /**
     * Keyed by the resolved config file path, and read and filled by
     * InstrumenterConfigList.validateServer.
     */
    public static HashMap<String, ConfigFile> configFilesCache;
    private int displayOp;

    /**
     * @throws OnlyUsageException
     * @throws FileNotFoundException
     */
    public XSDVerifier() throws FileNotFoundException, OnlyUsageException
    {
        // Replaces the shared cache, so a new verifier revalidates every file instead of reusing
        // verdicts from an earlier instance.
        configFilesCache = new HashMap<String, ConfigFile>();
        displayOp = Const.DisplayOptions_ALL;
    }

    @Override
    public boolean verify() throws VerifierException
    {
        boolean result = false;
        try
        {
            boolean errorsExist = false;

            // Resolves to <j2ee home>/config/servers.xml; a missing or malformed file ends in the
            // IOException or JDOMException handler below.
            Document ServersDocument = new SAXBuilder().build(new File(verifierContext.getIndepthJ2EEHome(), Const.J2EEConfigFolder + Const.XML_Servers));

            List serversList = ServersDocument.getRootElement().getChildren();

            for (Iterator serversIterator = serversList.iterator(); serversIterator.hasNext();)
            {
                Element serverElem = (Element) serversIterator.next();
                // Each server element needs name and path children: if one is absent, getChild
                // returns null and the NullPointerException leaves verify, though the finally
                // block still records a false result.
                String ServerName = serverElem.getChild("name").getTextTrim();
                String ServerPath = serverElem.getChild("path").getTextTrim();

                // The list file sits in the server's own path, while its schema is the shared one
                // under <j2ee home>/config.
                InstrumenterConfigList icl = new InstrumenterConfigList(ServerPath + Const.fs + Const.XML_InstrumenterConfigList_FileName, verifierContext.getIndepthJ2EEHome() + Const.fs
                        + Const.J2EEConfigFolder + Const.XSD_InstrumenterConfigList_FileName, ServerName);
                if (!icl.validateServer(verifierContext))
                {
                    errorsExist = true;
                    messageContext.add(new TraceMessage(ServerName + " or one of its file did not pass xsd verifications"));
                } else
                {
                    messageContext.add(new TraceMessage(ServerName + " passed xsd verifications"));
                }
                // Kept whether or not the server passed, so PrintStatus can walk all servers and
                // pick out the invalid entries.
                ICLList.add(icl);
            }

            if (!errorsExist)
            {
                messageContext.add(new TraceMessage("All JVM directories pass xsd verification successfully file"));
                result = true;
            } else
            {
                result = false;
                PrintStatus();
            }

        } catch (IOException ex)
        {
            ErrorMessage error = new ErrorMessage("J2C001");
            error.putStackTrace("stacktrace", ex);
            messageContext.add(error);
            result = false;
        } catch (JDOMException ex)
        {
            ErrorMessage error = new ErrorMessage("J2C002");
            error.putStackTrace("stacktrace", ex);
            messageContext.add(error);
            result = false;
        } finally
        {
            // Runs on every exit path, so the message context's result matches the value returned,
            // and stays false when an exception escapes.
            messageContext.setResult(result);
        }
        return result;
    }

    public void PrintStatus()
    {
        StringBuffer returnString = new StringBuffer();
        Iterator<InstrumenterConfigList> itr = ICLList.iterator();
        while (itr.hasNext())
        {
            itr.next().printStatus(messageContext);
        }
    }

}
