package com.sydalia.api.dataloader.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.sharedutil.configuration.ConfFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExceptionsIgnoreHandlerTest {

	@Test
	void failingExceptionIsIgnoredOnlyWithASkippableMessage(@TempDir File dir) throws Exception {
		File conf = new File(dir, "conf.xml");
		Files.write(conf.toPath(), "<conf><skippable-exceptions><message>duplicate key</message></skippable-exceptions></conf>"
				.getBytes("UTF-8"));
		ExceptionsIgnoreHandler handler = new ExceptionsIgnoreHandler();
		handler.init(ConfFactory.createXMLConf(conf.getPath()));

		assertTrue(handler.shouldIgnore(new DataRepositoryException("Cannot insert duplicate key row in object 'dbo.T'")));
		assertFalse(handler.shouldIgnore(new DataRepositoryException("Cannot insert the value NULL into column 'C'")));
		assertTrue(handler.shouldIgnore(new IllegalStateException("no failing class")));
	}
}
