/*
 * Collects Java rules from a directory of XML files. load(FileHandle, String) registers each file
 * whose name starts with java-rules- and ends with .xml as a JavaRulesXMLFile, recording it in
 * both a list and a name map. getJavaRules then joins the rules of every registered file into a
 * fresh list, in registration order, while holding the object's lock.
 */
package com.sydalia.javaperf.apl.plugin.java.persistence;

import com.sydalia.javaperf.apl.plugin.lib.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JavaRulesDir extends DirBasedPersistentObject {
    public JavaRulesDir(FileHandle dir) {
        this.dir = dir;
    }

    protected FileHandle getDir() {
        return dir;
    }

    protected void load(FileHandle dir, String file) throws IOException {
        // A name that is already registered is skipped, so repeated directory loads do not add the
        // same file twice.
        if (rulesXMLFileByName.containsKey(file)) {
            return;
        }

        if (file.startsWith("java-rules-") && file.endsWith(".xml")) {
            try {
                JavaRulesXMLFile rulesXMLFile = new JavaRulesXMLFile(new FileHandle(dir, file));
                rulesXMLFiles.add(rulesXMLFile);
                rulesXMLFileByName.put(file, rulesXMLFile);
            } catch (Throwable cause) {
                Trace.getInstance(getClass()).log(TraceLevel.WARNING, this, "Could not load file.", cause, new Object[]{new FileHandle(dir, file)});
            }
        }
    }

    public List getJavaRules() {
        List javaRules = new LinkedList();
        try {
            lock();
            load();
            Iterator rulesXMLFileIterator = rulesXMLFiles.iterator();
            while (rulesXMLFileIterator.hasNext()) {
                JavaRulesXMLFile rulesXMLFile = (JavaRulesXMLFile)rulesXMLFileIterator.next();
                try {
                    rulesXMLFile.loadJavaRules(javaRules);
                } catch (Throwable cause) {
                    Trace.getInstance(getClass()).log(TraceLevel.WARNING, this, "Could not load file.", cause, new Object[]{rulesXMLFile.getFileHandle()});
                }
            }
            
        } finally {
            unlock();
        }
        
        return javaRules;
    }
    
    private final FileHandle dir;
    private final List rulesXMLFiles = new LinkedList();
    private final Map rulesXMLFileByName = new HashMap();
}
