/*
 * Starts the HTTP server in three ways and checks its engine context. The first starts from a
 * properties file with the evictor on, the second from the classpath properties when given
 * nothing, and the third from context parameters when the named properties file is missing.
 * Shutdown must close the data source and release the context.
 */
package kr.co.zalsatix.msi.support.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.MessageRuntimeException;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistryEvictor;
import kr.co.zalsatix.msi.registry.FileAttachmentReferenceRegistry;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerStartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startsFromAPropertiesFileAndReleasesOnShutdown() throws Exception {
		File directory = folder.newFolder("server");
		int port = TestServers.freePort();
		Server server = TestServers.start(port, TestServers.properties(directory,
				"attachment.registry.evictor.enable", "true"));
		EngineContext context = TestServers.engineContext(server);
		// The attachment directory resolves to "attachments" under the server folder, and the
		// registry creates its table there during startup.
		assertEquals(new File(directory, "attachments").getPath(), context.getProperty("attachment.directory"));
		assertTrue(context.getAttribute("AttachmentRegistry") instanceof FileAttachmentReferenceRegistry);
		assertTrue(new File(directory, "attachments/reference/references.dat").isFile());
		assertNotNull(context.getLoadedObject(AttachmentReferenceRegistryEvictor.class.getName(),
				AttachmentReferenceRegistryEvictor.class));
		// The data source is taken before stop so its closed state can be checked after shutdown.
		BasicDataSource dataSource = context.getAttribute("DataSource", BasicDataSource.class);

		InputStream page = new URL(TestServers.endpoint(port)).openStream();
		try {
			// A GET gets a page saying only POST is allowed, not a message exchange.
			assertTrue(IOUtils.toString(page, "UTF-8").contains("only allows 'POST'"));
		} finally {
			page.close();
		}

		server.stop();
		// Stopping the server closes the data source and releases the context, so later lookups
		// throw MessageRuntimeException.
		assertTrue(dataSource.isClosed());
		try {
			context.getLoadedObject(AttachmentReferenceRegistryEvictor.class.getName(),
					AttachmentReferenceRegistryEvictor.class);
			fail();
		} catch (MessageRuntimeException expected) {
		}
	}

	@Test
	public void readsTheClasspathPropertiesByDefault() throws Exception {
		// An empty map gives no properties location, so the classpath properties are read, where
		// route.test names TestPerformer.
		Server server = TestServers.start(TestServers.freePort(), new HashMap<String, String>());
		try {
			assertEquals(TestPerformer.class.getName(), TestServers.engineContext(server).getProperty("route.test"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void takesContextParamsWhenThePropertiesCannotBeReadAndFailsWithoutAListener() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// The location points at a file that does not exist, so the server falls back to these
		// parameters.
		params.put("propertiesLocation", new File(folder.getRoot(), "missing.properties").getPath());
		params.put("attachment.directory", folder.newFolder("params").getPath());
		int port = TestServers.freePort();
		Server server = TestServers.start(port, params);
		try {
			assertEquals(params.get("attachment.directory"),
					TestServers.engineContext(server).getProperty("attachment.directory"));
			try {
				TestServers.send(TestServers.client(folder.newFolder("client")), TestServers.endpoint(port),
						new DocumentMessage(), null);
				fail();
			} catch (MessageException expected) {
				// No listener is configured among the parameters, so the send fails with this
				// message.
				assertTrue(expected.getMessage().contains("No defined message listener"));
			}
		} finally {
			server.stop();
		}
	}
}
