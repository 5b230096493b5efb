/*
 * Parses one java-rules XML file into a list of JavaRule objects. load(FileHandle, XPath) first
 * builds a map of JavaTransformer objects from the java-rules/jvm-settings elements. It then
 * creates each JavaRule from a java-rules/java-rule element and hands it that map, so the
 * transformers exist before any rule is built. loadJavaRules appends the cached rules to a
 * caller's list under the object's lock.
 */
package com.sydalia.javaperf.apl.plugin.java.persistence;

import com.sydalia.javaperf.apl.plugin.java.rules.JavaRule;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JavaRulesXMLFile extends XMLFileBasedPersistentObject {
    public JavaRulesXMLFile(FileHandle fileHandle) {
        super(fileHandle);
    }

    public FileHandle getFileHandle() throws PersistenceException {
        return super.getFileHandle();
    }

    protected void load(FileHandle fileHandle, XPath documentXPath) throws IOException {
        // Cleared so that a reparse replaces the earlier rules instead of adding to them.
        javaRules.clear();
        XMLPath xmlPath = new XMLPath(fileHandle, "java-rules");
        Map<String, JavaTransformer> javaTransformers = new HashMap<>();
        Iterator<XPath> jvmSettingsIterator = documentXPath.getIterator("java-rules/jvm-settings");
        int index = 0;
        while (jvmSettingsIterator.hasNext()) {
            XPath javaTransformerXPath = jvmSettingsIterator.next();
            // Ids are trimmed; for a repeated id, only the last jvm-settings element with that id
            // is kept.
            String id = StringUtilities.trim(javaTransformerXPath.getStringIf("id"));
            JavaTransformer javaTransformer = new JavaTransformer(new XMLPath(xmlPath, "jvm-settings", index), javaTransformerXPath);
            javaTransformers.put(id, javaTransformer);
            index++;
        }
        Iterator<XPath> javaRuleIterator = documentXPath.getIterator("java-rules/java-rule");
        // Indexes count separately for each element name: two jvm-settings and three java-rule
        // elements give jvm-settings 0 and 1 and java-rule 0, 1 and 2.
        index = 0;
        while (javaRuleIterator.hasNext()) {
            XPath javaRuleXPath = javaRuleIterator.next();
            this.javaRules.add(new JavaRule(new XMLPath(xmlPath, "java-rule", index), javaRuleXPath, javaTransformers));
            index++;
        }
    }

    public void loadJavaRules(List javaRules) {
        try {
            lock();
            load();
            // Appends instead of replacing, so JavaRulesDir can gather several files into one
            // list; nothing is added if load() throws.
            javaRules.addAll(this.javaRules);
        } finally {
            unlock();
        }
    }

    private final List javaRules = new LinkedList<>();
}
