package com.sydalia.javaperf.lib.xml;

import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXParseException;

public abstract class XMLUtilities {
    /**
     * Writes the generator's XML as indented text to the writer, which is flushed but not closed.
     */
    public static void write(XMLGenerator generator, Writer writer) throws Exception {
        final TransformerHandler handler =
            ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
        // Namespaced serializer property: two spaces per nesting level when the serializer
        // supports it.
        handler.getTransformer().setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        handler.setResult(new StreamResult(writer));
        // The context hands every SAX event to the serializer; it is its own entity resolver,
        // DTD, content, lexical and error handler, resolves no entity and fails on any error.
        XMLWriterContext context = (XMLWriterContext) Proxy.newProxyInstance(
            XMLWriterContext.class.getClassLoader(), new Class[] {XMLWriterContext.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    // Every no-argument getter, such as getContentHandler, returns the proxy, so
                    // all handler roles route back through invoke.
                    if (name.startsWith("get") && args == null) return proxy;
                    if (name.equals("resolveEntity")) return null;
                    if (name.equals("warning")) return null;
                    // Rethrowing stops writing at the first error; warnings are dropped silently.
                    if (name.equals("error") || name.equals("fatalError")) throw (SAXParseException) args[0];
                    try {
                        return method.invoke(handler, args);
                    }
                    catch (InvocationTargetException cause) {
                        // Unwraps the reflective wrapper so callers see the handler's own
                        // exception.
                        throw cause.getTargetException();
                    }
                }
            });
        XMLWriter out = new XMLWriter(context);
        generator.generateXML(out);
        // Closed before the flush, so whatever closing emits reaches the writer too.
        out.close();
        writer.flush();
    }
}
