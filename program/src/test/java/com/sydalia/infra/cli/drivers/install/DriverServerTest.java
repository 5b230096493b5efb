package com.sydalia.infra.cli.drivers.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server install's crypt extrication, run in a root of its own: the root's psin_infra gets the
 * password that the key files were made with, as the user gave it.
 */
class DriverServerTest {

	@TempDir
	Path root;

	/** Extricates the crypt with the given password, in a JVM of its own working in the root. */
	public static void main(String[] arguments) throws Exception {
		DriverServer.extricateCrypt(arguments[0]);
	}

	@Test
	void extricatesTheCryptWithAPasswordHoldingADollarSign() throws Exception {
		Path infra = root.resolve("infra/bin/psin_infra");
		Files.createDirectories(infra.getParent());
		Files.write(infra, ("#!/bin/sh\n"
				+ "if [ \"$1 $2\" = '-manual-extricate-crypt Pa$$w0rd' ]; then echo Done; else echo \"wrong key: $*\"; fi\n")
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(infra.toFile().setExecutable(true));
		InstalledRoot.run(root, DriverServerTest.class, "Pa$$w0rd");
	}
}
