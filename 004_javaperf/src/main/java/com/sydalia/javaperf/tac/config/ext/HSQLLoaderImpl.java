/*
 * Reads the TAC configuration for one JVM from two XML files in a config directory. load0 first
 * checks the directory and files. It then parses the domain file into a table of members keyed by
 * JVM name, and the patterns file into pattern lists keyed by environment id plus one combined
 * "All" list. Finally it attaches the matching list to the requested JVM's member. Both parse
 * results live in static fields that each load0 call overwrites, so all instances see the last
 * load. The two static loaders can also be called on their own.
 */
package com.sydalia.javaperf.tac.config.ext;

import com.sydalia.ifweb.Shared.patterns.AbstractPatternsMethod;
import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.tac.config.HSQLLoader;
import com.sydalia.javaperf.tac.config.TACDomainMember;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HSQLLoaderImpl extends HSQLLoader {
    /**
     * Map key under which loadPatternsFile stores every pattern from every env. load0 hands this
     * list to a JVM that has no row in the domain file.
     */
    private static final String ALL_ENVS = "All";
    private static final Trace trace = Trace.getInstance(HSQLLoaderImpl.class);
    private static final String TAC_DOMAIN_FILE = "TACDomain.xml";
    private static final String TAC_PATTERNS_FILE = "TACPatterns.xml";
    /**
     * Element name of one domain entry; each such element becomes one TACDomainMember.
     */
    public final static String ROW = "row";
    /**
     * A column holding this name must carry one of the three application codes below, or
     * loadDomainFile throws.
     */
    public final static String TAC_APPLICATION_TYPE = "TAC_APPLICATION";
    public final static String PEOPLESOFT_APPLICATION = "PS1";
    public final static String WEB_APPLICATION = "WW1";
    public final static String AUTO_APPLICATION = "AUT";
    /**
     * Static, so it is shared by every instance and replaced on each load0 call.
     */
    private static Hashtable hsqlDomainMembers;
    private static Map envPatternsMap;

    protected HSQLLoaderImpl() {
    }

    /**
     * Creates a new instance on every call; the parsed state is held in the static fields, not in
     * the instance.
     */
    public static HSQLLoader getInstance() {
        return new HSQLLoaderImpl();
    }

    /**
     * Each row's element children are copied as name/value attributes onto a new member. A row
     * whose JVM name is already in the table is not stored. If the stored and new tac types are
     * SMT and TAC (in either order), the stored member becomes SMT with application PS1. Any other
     * duplicate, such as TAC then TAC, is dropped.
     */
    public static Hashtable loadDomainFile(File domainFile) throws Exception {
        Hashtable domainMembers = new Hashtable();
        InputStream inStream = null;
        try {
            DOMParser parser = new DOMParser();
            // Do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            inStream = new FileInputStream(domainFile);
            InputSource inSource = new InputSource(inStream);
            parser.parse(inSource);
            Document doc = parser.getDocument();
            NodeList rows = doc.getElementsByTagName(ROW);
            int numRows = rows.getLength();
            for(int i = 0; i < numRows; i++) {
                Node currentNode = rows.item(i);
                NodeList children = currentNode.getChildNodes();
                TACDomainMember domainMember = new TACDomainMember();
                int numChildren = children.getLength();
                for(int j = 0; j < numChildren; j++) {
                    Node childNode = children.item(j);
                    // Whitespace text nodes between columns are skipped. Every other child is
                    // expected to hold a text child, because getFirstChild is dereferenced
                    // directly.
                    if(childNode.getNodeName().equals("#text")) {
                        continue;
                    }
                    String nodeName = childNode.getNodeName();
                    String nodeValue = childNode.getFirstChild().getNodeValue();
                    if(nodeName.equals(TAC_APPLICATION_TYPE)) {
                        // Any code other than AUT, PS1 or WW1 aborts the whole load; load0 turns
                        // this into a TACException.
                        if(!(nodeValue.equals(AUTO_APPLICATION)) && !(nodeValue.equals(PEOPLESOFT_APPLICATION)) && !(nodeValue.equals(WEB_APPLICATION))) {
                            throw new TACException("Unrecognized TAC application type = " + nodeValue + ".  Disabling TAC.");
                        }
                    }
                    trace.log(TraceLevel.VERBOSE, "Node type = " + childNode.getNodeType() + " Setting attribute " + nodeName + " = " + nodeValue);
                    domainMember.setAttribute(nodeName, nodeValue);
                }
                // Must consolidate infos of PS applications that have both TAC and SMT versions.
                TACDomainMember oldDomainMember = (TACDomainMember) domainMembers.get(domainMember.getJvmName());
                if(oldDomainMember != null) {
                    if((oldDomainMember.getTacType().equals("SMT") && domainMember.getTacType().equals("TAC")) ||
                       (oldDomainMember.getTacType().equals("TAC") && domainMember.getTacType().equals("SMT")))
                    {
                        oldDomainMember.setTacType("SMT");
                        oldDomainMember.setTacApplication(PEOPLESOFT_APPLICATION);
                    }
                } else {
                    domainMembers.put(domainMember.getJvmName(), domainMember);
                }
            }
        } catch(Exception e) {
            // Rethrown unchanged; the finally block still closes the stream.
            throw e;
        } finally {
            try {
                // inStream is still null if opening the file failed; the resulting exception is
                // swallowed by the empty catch.
                inStream.close();
            } catch(Exception ignored) {}
        }
        return domainMembers;
    }

    /**
     * For each env element, every method's name selects a pattern type through getPatternForName.
     * Each pattern element then yields a new object, set first from its text and then from each
     * attribute. The object goes into both the env's list and the shared All list. Example: env A
     * with one method of two patterns, and env B with one pattern, gives A to 2, B to 1 and All to
     * 3.
     */
    public static Map loadPatternsFile(File patternsFile) throws Exception {
        Map envPatterns = new HashMap();
        InputStream inStream = null;
        try {
            DOMParser parser = new DOMParser();
            // Do not resolve external entities
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            inStream = new FileInputStream(patternsFile);
            InputSource inSource = new InputSource(inStream);
            parser.parse(inSource);
            Document doc = parser.getDocument();
            NodeList envs = doc.getElementsByTagName("env");
            int numEnvs = envs.getLength();
            List allPatternsPerEnv = new ArrayList();
            for(int i = 0; i < numEnvs; i++) {
                Element envNode = (Element) envs.item(i);
                String envId = envNode.getAttribute("id");
                // getElementsByTagName matches all descendants of the env, not only its direct
                // children.
                NodeList methods = envNode.getElementsByTagName("method");
                List patternsPerEnv = new ArrayList();
                int numMethods = methods.getLength();
                for(int j = 0; j < numMethods; j++) {
                    Element methodElement = (Element) methods.item(j);
                    // Only the first name element and the first patterns element of a method are
                    // read.
                    String name = methodElement.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
                    NodeList patterns = ((Element) methodElement.getElementsByTagName("patterns").item(0)).getElementsByTagName("pattern");
                    int numPatterns = patterns.getLength();
                    for(int k = 0; k < numPatterns; k++) {
                        Node patternEl = patterns.item(k);
                        AbstractPatternsMethod pattern = AbstractPatternsMethod.getPatternForName(name);
                        pattern.setPatternFromElement(patternEl.getFirstChild().getNodeValue());
                        NamedNodeMap attributes = patternEl.getAttributes();
                        int attrLen = attributes.getLength();
                        for(int l = 0; l < attrLen; l++) {
                            Node attrib = attributes.item(l);
                            pattern.setPatternFromAttribute(attrib.getNodeName(), attrib.getNodeValue());
                        }
                        patternsPerEnv.add(pattern);
                        allPatternsPerEnv.add(pattern);
                    }
                }
                // A repeated env id replaces the earlier list in the map, though the earlier
                // patterns stay in the All list.
                envPatterns.put(envId, patternsPerEnv);
            }
            // Put last, so an env whose id is "All" is overwritten by the combined list.
            envPatterns.put(ALL_ENVS, allPatternsPerEnv);
        } catch(Exception e) {
            throw e;
        } finally {
            try {
                inStream.close();
            } catch(Exception ignored) {}
        }
        return envPatterns;
    }

    /**
     * Steps run in order: directory, domain file check and parse, then patterns file check and
     * parse. A missing patterns file is detected only after hsqlDomainMembers has already been
     * replaced. Every failure, including the TACExceptions thrown here, is rewrapped with
     * e.toString() as its message.
     */
    protected TACDomainMember load0(String configDirectory, String jvmName) throws TACException {
        File configDir = new File(configDirectory);
        try {
            if(!isValid(configDir)) {
                throw new TACException("Invalid TAC configuration directory: " +
                                       configDir.getAbsolutePath());
            }
            File domainFile = new File(configDir, TAC_DOMAIN_FILE);
            if(!isValid(domainFile)) {
                throw new TACException("Invalid TAC domain file: " + domainFile.getAbsolutePath());
            }
            hsqlDomainMembers = loadDomainFile(domainFile);
            File patternsFile = new File(configDir, TAC_PATTERNS_FILE);
            if(!isValid(patternsFile)) {
                throw new TACException("Invalid TAC patterns file: " + patternsFile.getAbsolutePath());
            }
            envPatternsMap = loadPatternsFile(patternsFile);
        } catch(Exception e) {
            throw new TACException(e.toString());
        }
        // A known JVM gets its env's list, or an empty list if the env has no patterns. An unknown
        // JVM gets a blank member carrying the All list.
        TACDomainMember tacDomainMember = (TACDomainMember) hsqlDomainMembers.get(jvmName);
        if(tacDomainMember != null) {
            String envId = tacDomainMember.getEnvId();
            List patterns;
            if(envPatternsMap.containsKey(envId)) {
                patterns = (List) envPatternsMap.get(envId);
            } else {
                patterns = new ArrayList();
            }
            tacDomainMember.addPatternList(patterns);
        } else {
            tacDomainMember = new TACDomainMember();
            // The list passed is the same object held in envPatternsMap.
            List patterns = (List) envPatternsMap.get(ALL_ENVS);
            tacDomainMember.addPatternList(patterns);
        }
        return tacDomainMember;
    }
}
