/*
 * Turns an XML stream into records one at a time. Each process call starts on a record's opening
 * element and feeds its attribute values, text and CDATA to the parser registered under the
 * attribute or element name. The call stops when another record element opens or when a record
 * element closes. After a closing record tag, the reader is moved on to the next record element,
 * and closed record tags are reported to the hierarchy handler. The hierarchy handler also gets
 * each finished non-root record so it can set its depth. initBeforeFileProcess must run before the
 * first record of a file.
 */
package com.sydalia.api.dataloader.inputmanagement.xml;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypesManager;
import com.sydalia.api.dataloader.infra.record.recordTypes.XmlRecordTypeSettings;
import com.sydalia.api.dataloader.infra.record.recordTypes.XmlRecordTypesManager;
import com.sydalia.api.dataloader.inputmanagement.AbstractRecordProcessor;
import com.sydalia.api.dataloader.inputmanagement.InputManagementException;
import com.sydalia.api.dataloader.parser.ParserInterface;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Logger;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads records from an xml stream. A record starts at a record open tag; its attributes and text are parsed
 * into the record's fields. The hierarchy of nested records is tracked by the XmlHierarchyRecordIdsHandler,
 * which sets the depth of each finished record.
 */
public class XmlRecordProcessor extends AbstractRecordProcessor implements Configurable {

    protected XmlRecordTypeSettings recordTypeSettings;
    protected Record newRecord;
    /**
     * Read by startRecordProcess to become openedRecordType of the next process call;
     * isStartRecord and moveToNextRecord set it when they stop on a record element.
     */
    protected String nextRecordType = null;// Having meaning after record end event - the beginning of the next record.
    /**
     * Name of the latest start or end element seen by startRecordProcess or isStartRecord; text
     * and CDATA are parsed as the field of this name.
     */
    protected String openedElementName;
    /**
     * Set by createRecord only for non-root records; while it is null, closeElement and
     * finishRecord skip depth tracking.
     */
    protected XmlHierarchyRecordIdsHandler m_hierarchyHandler;
    
    /**
     * Whether openedElementName is a record type; on an end element it decides if the current
     * record ends there.
     */
    protected boolean isRecordTag;
    protected boolean endDocument;
    /**
     * False until the first event of a process call is handled, so isStartRecord does not take the
     * record's own opening tag as the start of the next record.
     */
    protected boolean processStarted;
    /**
     * Set once finishRecord has run in the current process call, so process does not finish the
     * record a second time.
     */
    protected boolean finished;
    /**
     * Type of the record being built; if it is a root type, finishRecord and closeElement return
     * at once.
     */
    protected String openedRecordType;
    /**
     * True from an end element until the next start element, so text between a closing tag and the
     * next tag is not parsed under the closed element's name.
     */
    protected boolean endTag;

    /**
     * A root tag is reported as no record here even when the manager also lists it as a record.
     */
    public boolean isOpenRecordTag(String rec) {
        if (((XmlRecordTypesManager) recordTypesManager).isRootTag(rec))
            return false;
        return recordTypesManager.isRecord(rec);
    }

    public boolean isRootTag(String rec) {
        return ((XmlRecordTypesManager) recordTypesManager).isRootTag(rec);
    }
    
    /**
     * The parser is looked up by the attribute or element name. With no parser, the value is
     * logged at fine level and dropped. Any parser exception becomes an InputManagementException
     * naming the field and value.
     */
    protected void parseField(XMLStreamReader reader, String name, Object value) throws Exception {

        ParserInterface pi = null;
        pi = recordTypeSettings.getParserManager().getParser(name);

        try {
            if (pi != null) {
                pi.parse(newRecord, value);
            } else {
                Logger.fine("9010046",new Object[] {name});
            }

        } catch (Exception e) {
            throw new InputManagementException("record processing error - input field: " + name + "value: "
                    + value);
        }

    }

    /**
     * Resets the record types manager and opens the file in the hierarchy id handler. Clearing
     * nextRecordType makes the first record of the file take its type from its own opening tag.
     */
    public void initBeforeFileProcess() {

        recordTypesManager.initBeforeFileProcess();

        XmlRecordTypesManager xmlRecordTypesManager = (XmlRecordTypesManager) recordTypesManager;
        XmlHierarchyRecordIdsHandler hierarchyHandler = xmlRecordTypesManager.getIdHandler();

        hierarchyHandler.openFile();
        nextRecordType = null;
    }

    protected void moveNext(XMLStreamReader reader) throws Exception {
        reader.next();
    }

    /**
     * The hierarchy handler is picked up only for non-root elements, so a root element leaves any
     * handler from an earlier record in place.
     */
    protected void createRecord() {
        recordTypeSettings = (XmlRecordTypeSettings) recordTypesManager.getRecordTypeSetting(openedElementName);
        newRecord = recordTypeSettings.getRecord();

        if (!isRootTag(openedElementName)){
            m_hierarchyHandler = ((XmlRecordTypesManager) recordTypesManager).getIdHandler();
        }            
            
    }

