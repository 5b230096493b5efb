package com.sydalia.shared.util.dbms;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Points the platform at the installation root that ships with it (002_sydalia/src/main/i3root):
 * the site configuration, the registry, the predefined queries and the HSQLDB database. The tests
 * of a run share one copy of it in a temporary folder, so that what the platform writes there (its
 * registry cache, say) stays out of the sources.
 */
public class InstalledRoot {

	private static String root;

	public static void use() throws Exception {
		if (root == null) {
			final Path source = Paths.get("../002_sydalia/src/main/i3root");
			final Path copy = Files.createTempDirectory("i3root");
			try (Stream<Path> paths = Files.walk(source)) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					Path target = copy.resolve(source.relativize(path).toString());
					if (Files.isDirectory(path)) Files.createDirectories(target);
					else Files.copy(path, target);
				}
			}
			root = copy.toFile().getCanonicalPath();
		}
		System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, root);
		CommunicationRootFolder.setRootFolder(root);
		CommunicationConsts.reset();
		SiteConfigParms.clearCache();
		// the client's crypt settings are located once per JVM: here, in the copy that outlives every test
		CryptStreamFactory.CONFIG_FILE.length();
	}
}
