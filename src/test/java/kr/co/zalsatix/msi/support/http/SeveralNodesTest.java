/*
 * Integration tests that start embedded Jetty nodes through TestServers, each with its own
 * temporary properties and attachment directory, then check how nodes find each other and how
 * attachment references are kept. The first test sends messages through the proxy of node B and
 * watches which node answers. The second starts the same node id again on a new port. The third
 * selects registry type "1" and checks the attachment reference rows in the database. Each test
 * stops its nodes in a finally block, so their ports are released even when an assertion fails.
 */
package kr.co.zalsatix.msi.support.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.protocol.DefaultMessageProtocol;
import kr.co.zalsatix.msi.registry.AttachmentReference;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;
import kr.co.zalsatix.msi.registry.DataSourceAttachmentReferenceRegistry;
import kr.co.zalsatix.msi.registry.ServerLocation;
import kr.co.zalsatix.msi.registry.ServerLocationRegistry;
import kr.co.zalsatix.msi.support.MsiPropertyUtils;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeveralNodesTest {

	/**
	 * The rule gives each test a fresh root. node() asks it for a new folder on every call, so
	 * each node writes its own message.properties and keeps its own attachment directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Starts the node with its id, its endpoint at the port and the attachment registry of the type. */
	private Server node(String id, int port, String registryType) throws Exception {
		return TestServers.start(port, TestServers.properties(folder.newFolder(), "server.id", id,
				"server.endpoint", TestServers.endpoint(port), "attachment.registry.type", registryType));
	}

	private static String proxy(int port) {
		return "http://localhost:" + port + "/proxy";
	}

	/**
	 * The tests expect every started node to have bound its id and endpoint in this registry,
	 * which the node's engine context holds under the attribute "ServerLocationRegistry".
	 */
	private static ServerLocationRegistry locations(Server node) {
		return TestServers.engineContext(node).getAttribute("ServerLocationRegistry", ServerLocationRegistry.class);
	}

	@Test
	public void proxyServletForwardsToTheNamedNode() throws Exception {
		int portA = TestServers.freePort();
		int portB = TestServers.freePort();
		Server a = node("A", portA, "0");
		Server b = node("B", portB, "0");
		try {
			// Each node returns the other's endpoint, so these assertions need the locations bound
			// by one node to be visible to the other.
			assertEquals(TestServers.endpoint(portA), locations(b).getServerLocation("A").getEndpoint());
			assertEquals(TestServers.endpoint(portB), locations(a).getServerLocation("B").getEndpoint());

			EngineContext client = TestServers.client(folder.newFolder("client"));
			File download = TestServers.file(folder, "download.txt", "from node A");
			Message in = new DocumentMessage();
			in.setHeader("Route", "test");
			// The test expects this header to reach B's proxy as the HTTP header x-server-id,
			// which the plain post below sets directly.
			in.setHeader("HTTP_x-server-id", "A");
			in.setHeader("download", download.getPath());
			// The request goes to B, yet the reply says "A", which shows the proxy forwarded it.
			// TestPerformer on A attaches the file named by "download" as a resumable attachment,
			// and the byte comparison checks that it arrives whole through the proxy.
			Message out = TestServers.send(client, proxy(portB), in, null).getOut();
			assertEquals("A", out.getHeader("server"));
			Attachment attachment = out.getAttachments().iterator().next();
			assertArrayEquals(FileUtils.readFileToByteArray(download), FileUtils.readFileToByteArray(attachment.getFile()));

			// A raw HttpURLConnection post, as a client without the engine would send it; its
			// reply is parsed with DefaultMessageProtocol.
			InputStream reply = TestServers.post(proxy(portB), ExchangeTestSupport.routed("test"), "x-server-id", "A").getInputStream();
			assertEquals("A", new DefaultMessageProtocol().readMessage(reply, null).getHeader("server"));

			// Naming B itself, or naming no node at all, both leave the request with B.
			in.setHeader("HTTP_x-server-id", "B");
			assertEquals("B", TestServers.send(client, proxy(portB), in, null).getOut().getHeader("server"));
			in.removeHeader("HTTP_x-server-id");
			assertEquals("B", TestServers.send(client, proxy(portB), in, null).getOut().getHeader("server"));

			// An id no node has bound must make send throw MessageException. The catch takes only
			// that type, so the AssertionError from fail() is not swallowed if nothing is thrown.
			in.setHeader("HTTP_x-server-id", "Z");
			try {
				TestServers.send(client, proxy(portB), in, null);
				fail();
			} catch (MessageException expected) {
			}
		} finally {
			a.stop();
			b.stop();
		}
	}

	@Test
	public void aNodeStartedAgainRebindsItsLocation() throws Exception {
		// Node R first binds a port and stops, then starts on another port. The lookup below must
		// give the second endpoint, so a restart replaces the earlier binding.
		Server first = node("R", TestServers.freePort(), "0");
		first.stop();
		int port = TestServers.freePort();
		Server again = node("R", port, "0");
		try {
			ServerLocationRegistry registry = locations(again);
			assertEquals(TestServers.endpoint(port), registry.getServerLocation("R").getEndpoint());
			assertNull(registry.getServerLocation("unknown"));

			// The port in this endpoint is never contacted. Binding and unbinding a new id must
			// each return true, and the id must then look up as null.
			ServerLocation location = new ServerLocation();
			location.setServerId("gone");
			location.setEndpoint("http://localhost:1/msi");
			assertTrue(registry.bindServerLocation(location));
			assertTrue(registry.unbindServerLocation("gone"));
			assertNull(registry.getServerLocation("gone"));
		} finally {
			again.stop();
		}
	}

	/**
	 * Reads the reference table directly, bypassing the registry, so the test sees what was really
	 * stored. It returns null when no row has the attachment id.
	 */
	private static String serverIdOf(DataSource dataSource, String attachmentId) throws Exception {
		Connection connection = dataSource.getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement("SELECT SERVER_ID FROM BF_MSI_ATTH_REF WHERE ATTH_ID = ?");
			statement.setString(1, attachmentId);
			ResultSet result = statement.executeQuery();
			return result.next() ? result.getString(1) : null;
		} finally {
			connection.close();
		}
	}

	@Test
	public void dataSourceRegistryKeepsTheNodesReferences() throws Exception {
		int port = TestServers.freePort();
		Server node = node("D", port, "1");
		try {
			EngineContext context = TestServers.engineContext(node);
			AttachmentReferenceRegistry registry = MsiPropertyUtils.getAttachmentReferenceRegistry(context);
			assertTrue(registry instanceof DataSourceAttachmentReferenceRegistry);

			FileAttachment upload = new FileAttachment(TestServers.file(folder, "upload.txt", "stored in the database"));
			Message in = new DocumentMessage();
			in.setHeader("Route", "test");
			in.addAttachment(upload);
			// TestPerformer replies with each attachment's checksum under the attachment's name,
			// so equal checksums show the node received the upload intact.
			assertEquals(upload.getChecksum(), TestServers.send(TestServers.client(folder.newFolder("client")),
					TestServers.endpoint(port), in, null).getOut().getHeader("upload.txt"));
			// The node's DataSource comes from its engine context. The stored row must carry D,
			// the id of the node that holds the file.
			DataSource dataSource = context.getAttribute("DataSource", DataSource.class);
			assertEquals("D", serverIdOf(dataSource, upload.getAttachmentId()));

			// getReference() is a file path, and looking that path up must lead back to the same
			// attachment id.
			AttachmentReference reference = registry.getAttachmentReference(upload);
			assertEquals(upload.getAttachmentId(),
					registry.getAttachmentReferenceByFilePath(reference.getReference()).getAttachmentId());
			File moved = new File(folder.getRoot(), "moved.txt");
			// Moving must carry the file contents to the new place and update the stored path. The
			// comparison uses the canonical path, so the registry is expected to store that form.
			registry.moveAttachmentReferencePath(reference.getReference(), moved.getPath());
			assertEquals("stored in the database", FileUtils.readFileToString(moved, "UTF-8"));
			assertEquals(moved.getCanonicalPath(), registry.getAttachmentReference(upload).getReference());

			// Removal must delete the file on disk and the database row, and the registry lookup
			// must then give null.
			registry.removeAttachmentReference(upload.getAttachmentId());
			assertFalse(moved.exists());
			assertNull(registry.getAttachmentReference(upload));
			assertNull(serverIdOf(dataSource, upload.getAttachmentId()));
		} finally {
			node.stop();
		}
	}
}
