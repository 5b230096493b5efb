/*
 * Reads J2EE deployment descriptors from EAR, EJB and WAR modules, each given either as an archive
 * or as an unpacked directory, and turns them into module lists and class metadata. The public
 * parse methods first check the module kind, open the descriptor entry through getInputStream,
 * build a DOM with one lazily created Xerces parser, and walk its elements into J2EEModule,
 * EJBMetaData or ServletMetaData objects. EJB modules without any XML descriptor are read instead
 * from serialized DeploymentDescriptor objects. The EJB and servlet metadata lists are instance
 * fields that each parse call appends to and returns, so results from earlier calls on the same
 * parser stay in them.
 */
package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.util.FileUtil;
import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.ejb.deployment.DeploymentDescriptor;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class J2EEParser {
    public static final String APPLICATION_XML = "META-INF/application.xml"; 
    public static final String EJB_XML = "META-INF/ejb-jar.xml"; 
    public static final String WAR_XML = "WEB-INF/web.xml"; 

    /**
     * The order here is relied on: indexes 0, 1 and 2 are the EJB, web and application
     * descriptors, and getXMLDeploymentDescriptorType and getModuleType return these indexes as
     * module types.
     */
    private static final String[] DESCRIPTOR_FILES = {
        EJB_XML, WAR_XML, APPLICATION_XML
    }; 

    /**
     * Created on first use by getParser and reused for every document this instance parses.
     */
    private DOMParser _parser = null;
    /**
     * Filled by every EJB parse and returned itself, not a copy, so entries pile up across calls
     * on the same instance.
     */
    private ArrayList _ejbMetaData = new ArrayList();
    private ArrayList _servletMetaData = new ArrayList();

    /**
     * Builds one J2EEModule per module element inside the first application element of
     * application.xml, and returns an empty Vector when there is no application element. Read and
     * parse errors are rethrown as IOException carrying the file name.
     */
    public Collection parseApplication(String filename) throws IOException {
        if(!isEARModule(filename))
            throw new IOException("Invalid EAR module: " + filename);

        InputStream is = null;
        Vector modules = new Vector();
        try {
            is = getInputStream(filename, APPLICATION_XML);
            Document document = getDocument(is);
            NodeList nodeList = document.getElementsByTagName("application");
            if(nodeList.getLength() > 0) {
                Element application = (Element)nodeList.item(0);
                nodeList = application.getElementsByTagName("module");
                for(int i = 0; i < nodeList.getLength(); i++) {
                    Element next = (Element)nodeList.item(i);
                    J2EEModule module = makeJ2EEModule(next);
                    modules.add(module);
                }
            }
        } catch (IOException ioe) {
            throw(new IOException("\nError reading file\n'" + filename + "':\n(" + ioe.toString() + ")\n"));
        } catch (SAXException se) {
            throw(new IOException("\nError parsing file\n'" + filename + "':\n(" + se.toString() + ")\n"));
        } finally {
            cleanup(is);
        }

        return modules;
    }

    public Collection parseEJBModule(String filename) throws IOException {
       if(!isEJBModule(filename))
           throw new IOException("Invalid EJB module: " + filename);

        try {
            int result = -1;
            // Any of the three descriptors yields a non-negative type, so a module with any XML
            // descriptor goes the XML way and only one with none is read from .ser files.
            result = getXMLDeploymentDescriptorType(filename);
            File file = new File(filename);
            // Canonical form matters on the serialized path: for a directory, getSerializedDDFiles
            // returns canonical entry paths and getInputStream strips this filename prefix from
            // them, which only matches when both are canonical.
            filename = file.getCanonicalPath();
            if(result >= 0) {
                parseEJBModuleXML(filename);
            } else {
                parseEJBModuleSer(filename);
            }
        } catch (IOException ioe) {
            throw(new IOException("\nError reading file\n'" + filename + "':\n(" + ioe.toString() + ")\n"));
        } catch (SAXException se) {
            throw(new IOException("\nError parsing file\n'" + filename + "':\n(" + se.toString() + ")\n"));
        }

        return _ejbMetaData;
    }

    /**
     * Collects session beans first, then entity beans, from ejb-jar.xml into _ejbMetaData.
     */
    protected Collection parseEJBModuleXML(String filename) throws IOException, SAXException {
        InputStream is = null;
        try {
            is = getInputStream(filename, EJB_XML);
            Document document = getDocument(is);
            NodeList sessionBeans = document.getElementsByTagName("session");
            buildEJBMetaData(sessionBeans);
            NodeList entityBeans = document.getElementsByTagName("entity");
            buildEJBMetaData(entityBeans);
        } finally {
            cleanup(is);
        }
        return _ejbMetaData;
    }
    
    /**
     * Each .ser entry is deserialized with makeObjectInputStream; objects that are not a
     * DeploymentDescriptor are skipped, and a class that cannot be found aborts the whole parse as
     * IOException. For a lone .ser file the list holds just that file, and getInputStream opens
     * the file itself.
     */
    protected Collection parseEJBModuleSer(String filename) throws IOException {
        InputStream is = null;
        ObjectInputStream ois = null;
        try {
            Collection serFiles = getSerializedDDFiles(filename);
            Iterator iter = serFiles.iterator();
            while(iter.hasNext()) {
                String entry = (String)iter.next();
                is = getInputStream(filename, entry);
                try {
                    if(is != null) {
                        ois = makeObjectInputStream(is);
                        Object ddObject = ois.readObject();
                        if(ddObject instanceof DeploymentDescriptor) {
                            DeploymentDescriptor dd = (DeploymentDescriptor)ddObject; 
                            buildEJBMetaData(dd);
                        }
                    }
                } catch (ClassNotFoundException cnfe) {
                    throw new IOException("Class not found: " + cnfe.getMessage());
                } finally {
                    cleanup(ois);
                    cleanup(is);
                }
            }
        } finally {
            cleanup(is);
        }
        return _ejbMetaData;
    }

    public static ObjectInputStream makeObjectInputStream(InputStream in) throws IOException {
        // Resolve deserialized classes through the ClassFinder loader when one is set,
        // otherwise through the thread's context class loader.
        if(ClassFinder.classLoader != null) {
            return new DynamicObjectInputStream(in, ClassFinder.classLoader);
        } else {
            return new DynamicObjectInputStream(in, Thread.currentThread().getContextClassLoader());
        }
    }

    /**
     * Adds one ServletMetaData per servlet element that has a servlet-class tag; servlet elements
     * without one are skipped.
     */
    public Collection parseWebModule(String filename) throws IOException {
       if(!isWARModule(filename)) {
           throw new IOException("Invalid WAR module: " + filename);
       }

        InputStream is = null;
        try {
            is = getInputStream(filename, WAR_XML);
            Document document = getDocument(is);
            NodeList servlets = document.getElementsByTagName("servlet");
            buildServletMetaData(servlets);
        } catch (IOException ioe) {
            throw(new IOException("\nError reading file\n'" + filename + "':\n(" + ioe.toString() + ")\n"));
        } catch (SAXException se) {
            throw(new IOException("\nError parsing file\n'" + filename + "':\n(" + se.toString() + ")\n"));
        } finally {
            cleanup(is);
        }
        return _servletMetaData;
    }

    /**
     * A plain file counts only by its .jar or .ser suffix; a directory counts when it holds
     * META-INF/ejb-jar.xml or any .ser file anywhere below it. A path that does not exist is never
     * a module.
     */
    public static boolean isEJBModule(String filename) {
        File f = new File(filename);
        if(f.exists()) {
            if(!f.isDirectory()) {
                return filename.endsWith(".jar") || filename.endsWith(".ser");
            } else {
                f = new File(filename + File.separator + DESCRIPTOR_FILES[0]);
                if(f.exists()) {
                    return true;
                }
                if(hasSerializedDDFiles(filename)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Directories are judged by their descriptor, plain files only by the suffix without being
     * opened; isEARModule below does the same with application.xml and .ear.
     */
    public static boolean isWARModule(String filename) {
        File f = new File(filename);
        if(f.exists()) {
            if(f.isDirectory()) {
                f = new File(filename + File.separator + DESCRIPTOR_FILES[1]);
                return f.exists();
            } else {
                return filename.endsWith(".war");
            }
        } else {
            return false;
        }
    }

    public static boolean isEARModule(String filename) {
        File f = new File(filename);
        if(f.exists()) {
            if(f.isDirectory()) {
                f = new File(filename + File.separator + DESCRIPTOR_FILES[2]);
                return f.exists();
            } else {
                return filename.endsWith(".ear");
            }
        } else {
            return false;
        }
    }

    /**
     * Returns -1 if unrecognized, 0 for an EJB module, 1 for a web module, 2 for an application.
     */
    public static int getModuleType(String filename) {
        int result = -1;
        // An archive is classified by the descriptor it contains, the first found in
        // DESCRIPTOR_FILES order, and one with none but with .ser entries counts as EJB.
        // Non-archives fall back to the path checks, tried EJB first, so a directory holding both
        // ejb-jar.xml and web.xml is type 0.
        if(JarUtil.isJAR(filename)) {
            try {
                result = getXMLDeploymentDescriptorType(filename);
                if(result < 0 && hasSerializedDDFiles(filename)) {
                    result = 0;
                }
            } catch ( IOException ioe) {
                // unreadable archive stays unrecognized
            }
        } else if(isEJBModule(filename)) {
            result = 0;
        } else if(isWARModule(filename)) {
            result = 1;
        } else if(isEARModule(filename)) {
            result = 2;
        }
        return result;
    }

    /**
     * Takes the last path segment of a URL, ignoring one trailing slash: "file:/apps/shop.war/"
     * gives "shop.war". A URL without any slash comes back whole.
     */
    public static String parseModuleName(String url) {
        String result = url;
        if(result.endsWith("/")) { // drop a trailing slash
            result = result.substring(0, result.length() - 1);
        }
        result = result.substring(result.lastIndexOf("/") + 1);
        return result;
    }

    /**
     * Drops the last extension and turns the remaining dots into slashes: "file:/apps/shop.war"
     * gives "/shop", and "a.b.war" gives "/a/b".
     */
    public static String parseWebContext(String url) {
        String s = parseModuleName(url);
        int p = s.lastIndexOf(".");
        if(p != -1) {
            s = s.substring(0, p);
        }
        return "/" + s.replace('.', '/');
    }

    /*
     * Implementation
     */
    protected J2EEModule makeJ2EEModule(Element element) throws SAXException {
        // The tags are tried in this order and the matching index becomes the module type, 0 for
        // ejb up to 3 for connector; a second matching tag in the same module throws. Example: a
        // web tag with web-uri shop.war and context-root /shop gives type 1, name shop.war,
        // context /shop. Each value is the text of the tag's first child node.
        String[] moduleTypeTags = {"ejb", "web", "java", "connector"};
        J2EEModule module = new J2EEModule("");
        boolean done = false;
        for(int i = 0; i < moduleTypeTags.length; i++) {
            NodeList nodes = element.getElementsByTagName(moduleTypeTags[i]);
            Element child = null;
            if(nodes.getLength() != 0) {
                child = (Element)nodes.item(0);
                // done records that an earlier tag in the list already matched this module.
                if(done) {
                    throw new SAXException("Malformed module definition in application deployment descriptor: " + element);
                }
                // module type is the index of the matching tag
                switch(i) {
                    case 0: {
                        module.setType(0);
                        module.setName(child.getFirstChild().getNodeValue());
                    } break;
                    case 1: {
                        module.setType(1);
                        NodeList n = child.getElementsByTagName("web-uri");
                        if(n.getLength() > 0) {
                            Element e = (Element)n.item(0);
                            module.setName(e.getFirstChild().getNodeValue());
                        }
                        n = child.getElementsByTagName("context-root");
                        if(n.getLength() > 0) {
                            Element c = (Element)n.item(0);
                            String value = c.getFirstChild().getNodeValue();
                            module.setWebContext(value);
                        }
                    } break;
                    case 2: {
                        module.setType(2);
                        module.setName(child.getFirstChild().getNodeValue());
                    } break;
                    case 3: {
                        module.setType(3);
                        module.setName(child.getFirstChild().getNodeValue());
                    } break;
                }
                done = true;
            }
        }
        return module;
    }

    protected void buildEJBMetaData(NodeList nodes) throws SAXException {
        for(int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element)nodes.item(i);

            buildEJBMetaData(element);
        }
    }

    /**
     * home and remote are optional and become null when absent; ejb-class is read without a check,
     * so every session or entity element is expected to contain it.
     */
    protected void buildEJBMetaData(Element element) throws SAXException {
            NodeList nodes = element.getElementsByTagName("home");
            String home = nodes.getLength() > 0 ? nodes.item(0).getFirstChild().getNodeValue() : null;

            nodes = element.getElementsByTagName("remote");
            String remote = nodes.getLength() > 0 ? nodes.item(0).getFirstChild().getNodeValue() : null;

            nodes = element.getElementsByTagName("ejb-class");
            String className = nodes.item(0).getFirstChild().getNodeValue();

            EJBMetaData ejb = new EJBMetaData(home, remote, className);
            _ejbMetaData.add(ejb);
    }

    /**
     * The serialized form supplies the same three class names as the XML path, so both paths
     * produce the same EJBMetaData shape.
     */
    protected void buildEJBMetaData(DeploymentDescriptor dd) {
        String remote = dd.getRemoteInterfaceClassName();
        String home = dd.getHomeInterfaceClassName();
        String className = dd.getEnterpriseBeanClassName();

        EJBMetaData ejb = new EJBMetaData(home, remote, className);
 
        _ejbMetaData.add(ejb);
    }

    protected void buildServletMetaData(NodeList nodes) throws SAXException {
        for(int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element)nodes.item(i);

            buildServletMetaData(element);
        }
    }

    /**
     * The class name is the text of the first child of the first servlet-class tag.
     */
    protected void buildServletMetaData(Element element) throws SAXException {
        NodeList nodes = element.getElementsByTagName("servlet-class");
        if(nodes.getLength() > 0) {
            String className = nodes.item(0).getFirstChild().getNodeValue();

            ServletMetaData servlet = new ServletMetaData(className);
            _servletMetaData.add(servlet);
        }
    }

    /**
     * Close failures are printed rather than thrown, so cleanup in a finally block never replaces
     * an exception that is already propagating.
     */
    protected static void cleanup(InputStream is) {
        if(is != null) {
            try {
                is.close();
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Returns the DESCRIPTOR_FILES index of the descriptor found, or -1. In an archive the search
     * stops at the first hit, so EJB beats web beats application; in a directory every index is
     * checked and the last existing one is kept, so there application.xml wins.
     */
    protected static int getXMLDeploymentDescriptorType(String filename) throws IOException {
        int result = -1;
        if(JarUtil.isJAR(filename)) {
            // The JarFile is closed in finally even when an entry lookup fails.
            JarFile jarFile = new JarFile(filename);
            try {
                ZipEntry dd = null;
                for(int i = 0; i < DESCRIPTOR_FILES.length && dd == null; i++) {
                    dd = jarFile.getEntry(DESCRIPTOR_FILES[i]);
                    if(dd != null) {
                        result = i;
                    }
                }
            } finally {
                jarFile.close();
            }
        } else {
            for(int i = 0; i < DESCRIPTOR_FILES.length; i++) {
                File f = new File(filename + File.separator + DESCRIPTOR_FILES[i]);
                if(f.exists()) {
                    result = i;
                }
            }
        }
        return result;
    }

    /**
     * Any read error counts as having no serialized descriptors.
     */
    protected static boolean hasSerializedDDFiles(String filename) {
        boolean result = false;
        try {
            result = getSerializedDDFiles(filename).size() > 0;
        } catch(IOException ioe) {result = false;}
        return result;
    }

    /**
     * For an archive returns entry names inside it; for a directory or plain file, canonical file
     * paths found by collectSerializedDDFiles. Callers hand either form back to getInputStream
     * together with the same module name.
     */
    protected static ArrayList getSerializedDDFiles(String filename) throws IOException {
        ArrayList names = new ArrayList();
        if(JarUtil.isJAR(filename)) {
            InputStream is = FileUtil.getInputStream(filename);
            // Every entry is walked, not only META-INF, so .ser files anywhere in the archive are
            // found.
            JarInputStream in = new JarInputStream(is);
            while(true) {
                JarEntry jarEntry = (JarEntry)in.getNextEntry();
                if(jarEntry == null) {
                    break;
                }
                String name = jarEntry.getName();
                if(StringUtilities.lower(name).endsWith(".ser")) {
                    names.add(name);
                }
                in.closeEntry();
            }
            cleanup(is);
        } else {
            collectSerializedDDFiles(new File(filename), names);
        }
        return names;
    }

    /**
     * Recurses through all subdirectories; a plain file is added when its canonical path ends in
     * .ser.
     */
    protected static void collectSerializedDDFiles(File f, ArrayList names) throws IOException {
        if(f.isDirectory()) {
            File[] files = f.listFiles();
            int l = files.length;
            for(int i = 0; i < l; i++) {
                collectSerializedDDFiles(files[i], names);
            }
        } else {
            String name = f.getCanonicalPath();
            if(StringUtilities.lower(name).endsWith(".ser")) {
                names.add(name);
            }
        }
    }

    /**
     * Opens one named entry of a module. For a directory, entryName may be a relative descriptor
     * path or an absolute canonical path from getSerializedDDFiles, whose directory prefix is cut
     * off first. A .ser file is itself the only entry, so entryName is ignored; any other
     * non-archive file throws.
     */
    protected InputStream getInputStream(String filename, String entryName) throws IOException {
        InputStream in = null;
        if((new File(filename)).isDirectory()) {
            if(entryName.startsWith(filename)) {
                entryName = entryName.substring(filename.length());
            }
            in = FileUtil.getInputStream(filename + File.separator + entryName);
        } else {
            if(JarUtil.isJAR(filename)) {
                in = JarUtil.getInputStream(filename, entryName);
            } else {
                if(filename.endsWith(".ser")) {
                    in = FileUtil.getInputStream(filename);
                } else {
                    throw new IOException("Invalid J2EE module: " + filename);
                }
            }
        }
        return in;
    }

    /**
     * The shared parser holds the parsed document, so the result is taken from it right after
     * parse; the next parse replaces it.
     */
    protected Document getDocument(InputStream in) throws SAXException, IOException {
        InputSource source = new InputSource(in);
        getParser().parse(source);
        return getParser().getDocument();
    }

    /*
     * Parser creation
     */
    protected DOMParser getParser() throws SAXException {
        if(_parser == null) {
            _parser = makeParser();
        }

        return _parser;
    }

    /**
     * Turns off namespaces, validation and the loading of external entities and DTDs, so
     * descriptors that reference a DTD are parsed from the file alone without fetching it;
     * allow-java-encodings lets Java encoding names appear in the XML declaration.
     */
    protected DOMParser makeParser() throws SAXException {
        DOMParser parser = new DOMParser();
        parser.setFeature("http://xml.org/sax/features/namespaces", false);
        parser.setFeature("http://xml.org/sax/features/validation", false);
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        String apacheFeature = "http://apache.org/xml/features";
        parser.setFeature(apacheFeature + "/validation/dynamic", false);
        parser.setFeature(apacheFeature + "/nonvalidating/load-external-dtd", false);
        parser.setFeature(apacheFeature + "/allow-java-encodings", true);

        return parser;
    }
}
