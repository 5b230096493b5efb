/*
 * Checks how InstrumentConfiguration merges a list of user instrumenter config files. Each
 * config-file entry is expanded through the given Expander, trimmed, and read from the
 * instrumenter directory named by ConfigManager, and a missing file is skipped. Planner configs
 * are appended in list order. Servlet classes of a later file come before those of earlier ones,
 * and the synchronized-methods setting of the first file wins.
 */
package com.sydalia.javaperf.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Expander;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstrumentConfigurationTest {

	private static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	@Test
	void theFilesOfAListAreMergedInListOrderAndAMissingFileIsSkipped(@TempDir File dir) throws Exception {
		write(new File(dir, "a.xml"), "<instrumenter-config><planner-config class-name='p.A'/>"
				+ "<servlet-config><java-classes><java-class class-name='a.Servlet'/></java-classes></servlet-config>"
				+ "<survey-config><synchronized-config synchronized-methods-enabled='true'/></survey-config></instrumenter-config>");
		write(new File(dir, "b.xml"), "<instrumenter-config><planner-config class-name='p.B'/>"
				+ "<servlet-config><java-classes><java-class class-name='b.Servlet'/></java-classes></servlet-config>"
				+ "<survey-config><synchronized-config synchronized-methods-enabled='false'/></survey-config></instrumenter-config>");
		// The directory name is static state of ConfigManager, so it is saved and restored in
		// finally. Other tests then do not read from this temporary folder, even when the read
		// throws.
		String instrumenterDir = ConfigManager.getConfigInstrumenterDirectoryName();
		ConfigManager.setConfigInstrumenterDirectoryName(dir.getPath());
		InstrumenterConfig config;
		try {
			config = InstrumentConfiguration.getInstance().readUserDefinedInstrumenterConfigList(new StringReader(
					"<instrumenter-config-list><config-file>${name}.xml</config-file><config-file>missing.xml</config-file>"
							+ "<config-file> b.xml </config-file></instrumenter-config-list>"),
					new Expander() {
						// Only the variable name resolves, to "a", so ${name}.xml becomes a.xml,
						// and any other name yields null.
						public String expand(String name) {
							return "name".equals(name) ? "a" : null;
						}
					});
		} finally {
			ConfigManager.setConfigInstrumenterDirectoryName(instrumenterDir);
		}

		// missing.xml adds nothing, and " b.xml " is found despite its spaces, so two planners
		// remain, from a.xml and then b.xml.
		assertEquals(2, config.getPlannerConfigCount());
		assertEquals("p.A", config.getPlannerConfig(0).getClassName());
		assertEquals("p.B", config.getPlannerConfig(1).getClassName());
		// classes of the later file come first, while survey settings already read take precedence
		assertEquals("b.Servlet", config.getServletConfig().getJavaClasses().getJavaClass(0).getClassName());
		assertEquals("a.Servlet", config.getServletConfig().getJavaClasses().getJavaClass(1).getClassName());
		assertEquals(true, config.getSurveyConfig().getSynchronizedConfig().getSynchronizedMethodsEnabled());
	}
}