    /**
     * Skips ahead until a record element opens, leaving the reader on it with nextRecordType set,
     * or until the document ends. Record end tags passed on the way, starting with the one the
     * reader is on, go through closeElement; other start elements are logged at config level.
     */
    protected void moveToNextRecord(XMLStreamReader reader) throws Exception {

        while (reader.hasNext()) {

            if (reader.getEventType() == XMLEvent.START_ELEMENT) {
                String name = reader.getName().toString();
                if (recordTypesManager.isRecord(name)) {
                    nextRecordType = name;
                    // the first event of the next record(the element name determines the record type)
                    return;
                }
                Logger.config("9010165",name);
            }

            // should end here
            if (reader.getEventType() == XMLStreamConstants.END_DOCUMENT) {
                return;
            }

            if (reader.getEventType() == XMLEvent.END_ELEMENT) {
                if (recordTypesManager.isRecord(reader.getName().toString()))
                    closeElement();
            }

            moveNext(reader);
        }

    }

    // should never get START_DOCUMENT
    protected boolean processSingleRecordEvent(XMLStreamReader reader) throws Exception {

        // A true result makes the loop in process stop: this happens after a closing record tag or
        // at the end of the document, and every other handled event returns false.
        processStarted = true;

        switch (reader.getEventType()) {

            case XMLStreamConstants.START_ELEMENT: {
                endTag = false;
                // Only attributes are read on a start element; the element's text arrives in later
                // CHARACTERS or CDATA events.
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    String attributeName = reader.getAttributeName(i).toString();
                    Object attributeValue = reader.getAttributeValue(i);
                    parseField(reader, attributeName, attributeValue);
                }
            }
                break;

            case XMLStreamConstants.END_ELEMENT: {
                endTag = true;
                // isStartRecord has already set isRecordTag for this end element, so a closing
                // record tag finishes the record and moves the reader to the next record before
                // stopping.
                if (isRecordTag) {
                    finishRecord(openedRecordType);
                    finished = true;
                    moveToNextRecord(reader);
                    return true;
                }
            }
                break;

            case XMLStreamConstants.PROCESSING_INSTRUCTION: {
                // Processing instructions, comments, ignorable space, entity references and DTDs
                // are only reported, and only when FINEST logging is on; they add nothing to the
                // record.
                if (Logger.isLoggerLevelEnabled(Logger.FINEST)) {
                     Logger.warning("9010160", new Object[] {"PROCESSING_INSTRUCTION", reader.getPIData()});
                }
                 
            }
                break;

            case XMLStreamConstants.CHARACTERS:
            // Text after an end tag, such as indentation before the next tag, is skipped because
            // endTag is still true.
            if (! endTag)
                 parseField(reader, openedElementName, reader.getText());                    
                break;

            case XMLStreamConstants.CDATA: {
                    // CDATA is parsed whether or not an end tag came before it.
                    parseField(reader, openedElementName, reader.getText());
            }    
                break;

            case XMLStreamConstants.COMMENT: {
                if (Logger.isLoggerLevelEnabled(Logger.FINEST)) {
                    Logger.warning("9010160", new Object[] {"COMMENT", reader.getText()});
                }
            }
                break;

            case XMLStreamConstants.SPACE: {
                if (Logger.isLoggerLevelEnabled(Logger.FINEST)) {
                     Logger.warning("9010160", new Object[] {"SPACE", reader.getText()});
                }
            }
                break;

            case XMLStreamConstants.START_DOCUMENT: {
                throw new InputManagementException("unexcpected event while processing record - got START_DOCUMENT event");
            }

            case XMLStreamConstants.END_DOCUMENT: {
                // The record has not been finished at this point, so process finishes it after the
                // loop.
                return true;
            }

            case XMLStreamConstants.ENTITY_REFERENCE: {
                // read resolved text with reader.getText()
                if (Logger.isLoggerLevelEnabled(Logger.FINEST)) {
                    Logger.warning("9010160", new Object[] {"ENTITY_REFERENCE", reader.getText()});
                }
                    
            }
                break;

            case XMLStreamConstants.ATTRIBUTE: {
                // log as not supported
                 Logger.warning("9010161");
            }
                break;

            case XMLStreamConstants.DTD: {
                // log as not supported
                if (Logger.isLoggerLevelEnabled(Logger.FINEST)) {
                    Logger.warning("9010160", new Object[] {"DTD", reader.getText()});
                }
                    
            }
                break;

            default:
                // Event types with no case above, such as namespace or declaration events, abort
                // the record.
                throw new InputManagementException("unexcpected event while processing record - got "
                        + reader.getEventType() + " event");

        }

