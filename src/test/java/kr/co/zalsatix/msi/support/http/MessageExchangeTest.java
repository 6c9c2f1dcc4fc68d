/*
 * Exchanges messages with the test server over HTTP and checks the replies. Covered are the header
 * echo, the correlation id, faults from the performer or an unknown route, and refusal of header
 * classes outside the JDK and MSI packages. Also covered are method invocation, a listener that
 * sends no reply, and the order of MessageListener events for a successful and a failed send.
 */
package kr.co.zalsatix.msi.support.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.MethodInvocationMessage;
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessageListener;

import org.apache.commons.io.IOCase;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class MessageExchangeTest extends ExchangeTestSupport {

	@Test
	public void exchangesARoutedMessageWithHttpHeadersBothWays() throws Exception {
		Message in = routed("test");
		in.setHeader("text", "hello");
		// A header whose name starts with "HTTP_" comes back as "x-echo", without the prefix.
		in.setHeader("HTTP_x-echo", "over http");
		Message out = TestServers.send(client, endpoint, in, null).getOut();
		assertEquals(in.getMessageId(), out.getCorrelationId());
		assertFalse(out.hasFault());
		assertEquals("hello", out.getHeader("text"));
		assertEquals("over http", out.getHeader("x-echo"));
	}

	@Test
	public void throwingPerformerAndUnknownRouteComeBackAsFaults() throws Exception {
		Message in = routed("test");
		in.setHeader("fault", "refused by the performer");
		Message out = TestServers.send(client, endpoint, in, null).getOut();
		assertTrue(out.hasFault());
		assertEquals("refused by the performer", out.getFaultReason().getMessage());
		assertEquals(in.getMessageId(), out.getCorrelationId());

		// No route named "nowhere" is known, so the reply is a fault whose reason mentions the key
		// route.nowhere.
		out = TestServers.send(client, endpoint, routed("nowhere"), null).getOut();
		assertTrue(out.hasFault());
		assertTrue(out.getFaultReason().getMessage().contains("route.nowhere"));
	}

	@Test
	public void refusesAHeaderOfAClassOutsideJdkAndMsiAndAFormatThatIsNoProtocol() throws Exception {
		Message in = routed("test");
		// IOCase is a commons-io class outside java.* and kr.co.zalsatix.msi.* and is no
		// Throwable. MessageObjectInputStream therefore rejects it on the server, and the client
		// sees a read error.
		in.setHeader("case", IOCase.SENSITIVE);
		try {
			TestServers.send(client, endpoint, in, null);
			fail();
		} catch (MessageException expected) {
			assertTrue(expected.getMessage().contains("Message read error"));
		}

		// The format header names ArrayList, which is no message protocol. The server answers 500,
		// and getLoadedObject returning null shows it never kept an object for that name.
		HttpURLConnection connection = TestServers.post(endpoint, routed("test"), "x-message-format", ArrayList.class.getName());
		assertEquals(500, connection.getResponseCode());
		assertNull(TestServers.engineContext(server).getLoadedObject(ArrayList.class.getName(), Object.class));
	}

	@Test
	public void methodInvocationCrossesIntact() throws Exception {
		MethodInvocationMessage in = new MethodInvocationMessage();
		in.setHeader("Route", "test");
		in.setClassName(Integer.class.getName());
		in.setMethodName("toHexString");
		// Integer.toHexString(255) is "ff", so the class, method name and argument all arrived
		// unchanged.
		in.setMethodParameters(255);
		MethodInvocationMessage out = new MethodInvocationMessage(TestServers.send(client, endpoint, in, null).getOut());
		assertEquals("ff", out.getResult());
	}

	@Test
	public void listenerThatLeavesNoReplyMakesNoResponse() throws Exception {
		int port = TestServers.freePort();
		// This server uses TestPerformer as its listener; a message with the "silent" header gets
		// no reply, so getOut is null.
		Server silent = TestServers.start(port, TestServers.properties(folder.newFolder("silent"),
				"message.listener.class", TestPerformer.class.getName()));
		try {
			Message in = new DocumentMessage();
			in.setHeader("silent", true);
			assertNull(TestServers.send(client, TestServers.endpoint(port), in, null).getOut());
		} finally {
			silent.stop();
		}
	}

	public static class RecordingListener implements MessageListener {
		private static final long serialVersionUID = 1L;
		/**
		 * LinkedHashSet keeps the order of first arrival and collapses repeats. It is synchronized
		 * because the sender's thread adds to it while the test reads it.
		 */
		final Set<String> events = Collections.synchronizedSet(new LinkedHashSet<String>());
		Throwable fault;

		/** waits for the events that the sender's thread reports after process() returns */
		void await(int count) throws InterruptedException {
			// Checks every 100 ms, at most 50 times, and gives up silently; the assertEquals after
			// it then fails.
			for (int i = 0; i < 50 && events.size() < count; i++)
				Thread.sleep(100);
		}

		public void onStarted(MessageContext messageContext) {
			events.add("started");
		}

		public void onSending(String key, long numOfSent, long sentSize) {
			// Only the progress call that reaches the full size is recorded, so each attachment
			// adds one event however many chunks it takes.
			if (numOfSent == sentSize)
				events.add("sending " + key);
		}

		public void onSent(MessageContext messageContext) {
			events.add("sent");
		}

		public void onReceiving(String key, long numOfReceived, long receiveSize) {
			if (numOfReceived == receiveSize)
				events.add("receiving " + key);
		}

		public void onReceived(MessageContext messageContext) {
			events.add("received");
		}

		public void onSentFail(MessageContext messageContext, Throwable fault) {
			this.fault = fault;
			events.add("failed");
		}
	}

	@Test
	public void messageListenerHearsTheExchangeAndItsFailure() throws Exception {
		File upload = TestServers.file(folder, "upload.txt", "upload");
		File download = TestServers.file(folder, "download.txt", "download");
		Message in = routed("test");
		in.addAttachment(new FileAttachment(upload));
		in.setHeader("download", download.getPath());
		RecordingListener listener = new RecordingListener();
		TestServers.send(client, endpoint, in, listener);
		listener.await(5);
		// Upload progress falls between started and sent, and download progress falls between sent
		// and received.
		assertEquals("[started, sending upload.txt, sent, receiving download.txt, received]",
				listener.events.toString());

		listener = new RecordingListener();
		try {
			// A fresh free port has no server listening, so the send fails; the listener still
			// hears started, then failed with a MessageException.
			TestServers.send(client, TestServers.endpoint(TestServers.freePort()), routed("test"), listener);
			fail();
		} catch (MessageException expected) {
		}
		listener.await(2);
		assertEquals("[started, failed]", listener.events.toString());
		assertTrue(listener.fault instanceof MessageException);
	}
}
