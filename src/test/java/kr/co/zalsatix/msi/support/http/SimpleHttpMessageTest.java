package kr.co.zalsatix.msi.support.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessageContextSupport;
import kr.co.zalsatix.msi.protocol.DefaultMessageProtocol;
import kr.co.zalsatix.msi.registry.SimpleAttachmentReferenceRegistry;
import kr.co.zalsatix.msi.support.http.MessageExchangeTest.RecordingListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Servlet and sender are wired by hand, each side with its own SimpleAttachmentReferenceRegistry
 * directory.
 */
public class SimpleHttpMessageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;
	private String endpoint;
	private File sessions;
	private SimpleHttpMessageSender sender;

	@Before
	public void start() throws Exception {
		SimpleAttachmentReferenceRegistry registry = new SimpleAttachmentReferenceRegistry();
		registry.setDirectory(folder.newFolder("server"));
		DefaultMessageProtocol protocol = new DefaultMessageProtocol();
		protocol.setAttachmentReferenceRegistry(registry);
		// The directory is not created here; sessions.list() gives null rather than an empty array
		// if it never exists.
		sessions = new File(folder.getRoot(), "sessions");
		SimpleHttpMessageServlet servlet = new SimpleHttpMessageServlet();
		servlet.setServerId("simple");
		servlet.setAttachmentReferenceRegistry(registry);
		servlet.setMessageProtocol(protocol);
		servlet.setMessageListener(new TestPerformer());
		servlet.setSessionManagedDirectory(sessions.getPath());

		int port = TestServers.freePort();
		endpoint = TestServers.endpoint(port);
		server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(servlet), "/msi");
		server.setHandler(handler);
		server.start();

		SimpleAttachmentReferenceRegistry clientRegistry = new SimpleAttachmentReferenceRegistry();
		clientRegistry.setDirectory(folder.newFolder("client"));
		DefaultMessageProtocol clientProtocol = new DefaultMessageProtocol();
		clientProtocol.setAttachmentReferenceRegistry(clientRegistry);
		sender = new SimpleHttpMessageSender();
		sender.setMessageProtocol(clientProtocol);
		sender.setAttachmentReferenceRegistry(clientRegistry);
		sender.afterPropertiesSet();
		// SEND_FAILURES is static and shared by all tests, so it is cleared to let a poll see only
		// this test's failures.
		TestPerformer.SEND_FAILURES.clear();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private MessageContext context(Message in) {
		MessageContext context = new MessageContextSupport();
		context.setMessageEndpoint(endpoint);
		context.setIn(in);
		return context;
	}

	@Test
	public void exchangesResumableAttachmentsBothWaysThroughTheFileSession() throws Exception {
		File upload = TestServers.file(folder, "upload.txt", "uploaded");
		File download = TestServers.file(folder, "download.txt", "downloaded");
		FileAttachment attachment = new FileAttachment(upload);
		attachment.setResumable(true);
		Message in = new DocumentMessage();
		in.addAttachment(attachment);
		in.setHeader("download", download.getPath());
		MessageContext context = context(in);
		sender.process(context);

		Message out = context.getOut();
		assertEquals(in.getMessageId(), out.getCorrelationId());
		assertEquals(attachment.getChecksum(), out.getHeader("upload.txt"));
		Attachment received = out.getAttachments().iterator().next();
		assertArrayEquals(FileUtils.readFileToByteArray(download), FileUtils.readFileToByteArray(received.getFile()));
		// Once the resumable attachments have been fetched both ways, no session entry remains.
		assertEquals(0, sessions.list().length);
	}

	private byte[] post(Message message) throws Exception {
		InputStream in = TestServers.post(endpoint, message).getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void refusesAnAttachmentRequestForAPathOutsideItsSession() throws Exception {
		File download = TestServers.file(folder, "download.txt", "downloaded");
		File secret = TestServers.file(folder, "secret.txt", "not to be sent");
		Message in = new DocumentMessage();
		in.setHeader("download", download.getPath());
		// A plain post never fetches the resumable download, so its session stays: exactly one
		// entry.
		post(in);
		assertEquals(1, sessions.list().length);

		// The message id is valid but secret.txt is not in its session: the reply body is empty
		// and the failure reaches onReplySendFailure.
		assertEquals(0, post(TestServers.attachmentRequest(in.getMessageId(), secret)).length);
		assertTrue(TestPerformer.SEND_FAILURES.poll(5, TimeUnit.SECONDS).getCause().getMessage().contains("not in the message session"));
	}

	@Test
	public void cancelEndsASlowExchange() throws Exception {
		Message in = new DocumentMessage();
		// The server sleeps 2000 ms and cancel comes at 300 ms; finishing under 1500 ms shows
		// cancel ended the wait rather than the reply.
		in.setHeader("sleep", 2000);
		MessageContext context = context(in);
		RecordingListener listener = new RecordingListener();
		context.setAttribute("MessageListener", listener);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				sender.cancel();
			}
		}.start();
		long started = System.currentTimeMillis();
		try {
			sender.process(context);
			fail();
		} catch (CancellationException ended) {
		} finally {
			// Clears any interrupt status left on this thread so it cannot affect listener.await
			// below.
			Thread.interrupted();
		}
		assertTrue(System.currentTimeMillis() - started < 1500);
		listener.await(3);
		assertTrue(listener.fault instanceof CancellationException);
	}
}
