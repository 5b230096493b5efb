package com.sydalia.javaperf.learnmode;

import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configuration;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
 * This class represents the set of learned classes.
 *
 * The learn mode instrumentation specification is stored in its own file, LearnMode.xml,
 * in the configuration directory.
 */

public class LearnedClassesConfig extends Configuration
{
	/**
	 * Listeners see the given classes only while fireConfigurationChanged runs. Afterwards the set
	 * is empty again, so a listener must copy what it needs and not keep the set.
	 */
	public void updateLearnedClasses(Set learnedClasses)
	{
		// the set is only filled while the listeners are notified
		this.learnedClasses.addAll(learnedClasses);

		fireConfigurationChanged();

		// The set is cleared even if the same classes arrive again, so each update is reported on
		// its own.
		this.learnedClasses.clear();
	}

	public Set getLearnedClasses()
	{
		// This is a read-only view of the live set, so it becomes empty once the update that
		// filled it returns.
		return Collections.unmodifiableSet(this.learnedClasses);
	}

	private Set learnedClasses = new HashSet();

	private static File lmFile = null;

	/**
	 * Full name of the learn mode instrumentation specification file.
	 */
	public static File getLearnModeInstrumentationFile()
	{
		// The file name is resolved once. Later changes to the config directory are not picked up.
		if (lmFile == null)
		{
			lmFile = new File(ConfigManager.getConfigDirectoryName(), LEARNMODE_CONFIG_FILE);
		}
		return lmFile;
	}

	private static final String LEARNMODE_CONFIG_FILE = "LearnMode.xml";
}
