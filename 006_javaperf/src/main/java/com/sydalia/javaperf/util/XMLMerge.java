/*
 * Command-line merger that copies the top-level children of several XML inputs into one template
 * document. The first argument is parsed as the template. Each later "-i" file is parsed as a full
 * document, and each "-if" file is read as a fragment and wrapped in a synthetic root. The
 * children of each input's root are deep-imported and appended to the template root in argument
 * order. The result is written as UTF-8 to the "-o" file, or otherwise to standard output.
 */
package com.sydalia.javaperf.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLMerge {
  public static void
  main(String arg[]) {
    try {
      PrintWriter out = null;
      Document    newDoc = null;
      Element     newDocRoot;
      String      outputFileName = null;
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder        builder = builderFactory.newDocumentBuilder();
      MyResolver  myResolver = new MyResolver();

      // External entities and DTD references resolve to empty input, so they are not read from
      // disk or network during parsing.
      builder.setEntityResolver(myResolver);

      int i = 0;
      // The merge runs only when at least the template argument is present. Otherwise the else
      // branch reports usage.
      if (0 == i &&
          i < arg.length) {
        newDoc = builder.parse(arg[i]);
        i++;

        newDocRoot = newDoc.getDocumentElement();
        for ( ; i < arg.length; i++) {
          String inputFileName;
          Document doc;

          if ("-i".equals(arg[i])) {
            // A flag given as the last argument has no value, so arg[i] throws
            // ArrayIndexOutOfBoundsException and the usage line is printed.
            i++;
            inputFileName = arg[i];

            System.err.println("Parsing " + inputFileName);
            doc = builder.parse(inputFileName);
            System.err.println("Merging " + inputFileName);
          }
          else if ("-o".equals(arg[i])) {
            i++;
            outputFileName = arg[i];
            // Skips the merge step because this option yields no document. A later "-o" overwrites
            // an earlier one.
            continue;
          }
          else if ("-if".equals(arg[i])) {
            i++;
            inputFileName = arg[i];

            StringBuffer data = new StringBuffer();
                                // Open the file
            System.err.println("Parsing " + inputFileName);
            FileInputStream fstream = null;
            File            fin = new File(inputFileName);
            fstream = new FileInputStream(fin);

                                // Convert our input stream to a StringBuffer
            String         thisLine;
            BufferedReader myInput = new BufferedReader(new InputStreamReader(fstream, "UTF-8"));
            // readLine strips line breaks and the lines are joined with no separator. For example,
            // "<a>x" and "y</a>" become "<a>xy</a>".
            while ((thisLine = myInput.readLine()) != null) {
              data.append(thisLine);
            }
            myInput.close();
            fstream.close();

                                // Put our file in a root element
            StringBuffer newXml = new StringBuffer();
            // The wrapper lets a file with several top-level elements parse. For example,
            // "<a/><b/>" becomes "<root><a/><b/></root>", whose children are then merged.
            newXml.append("<root>");
            newXml.append(data);
            newXml.append("</root>");


                                // Parse the fragment
          doc = builder.parse(new ByteArrayInputStream(newXml.toString().getBytes("UTF-8")));
            System.err.println("Merging " + inputFileName);
          } else {
            System.err.println("Invalid argument: " + arg[i]);
            // Unknown options reuse this exception to reach the usage message.
            throw new ArrayIndexOutOfBoundsException();
          }
          Element     root = doc.getDocumentElement();
          NodeList    nl = root.getChildNodes();
          for (int j = 0; j < nl.getLength(); j++) {
            // Nodes must belong to newDoc before they can be appended. importNode with deep=true
            // copies each child with its subtree, including whitespace text nodes.
            Node newNode = newDoc.importNode(nl.item(j), true);
            newDocRoot.appendChild(newNode);
          }
        }

        System.err.println("Writing output...");
        out = new PrintWriter(System.out);
        if (null != outputFileName) {
          System.err.println("  file is: " + outputFileName);
          out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFileName), "UTF-8"));
        }
        // "XML" output in UTF-8. setIndent(4) then enables four-space indentation, and
        // preserveSpace keeps the whitespace text nodes as they are.
        OutputFormat of = new OutputFormat("XML", "UTF-8", false);
        of.setIndent(4);
        of.setPreserveSpace(true);
        of.setLineSeparator(System.getProperty("line.separator"));
        XMLSerializer serializer = new XMLSerializer(out, of);
        serializer.serialize(newDoc);
      } else {
        throw new ArrayIndexOutOfBoundsException();
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // Reached for a missing template, a missing option value or an unknown option.
      System.err.println("syntax: java " + XMLMerge.class.getName() + " template.xml [-i input.xml]* [-o output.xml]");
    }

    catch (Exception e) {
      // Parse and I/O failures print a stack trace, and no output is written unless serialization
      // already started.
      e.printStackTrace();
    }
  }
                                     // Resolves every external entity to empty content
  static public class
  MyResolver implements EntityResolver {
    public InputSource
    resolveEntity (String publicId, String systemId) {
      return (new InputSource(new StringReader("")));
    }
  }
}
