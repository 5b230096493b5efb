package com.sydalia.api.dataloader.inputmanagement.xml;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.inputmanagement.AbstractFileStateWrapper;
import com.sydalia.api.dataloader.inputmanagement.GlobalDataManager;
import com.sydalia.api.dataloader.inputmanagement.RecordProcessor;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a hierarchical XML data file through an XmlRecordProcessor. The file's root element is
 * kept as the root record and published through GlobalDataManager.
 */
public class XmlFileStateWrapper extends AbstractFileStateWrapper
{
    private XMLStreamReader reader;
    private boolean isOK = true;
    private String skipRecordMethod;
    private Record rootRecord;
    private boolean skipRootRecordStepManager;
    private FileInputStream inputStream;

    /**
     * Constructs new XmlFileStateWrapper with given parameters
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
     * @param skipMethod - the record jumping method
     * @param skipRootRecordStepMgr - value indicating if step managers attached to the root 
     *                                record should be skipped
     */
    public XmlFileStateWrapper(String dataFileExteIn, String signatureFileExtIn,
            String stateFileExtIn, String errorFileExtIn, String oldFileExtIn,
            String inputEncodingIn, boolean deleteFilesIn, boolean deleteErrorFilesIn,
            String fileDirPathIn, RecordProcessor recordProcessorIn, long outputMaxFilesIn,
            long outputMaxDirSizeIn, String errorFilesDirIn, String skipMethod, boolean skipRootRecordStepMgr,
            String debugFilesDirIn, String debugFileExtIn, boolean deleteDebugFilesIn) {

        super(dataFileExteIn, signatureFileExtIn, stateFileExtIn,
                errorFileExtIn, oldFileExtIn, inputEncodingIn,
                deleteFilesIn, deleteErrorFilesIn, fileDirPathIn,
                 recordProcessorIn, outputMaxFilesIn, outputMaxDirSizeIn,
                errorFilesDirIn,debugFilesDirIn,debugFileExtIn,  deleteDebugFilesIn);

        this.skipRecordMethod = skipMethod;
        this.skipRootRecordStepManager = skipRootRecordStepMgr;

    }

    /**
     * Constructs new <code>XmlFileStateWrapper</code>. The object is initalized with default values
     *
     */
    public XmlFileStateWrapper() {

    }

    public AbstractFileStateWrapper createNew()
    {
        return new XmlFileStateWrapper(this.dataFileExt, this.signatureFileExt,
                this.stateFileExt, this.errorFileExt, this.oldFileExt, this.inputEncoding,
                this.deleteFiles, this.deleteErrorFiles, this.fileDirPath, this.recordProcessor,
                this.outputMaxFiles, this.outputMaxDirSize, this.errorFilesDir, 
                this.skipRecordMethod, this.skipRootRecordStepManager, 
                this.debugFilesDir, this.debugFileExt, this.deleteDebugFiles);
    }

    /**
     * Initialize the class.<br>
     * Calls the superclass <code>init</code> method and initializes
     * members from the configuration object.
     *
     * @param configuration - object contais all initialization values.
     *
     */
    public void init(Conf configuration)
    {
        // Allow the superclass to initialize itself from the configuration object first
        super.init(configuration);
        // With an empty method, a failed record is not skipped over. The exception is only logged
        // and rethrown.
        this.skipRecordMethod = configuration.getString("skip-record-method", "");
        this.skipRootRecordStepManager = configuration.getBoolean("skip-root-record-step-manager", true);

    }

    public void manage(File file)
            throws Exception
    {
        // Call the superclass to check the file is valid and needs processing
        super.manage(file);

        if (managedFile != null)
        {
            reader = getReader();

            // The reader is positioned on the first record only when opening succeeded. A missing
            // file leaves the reader null.
            if (fileOK())
            {
                stepToRecord();
            }
        }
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

        return recordProcessor.hasNext(reader);

    }

