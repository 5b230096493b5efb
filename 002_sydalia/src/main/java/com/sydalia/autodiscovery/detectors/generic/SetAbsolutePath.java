/*
 * Builds an absolute path from a file name and a comma-separated folder parameter and outputs it
 * as a property of the current instance. When FileUtils finds a prefix on the file name, the name
 * is used as it is. Otherwise the first folder is joined to the name with the target OS's path
 * delimiter.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.shared.util.FileUtils;

import org.jdom.Element;

public class SetAbsolutePath extends AbstractCommand {

    public static final String FOLDER = "folder";
    public static final String FILE = "file";
    
    public SetAbsolutePath(AbstractCommand parentCommand, Element commandElement,int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
    }

    protected void initMetaData(Element commandElement) {
        super.initMetaData(commandElement);
        m_paramsMetaData.setParamIsCollection(FOLDER,true);
    }

    public CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex){

        CommandOutput commandOutput = null;
        String origFileName = getParam(FILE);
        String foldersParam = getParam(FOLDER);
        // Only the first entry is used: with folders "/opt/a,/opt/b" and file "conf.xml" on a
        // non-windows target, the result is "/opt/a/conf.xml".
        String[] folders = foldersParam.split(",");
        
        String absolutePath = null;
       
        String filePrefix = FileUtils.getFilePrefix(origFileName);
        if (filePrefix.equals("")){
            if(folders.length>0){
                String pathDelim;
                // The match is exact and case-sensitive; any other OS type uses "/".
                if ("windows".equals(targetOSType)){
                    pathDelim = "\\";
                }
                else{
                    pathDelim = "/";
                }
    
                if(folders[0].endsWith(pathDelim)){
                    absolutePath = folders[0] + origFileName;
                }
                else{
                    absolutePath = folders[0] + pathDelim + origFileName;
                }
            }
        }else{
            absolutePath = origFileName;
        }

        if(absolutePath!=null){
            commandOutput = getNewCommandOutput();
            commandOutput.addCurrInstanceProperties(new String[]{absolutePath});
        }
        return commandOutput;
    }

}
