package com.sydalia.api.dataloader.inputmanagement.rowset;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.inputmanagement.AbstractFileStateWrapper;
import com.sydalia.api.dataloader.inputmanagement.RecordProcessor;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a rowset XML data file, optionally gzip-compressed, and hands the reader to a
 * RecordProcessor one row at a time. The record processor must be a RowsetRecordProcessor, because
 * getReader casts it to one to load the column order.
 */
public class RowsetFileStateWrapper extends AbstractFileStateWrapper
{
    protected XMLStreamReader reader;
    protected boolean isGzip;

    private boolean isOK = true;

    /**
     * Both streams are kept as fields so that close can release them. When the file is not gzip
     * they refer to the same stream, so close on the second is a repeat close of an already closed
     * stream.
     */
    InputStream finalInputStream = null;

    FileInputStream initialInputStream = null;

    /**
     * Constructs new RowsetFileStateWrapper with given parameters
     *
     * @param dataFileExteIn - the data file extension
     * @param signatureFileExtIn - the signature file extension
     * @param stateFileExtIn - the state file extension
     * @param errorFileExtIn - the error file extension
     * @param oldFileExtIn - the archive file extension
     * @param inputEncodingIn - the input file encoding
     * @param deleteFilesIn - value indicating files should be removed
     * @param deleteErrorFilesIn - value indicating error files should be removed
     * @param errorFilesDirIn - the directory in which error files should be stored
     * @param recordProcessorIn - the RecordProcessor
     * @param outputMaxFilesIn - the archive maximum number of files
     * @param outputMaxDirSizeIn - the archive maximum size
     * @param fileDirPathIn - the datafile directory
     * @param isGzipIn - value flag
     */
    public RowsetFileStateWrapper(String dataFileExteIn, String signatureFileExtIn, String stateFileExtIn,
            String errorFileExtIn, String oldFileExtIn, String inputEncodingIn, boolean deleteFilesIn,
            boolean deleteErrorFilesIn, String fileDirPathIn, RecordProcessor recordProcessorIn,
            long outputMaxFilesIn, long outputMaxDirSizeIn, String errorFilesDirIn, boolean isGzipIn,
            String debugFilesDirIn, String debugFileExtIn, boolean deleteDebugFilesIn) {

        super(dataFileExteIn, signatureFileExtIn, stateFileExtIn,
                errorFileExtIn, oldFileExtIn, inputEncodingIn,
                deleteFilesIn, deleteErrorFilesIn, fileDirPathIn,
                recordProcessorIn, outputMaxFilesIn, outputMaxDirSizeIn,
                errorFilesDirIn, debugFilesDirIn, debugFileExtIn, deleteDebugFilesIn);

        this.isGzip = isGzipIn;
    }

    /**
     * Constructs new <code>FileStateWrapper</code>. The object is initalized with default values
     *
     */
    public RowsetFileStateWrapper() {
    }

    /**
     * Initialize the class.<br>
     * Calls the superclass <code>init</code> method and initializes
     * members from the configuration object.
     *
     * @param conf - object contais all initialization values.
     *
     */
    public void init(Conf conf)
    {
        // Allow the superclass to initialize itself from the configuration object first
        super.init(conf);
        // When the key is missing the data file is assumed to be gzip-compressed. Plain files then
        // need "is-gzip" set to false, or opening the GZIPInputStream fails and the file is marked
        // not OK.
        isGzip = conf.getBoolean("is-gzip", true);
    }

    /**
     * The copy takes the configured values, including isGzip, but not the per-file state. The
     * reader, the streams and isOK all start fresh in the new wrapper.
     */
    public AbstractFileStateWrapper createNew()
    {
        return new RowsetFileStateWrapper(this.dataFileExt, this.signatureFileExt,
                this.stateFileExt, this.errorFileExt, this.oldFileExt, this.inputEncoding,
                this.deleteFiles, this.deleteErrorFiles, this.fileDirPath, this.recordProcessor,
                this.outputMaxFiles, this.outputMaxDirSize, this.errorFilesDir, this.isGzip, this.debugFilesDir, this.debugFileExt, this.deleteDebugFiles);
    }

