/*
 * Writes records to one output file per handler, and subclasses supply the actual writer through
 * openWriter, writeHeader and closeWriter. init fixes the output directory, field order, column
 * titles, header flag, name builder and parser manager from configuration. The copy constructor
 * passes these to a new handler that has no file open. A subclass's first writeRecord picks
 * outputFile from the record and calls openFile, and later calls reuse the open writer. A file
 * ends in signFile, which closes it and creates an empty sign file beside it, or in deleteFile,
 * which closes and removes it; both clear outputFile so the next record starts a new file.
 */
package com.sydalia.api.dataloader.outputmanager.filehandlerimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.FileNameBuilder;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.outputparser.OutputParserManager;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileCleanupUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractFileHandler implements FileHandler {

    protected File              outputFile; // the file to write in
    protected String            outputDirectory; // the output directory

    /**
     * Age limit in milliseconds passed to the leftover-file cleanup; the default is 86400000, one
     * day.
     */
    protected long              leftedFileReadyForDeletePeriod;

    /**
     * Record field names in output order, parallel to columnNames: index i in both arrays
     * describes the same column.
     */
    protected String[]          recOrder;
    protected String[]          columnNames; // the titles of the columns and their order
    protected boolean           includeHeader;

    protected FileNameBuilder   fileNameBuilder;
    protected OutputParserManager parserManager;

    protected AbstractFileHandler() {
    }

    /**
     * Copies configuration only, and outputFile stays null so the copy opens its own file on its
     * first write. The arrays, name builder and parser manager are shared by reference with the
     * source handler.
     */
    protected AbstractFileHandler(AbstractFileHandler other) {
        outputDirectory = other.outputDirectory;
        recOrder = other.recOrder;
        columnNames = other.columnNames;
        includeHeader = other.includeHeader;
        fileNameBuilder = other.fileNameBuilder;
        parserManager = other.parserManager;
        leftedFileReadyForDeletePeriod  = other.leftedFileReadyForDeletePeriod;
    }

    public void init(Conf config) throws Exception {
        this.outputDirectory = config.getString("output-directory");
        this.leftedFileReadyForDeletePeriod = config.getLong("lefted-files-delete-period", 86400000L);
        parserManager = (OutputParserManager) InstanceFactory.newInstance(config.getConf("parser"));

        fileNameBuilder = (FileNameBuilder) InstanceFactory.newInstance(config.getConf("file-name-builder"));

        this.includeHeader = config.getBoolean("record-name-in-title", true);

        // Each "field" entry gives a record field name and its printed title, and both arrays keep
        // the configured order. Three entries give two arrays of length three with matching
        // indexes.
        List<Conf> fields = config.getConf("fields-order").getConfsList("field");
        this.recOrder = new String[fields.size()];
        this.columnNames = new String[fields.size()];
        Conf element = null;
        int listSize = fields.size();
        for (int i = 0; i < listSize; i++) {
            element = fields.get(i);
            columnNames[i] = fields.get(i).getString("print-name");
            recOrder[i] = element.getString("name");
        }
    }

    protected abstract void openWriter() throws IOException;
    protected abstract void closeWriter() throws IOException;
    protected abstract void writeHeader() throws IOException;

    /**
     * Opens the writer and, when enabled, writes the header once per file before any record. If
     * either step fails the writer is closed so no half-open stream remains, and the first
     * IOException is the one wrapped and thrown.
     */
    protected void openFile() throws OutputterException {
        try {
            openWriter();
            if (includeHeader) {
                writeHeader();
            }
        }
        catch (IOException ioex) {
            try {
                closeWriter();
            } catch (IOException ioe) {
                //we got an exception already
            }
            throw new OutputterException(ioex);
        }
    }

    /**
     * Closing first flushes the buffered data to the file before the sign file appears. With no
     * current file only the close happens. Clearing outputFile makes the next writeRecord choose a
     * new file name.
     */
    public void signFile() throws OutputterException  {
        try {

            closeWriter();
            if(outputFile == null)
                return;

            File signFile = new File(fileNameBuilder.getSignFileName(outputFile.getAbsolutePath()));
            // createNewFile leaves an existing sign file in place, and its return value is not
            // checked.
            signFile.createNewFile();
            outputFile = null;
        }
        catch (IOException ioex) {
            throw new OutputterException(ioex);
        }
    }

    public void closeFile() throws IOException {
        closeWriter();
    }

    /**
     * Closes the writer before deleting the file; outputFile is cleared even when it was already
     * null.
     */
    public void deleteFile() throws IOException {
        closeWriter();
        if(outputFile != null)
          outputFile.delete();
        outputFile = null;
    }

    public String getFileName(Record rec) {
        return fileNameBuilder.getDataFileName(rec);
    }

    public void writeRecord(Collection<Record> records) throws OutputterException {
        for (Iterator<Record> it = records.iterator(); it.hasNext();) {
            writeRecord(it.next());
        }
    }

    /**
     * Writes every record and then closes the writer, but keeps outputFile, so a later write
     * reopens the same path.
     */
    public void writeRecordAndClose(Collection<Record> records) throws OutputterException {
        writeRecord(records);
        try {
            closeWriter();
        }
        catch (IOException ioex) {
            throw new OutputterException(ioex);
        }
    }


    /**
     * Makes two sweeps of the output directory with the data and sign extensions in swapped roles,
     * both using the configured age; FileCleanupUtil decides which files count as leftovers. The
     * handler argument is not used.
     */
    public void fileCleanUp(Object handler) {
      FileCleanupUtil.deleteLeftedFiles(
          getOutputDirectory(), fileNameBuilder.getDataFileExt(),
          fileNameBuilder.getSignatureFileExt(), leftedFileReadyForDeletePeriod);

      FileCleanupUtil.deleteLeftedFiles(
          getOutputDirectory(), fileNameBuilder.getSignatureFileExt(),
          fileNameBuilder.getDataFileExt(), leftedFileReadyForDeletePeriod);
    }

    public void signRecords() throws OutputterException {
        signFile();
    }


    public void deleteRecords() throws IOException {
        deleteFile();
    }


    public void finalizeWriting() throws OutputterException {
        try {
            closeFile();
        }
        catch (IOException ioex) {
            throw new OutputterException(ioex);
        }
    }

    protected String getOutputDirectory() {
      return outputDirectory;
    }
}
