/*
 * Static helpers that parse XML from a string or a named source into DOM, copy a DOM NodeIterator
 * into a List, and run an XSLT stylesheet over a file to write the result to another file. Each
 * parse builds a fresh DocumentBuilder from the default DocumentBuilderFactory, so no parser state
 * is shared between calls. Checked parser, I/O and transform failures are rethrown as
 * XMLException, with the failing input named in some messages.
 */
package com.sydalia.javaperf.util.xml;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XMLUtilities
 */
public class XMLUtilities
{
    /**
     * Returns the parsed Document typed as a Node. The string is read as characters through a
     * StringReader, so no byte encoding step applies. Any exception, including the one a null data
     * argument causes, is wrapped with the same message.
     */
    public static Node stringToNode(String data) throws XMLException
    {
        try
        {
            DocumentBuilder db =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(data));
            Node result = db.parse(is);

            return result;
        } catch (Exception ex)
        {
            throw new XMLException("Unable to parse XML string", ex);
        }
    }

    /**
     * Convert a specified {@link NodeIterator} instance to a {@link List}.
     *
     * @param iter The {@link NodeIterator} to convert
     *
     * @return The resulting {@link List}
     */
    public static List nodeIteratorToList(NodeIterator iter)
    {
        List result = new ArrayList();

        // Drains the iterator until nextNode returns null, keeping the order in which the iterator
        // yields nodes. An empty or already exhausted iterator gives an empty list, and the
        // iterator is left at its end.
        for (;;)
        {
            Node n = iter.nextNode();
            if (n == null)
            {
                break;
            }

            result.add(n);
        }

        return result;
    }

    /**
     * Parse a specified {@link String} containing XML into a return
     * {@link Document}.
     *
     * @param xml The {@link String} containing the XML to parse
     *
     * @return The resulting {@link Document}
     */
    public static Document parseXml(String xml) throws XMLException
    {
        Document result = null;

        try
        {
            DocumentBuilder db =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The string is turned into bytes with the platform default charset before parsing, so
            // the parser decodes those bytes rather than the original characters.
            result = db.parse(new ByteArrayInputStream(xml.getBytes()));
        } catch (ParserConfigurationException pce)
        {
            throw new XMLException("Invalid parser configuration", pce);
        } catch (IOException ioe)
        {
            throw new XMLException(
                    "Unable to create ByteArrayInputStream for String", ioe);
        } catch (SAXException se)
        {
            // The whole input XML is embedded in the message, so large inputs produce long
            // exception messages.
            throw new XMLException(
                    new StringBuffer().
                            append("Unable to parse XML: ").
                            append(xml).
                            toString(), se);
        }

        return result;
    }

    public static Document parseXmlFile(String fileName) throws XMLException
    {
        Document result = null;

        try
        {
            DocumentBuilder db =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The file name is given to the parser as an InputSource system identifier, so the
            // parser resolves and opens it as a URI itself rather than through a local file
            // stream.
            result = db.parse(new InputSource(fileName));
        } catch (ParserConfigurationException pce)
        {
            throw new XMLException("Invalid parser configuration", pce);
        } catch (IOException ioe)
        {
            throw new XMLException(
                    new StringBuffer().
                            append("Unable to open ").
                            append(fileName).
                            append(" script").
                            toString(), ioe);
        } catch (SAXException se)
        {
            throw new XMLException(
                    new StringBuffer().
                            append("Unable to parse XML: ").
                            append(fileName).
                            toString(), se);
        }

        return result;
    }

    public static void transformFile(String sourceFileName, String stylesheet,
                                     String destinationFileName)
            throws XMLException, FileNotFoundException
    {
        FileWriter fileWriter = null;

        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // The stylesheet argument is likewise a system identifier, handed to the transformer
            // factory.
            Transformer transformer =
                    tFactory.newTransformer(new StreamSource(stylesheet));

            StreamSource streamSource =
                    new StreamSource(new FileReader(sourceFileName));
            // The transform output is collected in memory first, so the destination file is opened
            // only after a successful transform. A failed transform leaves any existing
            // destination untouched.
            StringWriter xsltOutput = new StringWriter();
            transformer.transform(streamSource, new StreamResult(xsltOutput));

            // The false flag means the destination is truncated and overwritten rather than
            // appended to.
            fileWriter = new FileWriter(destinationFileName, false);
            fileWriter.write(xsltOutput.toString());
        } catch (TransformerConfigurationException transformerException)
        {
            // Only the message text of the transformer exception is carried into the XMLException.
            throw new XMLException(transformerException.getMessage());
        } catch (TransformerException transformationFailed)
        {
            throw new XMLException(transformationFailed.getMessage());
        } catch (IOException ioException)
        {
            throw new XMLException(
                    new StringBuffer().
                            append("Unable to create/write to destination ").
                            append("file ").
                            append(destinationFileName).toString());
        } finally
        {
            // Errors from closing the writer are swallowed so they cannot replace an exception
            // already thrown from the try block.
            try
            {
                if (fileWriter != null)
                {
                    fileWriter.close();
                }
            } catch (Throwable ignored)
            {
                // Nothing to do
            }
        }
    }
}
