/*
 * Writes a parameter set through XMLCodec.save inside a measurements element and checks that plain
 * parameters come out as name/value pairs. An encrypted parameter must carry encrypted="true" and
 * PWConverter's encryption as its value, and XMLCodec.decrypt must turn that value back. A second
 * test checks that a failed save surfaces as a PersistenceException.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sydalia.javaperf.lib.xml.XMLUtilities;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.MutableParameters;
import com.sydalia.javaperf.metrics.plugin.management.MutableTaskDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.metrics.plugin.management.util.PWConverter;

/** The parameters of a measurements file, as the metrics configuration writes them. */
class XMLCodecTest {

    @Test
    void encryptedParameterIsWrittenEncryptedAndOthersPlain() throws Exception {
        final MutableParameters parameters = new MutableParameters();
        parameters.setString("host", "appserver1");
        parameters.setString("username", "monitor", true);
        StringWriter xml = new StringWriter();
        XMLUtilities.write(out -> {
            out.start("measurements");
            XMLCodec.save(parameters, out);
            out.end();
        }, xml);

        // Removes the whitespace between tags, so the assertions do not depend on the writer's
        // indentation.
        String text = xml.toString().replaceAll(">\\s+<", "><");
        assertTrue(text.contains("<name>host</name><value>appserver1</value>"), text);
        assertTrue(text.contains("encrypted=\"true\""), text);
        assertFalse(text.contains("monitor"), text);
        // Comparing against a fresh encrypt call works only because encrypting the same text
        // always gives the same result.
        String encrypted = PWConverter.encrypt("monitor");
        assertTrue(text.contains("<value>" + encrypted + "</value>"), text);
        assertEquals("monitor", XMLCodec.decrypt(encrypted));
    }

    @Test
    void aTaskThatCannotBeWrittenIsReported(@TempDir File dir) {
        TaskConfigurationFile file = new TaskConfigurationFile(dir, new ServerID("app1"));
        // Saving a blank task descriptor into this empty directory, for server app1, must throw
        // PersistenceException.
        assertThrows(PersistenceException.class, () -> file.saveTaskDescriptor(new MutableTaskDescriptor()));
    }
}
