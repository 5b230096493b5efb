/*
 * Shared base for verifiers. It holds the verifier context and a per-verifier message context, and
 * reads the argument children of the verifier's XML node. Each name/value pair goes either to a
 * matching one-parameter setter found by reflection or into a string table read by getArgument. It
 * also prompts for a line of text on the context's streams, keeping one reader per input stream in
 * a static table so buffered input survives between prompts and across instances. The id must be
 * set before configure, because configure builds the message context from it.
 */
package com.sydalia.javaperf.verifier;

import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.xml.xpath.XPathException;
import com.sydalia.javaperf.util.xml.xpath.XPathHelper;
import com.sydalia.javaperf.verifier.diagnostics.MessageContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * AbstractVerifier
 */
public abstract class AbstractVerifier implements Verifier
{
    protected VerifierContext verifierContext = null;
    protected MessageContext messageContext = null;

    /**
     * Holds only arguments that found no usable setter or whose setter call failed.
     */
    private Hashtable arguments = null;

    // Readers shared per input stream so buffered input is kept between prompts
    private static final Hashtable readers = new Hashtable();

    /**
     * Returned by getResult. It starts false and nothing in this class changes it.
     */
    protected boolean result = false;

    public AbstractVerifier()
    {
        arguments = new Hashtable();
    }

    public boolean getResult()
    {
        return result;
    }

    public void configure(Node verifierNode, VerifierContext ctx)
    throws VerifierException
    {
        this.verifierContext = ctx;

        XPathHelper xpath = XPathHelper.getInstance();

        try
        {
            messageContext = new MessageContext(id);
            verifierContext.addMessageContext(messageContext);

            // Queries the argument children of the verifier node. Each child must carry name and
            // value attributes: a missing one makes getNamedItem return null, and the getNodeValue
            // call then throws a NullPointerException, which this method does not catch.
            Iterator args = xpath.query(verifierNode, "argument");
            while (args.hasNext())
            {
                Node n = (Node) args.next();

                NamedNodeMap attrs = n.getAttributes();
                String argName = attrs.getNamedItem("name").getNodeValue();
                String argVal = attrs.getNamedItem("value").getNodeValue();

                setArgument(argName, argVal);
            }
        }
        catch (XPathException xpe)
        {
            throw new VerifierException("Unable to configure node", xpe);
        }
    }

    public String getArgument(String argName)
    {
        String result = (String)arguments.get(argName);

        return result;
    }

    public void setArgument(String name, String value)
    {
        try
        {
            // Allow for setter-styled access
            String setterName = "set" + StringUtilities.lower(name);

            Method[] methods = this.getClass().getMethods();
            Method set = null;
            Class[] parameterTypes = null;
            // Scans all public methods, inherited ones included, for one whose name equals the
            // built setter name ignoring case. It stops at the first such method taking exactly
            // one parameter, so among overloads the winner depends on the order getMethods
            // returns.
            for (int methodCount = methods != null ? methods.length : 0,
                         method = 0;
                 set == null && method < methodCount;
                 method++)
            {
                Method candidate = methods[method];
                String candidateName = candidate.getName();
                if (candidate != null &&
                        setterName.equalsIgnoreCase(candidateName))
                {
                    parameterTypes = candidate.getParameterTypes();
                    if (parameterTypes != null && parameterTypes.length == 1)
                    {
                        set = candidate;
                    }
                }
            }

            if (set == null)
            {
                // Fall back on default access
                arguments.put(name, value);
            }
            else
            {
                Class parameterType = parameterTypes[0];
                Object convertedValue = value;
                // Primitive boolean, byte, double, float, int and long parameters get the trimmed
                // text converted; any other parameter type receives the raw String. For example, "
                // 30 " for a setter taking int is trimmed and passed as Integer 30, while "abc"
                // throws a NumberFormatException and falls to the catch below.
                if (value != null)
                {
                    if (boolean.class.equals(parameterType))
                    {
                        // Any text other than true, ignoring case, yields false rather than an
                        // error.
                        convertedValue = Boolean.valueOf(trim(value));
                    }
                    else if (byte.class.equals(parameterType))
                    {
                        convertedValue = new Byte(trim(value));
                    }
                    else if (double.class.equals(parameterType))
                    {
                        convertedValue = new Double(trim(value));
                    }
                    else if (float.class.equals(parameterType))
                    {
                        convertedValue = new Float(trim(value));
                    }
                    else if (int.class.equals(parameterType))
                    {
                        convertedValue = new Integer(trim(value));
                    }
                    else if (long.class.equals(parameterType))
                    {
                        convertedValue = new Long(trim(value));
                    }
                }

                set.invoke(this, new Object[]{ convertedValue });
            }
        }
        catch (Throwable ignored)
        {
            // Fall back on default access
            arguments.put(name, value);
        }
    }


    private static String trim(String string)
    {
        if (string == null)
        {
            return null;
        }
        else
        {
            return string.trim();
        }
    }


    // External identifier
    private String id;

    public String getID()
    {
        return this.id;
    }

    public void setID(String id)
    {
        this.id = id;
    }

    // Classification of verifier
    private VerifierType type;

    public VerifierType getType()
    {
        return type;
    }

    public void setType(String type)
    {
        // The stored type is whatever findByName returns for the text after StringUtilities.upper.
        this.type = VerifierType.findByName(StringUtilities.upper(type));
    }

    public String prompt(String text)
    throws VerifierException
    {
        // Requires configure to have run, since verifierContext is read here. Missing stream
        // entries fall back to the standard console streams.
        PrintStream out = (PrintStream) verifierContext.get("output.stream");
        if (out == null)
        {
            // Fall back
            out = System.out;
        }

        InputStream in = (InputStream) verifierContext.get("input.stream");
        if (in == null)
        {
            // Fall back
            in = System.in;
        }

        return prompt(text, out, in);
    }

    public String prompt(String text, PrintStream out, InputStream in)
    throws VerifierException
    {
        String result = null;

        // read from the input passed in
        LineNumberReader reader = (LineNumberReader) readers.get(in);
        // Readers are keyed by the stream object, so repeated prompts on the same stream reuse one
        // reader and keep whatever it buffered beyond the previous line.
        if (reader == null)
        {
            reader = new LineNumberReader(
                    new InputStreamReader(in));
            readers.put(in, reader);
        }

        // write the prompt to the output passed in
        out.println(text);
        try
        {
            result = reader.readLine();
            // At end of input readLine returns null, and the concatenation turns it into the text
            // null instead of returning null. Otherwise, surrounding whitespace is removed.
            result = ("" + result).trim();
        }
        catch (IOException ioe)
        {
            throw new VerifierException("Unable to read prompt information", ioe);
        }

        return result;
    }

    /**
     * Gets the verifier context.
     *
     * @return the verifier context
     */
    protected final VerifierContext getVerifierContext()
    {
        return verifierContext;
    }

    protected static Document parseXML(File file) throws ParserConfigurationException, IOException, SAXException
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        // Parses with a default factory and lets configuration, I/O and parse exceptions propagate
        // to the caller.
        return documentBuilder.parse(file);
    }

}
