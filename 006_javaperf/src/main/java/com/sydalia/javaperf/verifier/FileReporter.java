/*
 * Writes reporter output to a file that is opened, and overwritten, when the reporter is built.
 * Only the file's name, without its directory, is kept for getFileName.
 */
package com.sydalia.javaperf.verifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 Utility for reporting verifier information
 to a file
 */
public class FileReporter extends BaseReporter {
    public FileReporter(VerifierContext vCntx, File outputFile) throws FileNotFoundException {
        super(new FileOutputStream(outputFile), vCntx);
        fileName = outputFile.getName();
    }

    public String getFileName() {
        return fileName;
    }

    private String fileName;
}
