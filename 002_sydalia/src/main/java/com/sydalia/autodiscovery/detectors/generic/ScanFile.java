/*
 * Runs a files probe through the probes manager and, for each run, reports under the local
 * property "_fileName" the actual name the probe result gives for the configured file name, after
 * an optional folder is prepended. run0 reads the probe result that the base class stores after
 * runProbe0. The same object also keeps the last parsed XML tree and its file name, so repeated
 * calls for one file parse it only once.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.FilesProbeParams;
import com.sydalia.autodiscovery.probes.FilesProbeResult;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.XMLUtils;

import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 *
 * This class handles a ScanFile command element
 * 
 * 
 */
public class ScanFile extends AbstractProbeCommand {

    /**
     * Marked as a collection parameter in initMetaData and joined with FOLDER in getFileName.
     */
    public static final String FILE_NAME = "name";
    public static final String FOLDER = "folder";

    /**
     * Registered as a local output property in the constructor and returned by getLocalProperties,
     * so it is set per instance and not as a regular output.
     */
    private static final String ACTUAL_FILE_NAME_PROPERTY = "_fileName";

    private static final String[] LOCAL_PROPERTIES = { ACTUAL_FILE_NAME_PROPERTY };

    // Cache members
    private Element m_lastFileRootElement = null;
    /**
     * Paired with m_lastFileRootElement; together they hold the last parsed tree and the name it
     * was parsed under.
     */
    private String m_lastFileName = null;

    public ScanFile(AbstractCommand parentCommand, Element commandElement,
            int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
        addLocalOutputProperty(ACTUAL_FILE_NAME_PROPERTY,true);
    }

    protected void initMetaData(Element commandElement) {
        super.initMetaData(commandElement);
        m_paramsMetaData.setParamIsCollection(FILE_NAME,true);
    }

    /**
     * Joins the folder and the name with one slash: folder "/etc" and name "hosts" give
     * "/etc/hosts", and "/etc/" gives the same result. Only a trailing '/' is checked, so any
     * other folder gets a '/' added. With no folder, the name is returned unchanged.
     */
    public String getFileName() {
        String fileName = getParam(FILE_NAME);
        String folder = getParam(FOLDER);

        if(folder != null) {
            if(folder.endsWith("/"))
                fileName = folder + fileName;
            else
                fileName = folder + "/" + fileName;
        }
     
        return fileName;
    }

    protected ProbeParams createProbeParams() {
        ProbeParams probeParams =  new FilesProbeParams();
        return probeParams;
    }

    protected void updateProbeParams(ProbeParams probeParams) { //***Currently Non Used***
    }

    protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
        CommandOutput commandOutput = getNewCommandOutput();

        // Handle local properties
        FilesProbeResult filesProbeResult = (FilesProbeResult)getProbeResult();
        // Without a probe result, the returned output is still non-null but holds no local
        // property.
        if(filesProbeResult != null) {
        String fileName = getFileName();
        String actualFileName = filesProbeResult.getActualFileName(fileName);
        commandOutput.addCurrInstanceLocalProperty(ACTUAL_FILE_NAME_PROPERTY, actualFileName);
        }
        return commandOutput;
    }

    protected ProbeResult runProbe0(ProbesManager probesManager,
            ProbeParams probeParams) throws ADException {
        ProbeResult probeResult = probesManager.getFilesProbeResult((FilesProbeParams)probeParams);
        return probeResult;
    }

    // === Extra Functionality Methods ===

    // Keeps a reference to the last parsed file, so that several ScanFile
    // commands on the same file don't parse it again.
    public Element getParsedXMLFile(String fileName, String fileContent)
            throws IOException,JDOMException {
        // A hit is decided by name alone, so a different fileContent passed under the cached name
        // returns the old tree. fileName must not be null because equals is called on it.
        if ((m_lastFileRootElement != null)
                && (fileName.equals(m_lastFileName))) {
            return m_lastFileRootElement;
        }

        // The name is stored after parsing; if parsing throws, the cache still holds the
        // previous file's name and tree.
        m_lastFileRootElement = XMLUtils.loadElementFromString(fileContent, true);
        m_lastFileName = fileName;
        return m_lastFileRootElement;
    }

    protected String[] getLocalProperties() {
        return LOCAL_PROPERTIES;
    }

    public String getProbeMessageCode() {
        return "ad-files-probe";
    }
}