    /**
     * Reads one <b>record</b> from the data file.<br>
     * To process a record, the method calls <code>process</code> method of <code>XmlRecordProcessor</code>
     *
     *
     * @return a <code>Record</code> object that was created by reading from the data file
     *
     * @exception Exception if an error occurs during processing
     *
     * NOTE: in case this method is called on non-readable data stream, the behavior is undefined
     */
    public Record process() throws Exception
    {

        try
        {

            recordNumber++;

            XmlRecordProcessor xmlRecordProcessor = (XmlRecordProcessor)recordProcessor;
            Record rec = xmlRecordProcessor.process(reader);

            // A root record read here, rather than in getReader, replaces the root record
            // published globally.
            if (xmlRecordProcessor.isRootTag(rec.getRecordType()))
            {
                rootRecord = rec;
                GlobalDataManager.setGlobalData(rootRecord);
            }

            return rec;
        }
        catch (XMLStreamException e)
        {
            Logger.severe("9010166", null, new Object[]{e});

            throw e;

        }
        catch (Exception e)
        {

            // This is a reference comparison. It matches the "" literal from init, but a
            // configured empty string built at runtime would still trigger a jump.
            if(this.skipRecordMethod != "")
            {
                ((XmlRecordProcessor)this.recordProcessor).jumpToRecord(reader, this.skipRecordMethod);
            }
            Logger.severe("9010163", new Object[]{this.skipRecordMethod}, new Object[]{e});

            throw e;
        }

    }

    public Record getRootRecord()
    {

        return rootRecord;
    }

    /**
     * Create and initialize an opened reader from the data file represents by the <code>managedFile</code> member.<br>
     *
     * @return the created reader.
     *
     */
    public XMLStreamReader getReader()
    {
        // The data file is derived from the managed file by swapping the signature extension for
        // the data extension.
        File dataFile = getFileFromTok(managedFile, this.signatureFileExt, this.dataFileExt);

        try
        {
            if (dataFile.exists() == true)
            {
                FileInputStream fs = new FileInputStream(dataFile);
                this.inputStream = fs;
                // The configured encoding is applied here, unlike in the rowset reader. An unknown
                // encoding name raises an IOException and the file is marked not OK.
                InputStreamReader isr = new InputStreamReader(fs, this.inputEncoding);

                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                // Do not resolve external entities from the data file
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                XMLStreamReader localReader = xmlInputFactory.createXMLStreamReader(isr);

                ((XmlRecordProcessor)recordProcessor).initBeforeFileProcess();

                // Position the reader at the first xml element
                boolean foundRecord = false;
                // Scans forward to the first record element. If no record tag is ever found, the
                // reader is returned at the end of the document.
                while (localReader.hasNext() && (foundRecord == false))
                {
                    localReader.next();

                    if (localReader.getEventType() == XMLStreamConstants.START_ELEMENT)
                    {
                        String tagName = localReader.getName().toString();

                        XmlRecordProcessor xmlRecordProcessor = (XmlRecordProcessor)recordProcessor;
                        if (xmlRecordProcessor.isRootTag(tagName))
                        {
                            // In this mode the root element is consumed here and published
                            // globally, so its step managers never run. Otherwise the reader stops
                            // on the root and the root is processed as a normal record.
                            if(skipRootRecordStepManager)
                            {
                                try
                                {
                                    // Get the root record but do NOT run any step managers.
                                    rootRecord = xmlRecordProcessor.process(localReader);
                                    GlobalDataManager.setGlobalData(rootRecord);

                                    if (localReader.hasNext())
                                    {
                                        // After processing the root, the reader sits on a new
                                        // event. Its name is taken so the record tag check below
                                        // can stop on it. getName throws on events that have no
                                        // name, and that error is swallowed by the catch below.
                                        tagName = localReader.getName().toString();
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A failure while reading the root is only printed. The scan
                                    // continues and the root record may stay unset.
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                foundRecord = true;
                            }
                        }
                        if (xmlRecordProcessor.isOpenRecordTag(tagName))
                        {
                            foundRecord = true;
                        }
                    }
                }


                return localReader;
            }
            else
            {
                this.isOK = false;
            }
        }
        catch (IOException ioe)
        {
            this.isOK = false;

            // The file stream is closed on these failures.
            closeInputStream();
            Logger.severe("9010021", dataFile.getAbsolutePath(), ioe);
        }
        catch (XMLStreamException xse)
        {
            this.isOK = false;
            closeInputStream();

            Logger.severe("9010021", dataFile.getAbsolutePath() , xse);
        }

        return null;
    }

    /**
     * Close the reader.
     * AbsrtactSttateWrapper.close() is called at the first line of this method.
     */
    public void close()
    {
        // Allow the superclass to tidy up
        super.close();

        // Tidy up the reader
        try
        {
            if (this.reader != null)
            {
                this.reader.close();
            }

            this.reader = null;
        }
        catch (Exception e)
        {
            this.reader = null;
        }

        closeInputStream();
    }

    private void closeInputStream()
    {
        try
        {
            if (this.inputStream != null)
            {
                this.inputStream.close();
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            this.inputStream = null;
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

}
