package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import org.jdom.Element;

/**
 * Base class for commands that need to get the absolute name of the files 
 * scanned by their parent command.
 *
 */
public abstract class AbstractScanFileChild extends AbstractCommand
										implements ProbeCommandChild{ 

     
	public static final String ABSOLUTE_FILE_NAME = "fileName";
	
	public AbstractScanFileChild(AbstractCommand parentCommand,
						        Element commandElement,int commandChildIndex)
        															throws GenericDetectorException {
		super(parentCommand, commandElement,commandChildIndex);        
	}
	
	protected void initMetaData(Element commandElement){
		super.initMetaData(commandElement);
		// This needs the parent's templates, which are already built because the parent's
		// initMetaData runs before its initChildren.
		String absoluteFileNameTemplate = getAbsoluteFileNameTemplate();
        if (absoluteFileNameTemplate != null){
            // The param is marked as a collection, so files whose placeholders cannot be bound are
            // dropped instead of failing the command.
            addParamMetaData(ABSOLUTE_FILE_NAME, absoluteFileNameTemplate, true);
        }	        
	}
	
	/**
	 * Indicates how we update a ProbeParam with our info.
	 * @param runParams
	 */
    public abstract void updateProbeParams(ProbeParams runParams);
    
    /**
     * Returns the absolute file name of the current file, based on the fileName parameter
     * of the current ProbeCommandChild.
     * @return String
     */
    public String getAbsoluteFileName(){
    	String absoluteFileName = getParam(AbstractScanFileChild.ABSOLUTE_FILE_NAME);
    	return absoluteFileName;
    }
    
    /**
     * Returns a template of the absolute file names, built from the parent's
     * name and folder template params. 
     * @return String of the absolute file names, separated by commas.
     */
    private String getAbsoluteFileNameTemplate(){
		// Returns null when the parent has no "name" template; with no "folder" template that null
		// is returned as is.
		String fileNameTemplate = m_parentCommand.getTemplateParam("name");
		String folderTemplate = m_parentCommand.getTemplateParam("folder");
    	if (folderTemplate != null){
    		// For example, folder "/etc" and name "a.conf,b.conf" give "/etc/a.conf,/etc/b.conf".
    		String[] fileNamesTemplate = StringUtils.stringToArray(fileNameTemplate, ",");
    		String[] absoluteFileNamesTemplate = new String[fileNamesTemplate.length];
    		for (int i = 0; i < fileNamesTemplate.length; i++){
    			if (folderTemplate.endsWith("/")){
    				absoluteFileNamesTemplate[i] = folderTemplate + fileNamesTemplate[i];
    			}else{
    				absoluteFileNamesTemplate[i] = folderTemplate + "/" + fileNamesTemplate[i];
    			}
    		}
    		fileNameTemplate = StringUtils.getConcatenatedString(absoluteFileNamesTemplate, ",");
    	}
    	return fileNameTemplate;
    }
}
