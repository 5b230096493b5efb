/*
 * Builds a self-extracting archive for a target OS by running the external psin_fm tool from the
 * local infra/bin directory. The tool's combined output is searched for a success marker, and its
 * absence is turned into an exception.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.zip.EnhancedZipFile;

public class SelfExtract
{
    public static final String FM_SUCCESS = "Successfully completed";
    public static void createSelfExtract(OsType targetOs, String zipFileName, String selfExtractFileName) throws PssInternalException
    {
        LocalOsDetails os = new LocalOsDetails();
        String infraBin = ".";
        // The binary directory is relative to the working directory. On an OS whose separator is
        // "/", it comes out as "./infra/bin/".
        infraBin += os.getPathSeparator() + "infra" +  os.getPathSeparator() + "bin" + os.getPathSeparator();
        String zip = EnhancedZipFile.getZipUtil();
        String unzip = EnhancedZipFile.getUnZipUtil();
        // Arguments in order: the mode flag, the target OS unzip stub, the input zip, the output
        // file, then the zip and unzip utilities. They are joined with single spaces.
        String commandLine = infraBin + "psin_fm" + os.getBinaryExtension() + " -selfextractnorsa ./products/i3fp/fm" + "/" + targetOs.getPackageName() + "/pssunzip" + targetOs.getOsFlavor().getBinaryExtension()
                    + " " + zipFileName
                    + " " + selfExtractFileName
                    + " " + zip
                    + " " + unzip;
                    
        CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
        command.run();
        
        String result = command.getAllResult();
        

        // Success is judged only by this text appearing somewhere in the output. When it is
        // missing, the full output goes into the message and the command line is attached for the
        // log.
        if (!result.contains(FM_SUCCESS))
        {
            InfraException exception = new InfraException(null,"create self extract failed, result is: " + result);
            exception.addLogAdditionalParameter(commandLine);
            throw exception;
        }
    }
}
