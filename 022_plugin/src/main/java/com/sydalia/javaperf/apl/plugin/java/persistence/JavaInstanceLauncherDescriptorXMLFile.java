/*
 * Reads a launcher descriptor from an XML file: load(FileHandle, XPath) builds one
 * JavaInstanceLauncherDescriptor from the first jvm-instance element, along with the
 * JavaTransformer objects made from that element's jvm-settings children. getJavaInstanceLauncher
 * holds the object's lock across the inherited load() and the read of the field, and releases it
 * in a finally block.
 */
package com.sydalia.javaperf.apl.plugin.java.persistence;

import com.sydalia.javaperf.apl.plugin.java.JavaInstanceLauncherDescriptor;
import com.sydalia.javaperf.apl.plugin.java.transformer.JavaTransformer;
import com.sydalia.javaperf.apl.plugin.lib.persistence.PersistenceException;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLFileBasedPersistentObject;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JavaInstanceLauncherDescriptorXMLFile extends XMLFileBasedPersistentObject {
    public JavaInstanceLauncherDescriptorXMLFile(FileHandle fileHandle) {
        super(fileHandle);
    }

    public FileHandle getFileHandle() throws PersistenceException {
        return super.getFileHandle();
    }

    protected void load(FileHandle fileHandle, XPath documentXPath) throws IOException {
        // Reset first so that a file with no jvm-instance element leaves the field null instead of
        // keeping a descriptor from an earlier parse.
        javaInstanceLauncher = null;
        Iterator<XPath> jvmInstanceIterator = documentXPath.getIterator("jvm-instance");
        // Only the first jvm-instance element is read; any later ones are ignored.
        if (jvmInstanceIterator.hasNext()) {
            XPath jvmInstanceXPath = jvmInstanceIterator.next();
            XMLPath xmlPath = new XMLPath(fileHandle, "jvm-instance");
            Map<String, JavaTransformer> javaTransformers = new HashMap<>();
            Iterator<XPath> jvmSettingsIterator = jvmInstanceXPath.getIterator("jvm-settings");
            int index = 0;
            while (jvmSettingsIterator.hasNext()) {
                XPath javaTransformerXPath = jvmSettingsIterator.next();
                // Transformers are keyed by trimmed id; if two jvm-settings share an id, the later
                // one replaces the earlier one in the map.
                String id = StringUtilities.trim(javaTransformerXPath.getStringIf("id"));
                // index is the element's position among the jvm-settings elements, so the second
                // one gets jvm-settings index 1 under jvm-instance.
                JavaTransformer javaTransformer = new JavaTransformer(new XMLPath(xmlPath, "jvm-settings", index), javaTransformerXPath);
                javaTransformers.put(id, javaTransformer);
                index++;
            }
            this.javaInstanceLauncher = new JavaInstanceLauncherDescriptor(xmlPath, jvmInstanceXPath, javaTransformers);
        }
    }

    public JavaInstanceLauncherDescriptor getJavaInstanceLauncher() {
        try {
            lock();
            load();
            return javaInstanceLauncher;
        } 
        finally {
            unlock();
        }
    }

    private JavaInstanceLauncherDescriptor javaInstanceLauncher;
}