        return false;

    }

    protected boolean rootOpened() {
        return (isRootTag(openedRecordType));
    }

    /**
     * Reports openedElementName as closed to the hierarchy handler, except for root records and
     * before the handler reports any elements processed.
     */
    protected void closeElement() {

        if (rootOpened())
            return;

        if (m_hierarchyHandler != null && m_hierarchyHandler.elementsProccesed())
            m_hierarchyHandler.closeElement(openedElementName);
    }

    /**
     * Takes the element the reader is on as the opened element. When the previous call left
     * nextRecordType set, that becomes this record's type; for the first record of a file it is
     * null, and the tag name is used.
     */
    protected void startRecordProcess(XMLStreamReader reader) throws Exception {

        openedElementName = reader.getName().toString();
        isRecordTag = recordTypesManager.isRecord(openedElementName);

        if (reader.getEventType() != XMLEvent.START_ELEMENT && !isRecordTag)
            throw new InputManagementException("record processing error - got event " + reader.getEventType()
                    + " with tag " + openedElementName + " when assuming XMLEvent.START_ELEMENT with a record open tag");

        if (nextRecordType == null)
            nextRecordType = openedElementName;// first record
        openedRecordType = nextRecordType;
        createRecord();

    }

    /**
     * Updates openedElementName and isRecordTag on every element event; processSingleRecordEvent
     * relies on this. Returns true only for a record start tag met after the first event of the
     * call, which then becomes nextRecordType.
     */
    public boolean isStartRecord(XMLStreamReader reader) {

        // Only element events have a name; getName would fail on any other event.
        if ((reader.getEventType() != XMLStreamConstants.START_ELEMENT)
                && (reader.getEventType() != XMLStreamConstants.END_ELEMENT))
            return false;

        openedElementName = reader.getName().toString();
        isRecordTag = recordTypesManager.isRecord(openedElementName);

        if (processStarted && reader.getEventType() == XMLEvent.START_ELEMENT && isRecordTag) {
            nextRecordType = openedElementName;
            processStarted = true;
            return true;
        }

        return false;
    }

    /**
     * Example: for <a x="1"><b>t</b></a> where a and b are records, the first call parses x into
     * a, stops on <b> and returns a. The next call starts on <b>, parses "t" as field b, and stops
     * at </b>; </a> is then passed while moving on.
     */
    public Record process(XMLStreamReader reader) throws Exception {

        processStarted = false;
        endTag = false;
        finished = false;// for closing
        // order of execution is important!!!
        startRecordProcess(reader);

        while (true) {

            if (isStartRecord(reader))
                break;

            if (processSingleRecordEvent(reader))
                break;

            if (reader.hasNext())
                moveNext(reader);
        }

        // Reached when the loop stopped on a new record's start tag or at the end of the document,
        // where the closing-tag branch has not finished the record.
        if (! finished) {
            finishRecord(openedRecordType);
            finished = true;
        }

        return newRecord;
    }

    /**
     * Gives the record and its settings' id handler to the hierarchy handler, which sets the
     * record's depth; skipped for root records and when no handler has been picked up.
     */
    protected void finishRecord(String recordName) {

        if (rootOpened())
            return;
        // finished record processing

        if (m_hierarchyHandler != null)
            m_hierarchyHandler.setDepth(recordName, newRecord, recordTypeSettings.getIdHandler());
    }

    public Record process(Object fileReader) throws Exception {

        return process((XMLStreamReader) fileReader);

    }

    public boolean hasNext(Object reader) throws Exception {
        // A null reader means no more records.
        if (reader == null) 
            return false;
        return hasNext((XMLStreamReader) reader);

    }

    public boolean hasNext(XMLStreamReader reader) throws Exception {
        return reader.hasNext();
    }
    
    protected void startRecordJumping(String recordName) {
        m_hierarchyHandler.startRecordJumping(recordName);
    }

    /**
     * Finishes the current record, then skips ahead until a record start tag is found that the
     * hierarchy handler accepts as the target depth, and leaves the reader on it. Record end tags
     * passed on the way go to endRecordDuringJump. isStartRecord matches only once processStarted
     * is true.
     */
    public void jumpToRecord(XMLStreamReader reader, String recordName) {
        
        try {
            finishRecord(openedRecordType);
            startRecordJumping(recordName) ;
            boolean hasToJump = true;
            while (hasToJump && reader.hasNext()) {
    
                if (reader.getEventType() == XMLEvent.START_ELEMENT) {
                    if (isStartRecord(reader) && m_hierarchyHandler.isRecordDepth())
                    {
                        hasToJump = false;
                        return;
                    }
                } else if (reader.getEventType() == XMLEvent.END_ELEMENT) {
                    String name = reader.getName().toString();
                    if (recordTypesManager.isRecord(name))
                        m_hierarchyHandler.endRecordDuringJump();
                }
    
                moveNext(reader);
            }
    
        } catch (Exception e) {}
    }

    public RecordTypesManager getRecordTypesManager() {
        return recordTypesManager;
    }
}
