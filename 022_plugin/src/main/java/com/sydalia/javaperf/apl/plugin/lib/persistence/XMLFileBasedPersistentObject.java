/*
 * Parses a persisted XML file into a DOM document and hands it to subclasses as an XPath. The file
 * handle is fixed at construction and returned by getFileHandle, so the parent class's
 * modification-time check decides when the file is read again. The reader supplied by
 * FileBasedPersistentObject is parsed here, and the result goes to load(fileHandle,
 * documentXPath), which subclasses override to read their state.
 */
package com.sydalia.javaperf.apl.plugin.lib.persistence;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.lib.xml.XPathFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLFileBasedPersistentObject extends FileBasedPersistentObject {
   
   protected final FileHandle fileHandle ;

   protected XMLFileBasedPersistentObject(FileHandle fileHandle) {
      this.fileHandle = fileHandle ;
   }
   
   protected FileHandle getFileHandle() throws PersistenceException {
      return fileHandle ;
   }

   protected void load(FileHandle fileHandle) throws PersistenceException {
      super.load(fileHandle) ;
   }
   
   protected void load(FileHandle fileHandle, Reader reader) throws PersistenceException {
      try {
         DocumentBuilderFactoryImpl documentBuilderFactory = new DocumentBuilderFactoryImpl() ;
         // Namespace awareness keeps element namespaces in the DOM, so XPath queries can match by
         // namespace.
         documentBuilderFactory.setNamespaceAware(true) ;
         // no external entities or DTDs are resolved
         documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false) ;
         documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) ;
         documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) ;
         DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder() ;
         // Reads through a 5 KB buffer (5*1024 = 5120 chars); no reader (the file is gone) gives an
         // empty document, so the subclass clears its state.
         Document document = reader == null ? documentBuilder.newDocument() : documentBuilder.parse(new InputSource(new BufferedReader(reader, 5*1024))) ;
         load(fileHandle, XPathFactory.getInstance().createXPath(document)) ;
      }
      catch(IOException cause) {
         // I/O failures while parsing become PersistenceIOException; parser and all other errors
         // become a plain PersistenceException.
         throw new PersistenceIOException(cause) ;
      }
      catch (Throwable cause) {
         throw new PersistenceException(cause) ;
      }
   }
   
   /**
    * Does nothing by default; subclasses read their fields from documentXPath here.
    */
   protected void load(FileHandle fileHandle, XPath documentXPath) throws IOException {
   }

}