    /**
     * Check is there anything in data file to read.
     *
     * @return values indicates that we can process more record from data file
     *
     * NOTE: in case this method is called on non-readable data stream, the behavior is undefined
     */
    public boolean hasNext()
            throws Exception
    {
        // This only tests whether the reader sits on a row start element. It advances nothing, so
        // calling it repeatedly is harmless.
        return recordProcessor.hasNext(reader);
    }

    /**
     * Reads one <b>record</b> from the data file.<br>
     * To process a record, the method calls <code>process</code> method of the <code>RecordProcessor</code>
     *
     *
     * @return a <code>Record</code> object that was created by reading from the data file
     *
     * @exception Exception if an error occurs during processing
     *
     * NOTE: in case this method is called on non-readable data stream, the behavior is undefined
     */
    public Record process()
            throws Exception
    {
        try
        {
            // The count goes up before processing, so a record that throws is still counted.
            recordNumber++;
            Record r = recordProcessor.process(reader);

            return r;
        }
        catch (XMLStreamException e)
        {
            Logger.severe("9010166", null, new Object[]{e});

            throw e;
        }
    }

    /**
     * Manage the processing of a datafile.<br>
     * If the super class succeeded and produce the managed file, the method initalizes the reader class.
     *
     * @param file object represnt the datafile.
     *
     */
    public void manage(File file)
            throws Exception
    {
        // Call the superclass to check the file is valid and needs processing
        super.manage(file);

        // managedFile stays null when the superclass decides the file needs no processing. In that
        // case no reader is opened.
        if (managedFile != null)
        {
            // There may be something to process, so create the reader
            reader = getReader();
        }
    }

    /**
     * Returns a value indicating if we should continue with process this file *
     *
     * @return true if we should continue with process this file *
     */
    public boolean fileOK()
    {
        return isOK;
    }

    /**
     * Closes reader if it was opened and set the <code>reader</code> to null.<br>
     *
     */
    protected void closeReader()
    {
        try
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            reader = null;
        }
    }

    /**
     * Close errors are swallowed so that close can go on to release the remaining resources.
     * Setting the parameter to null does not clear the caller's field.
     */
    protected void closeStream(InputStream is)
    {
        try
        {
            if (is != null)
            {
                is.close();
            }
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            is = null;
        }
    }

    /**
     * Close the readers and the file stream.
     * AbsrtactSttateWrapper.close() is called at the first line of this method.
     */
    public void close()
    {
        // Allow the superclass to tidy up
        super.close();

        // Close the reader
        closeReader();

        // The outer stream is closed before the underlying file stream. When they are the same
        // object, the second call only closes it again.
        closeStream(finalInputStream);
        closeStream(initialInputStream);
    }

    /**
     * Create and initialize an opened reader from the data file represents by the <code>managedFile</code> member.<br>
     *
     * @return the created reader.
     *
     */
    public XMLStreamReader getReader()
    {
        String readerCreationErrorCode = "9010021";

        // The data file is derived from the managed (signature) file by swapping the signature
        // extension for the data extension.
        File dataFile = getFileFromTok(managedFile, signatureFileExt, dataFileExt);

        try
        {
            if (dataFile.exists() == true)
            {
                initialInputStream = new FileInputStream(dataFile);

                if (isGzip)
                {
                    finalInputStream = new GZIPInputStream(initialInputStream);
                }
                else
                {
                    finalInputStream = initialInputStream;
                }

                // The configured inputEncoding is used when set; otherwise the platform default
                // encoding is used.
                InputStreamReader isReader = (inputEncoding != null)
                        ? new InputStreamReader(finalInputStream, inputEncoding)
                        : new InputStreamReader(finalInputStream);
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                // Do not resolve external entities from the data file
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                // initColumnsOrder consumes the header up to the first row or the end of columns.
                // It must run before the reader is returned, so that hasNext sees the first row.
                XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(isReader);

                ((RowsetRecordProcessor) recordProcessor).initColumnsOrder(xmlStreamReader);

                return xmlStreamReader;
            }
            else
            {
                // A missing data file is not logged. The method returns null and only fileOK
                // reports the problem.
                isOK = false;
            }
        }
        catch (Exception e)
        {
            // Every failure while opening, including a missing columns header, lands here. The
            // streams opened so far stay in the fields and are released by close.
            isOK = false;

            Logger.severe(readerCreationErrorCode, dataFile.getAbsolutePath(), e);
        }

        return null;
    }


}
