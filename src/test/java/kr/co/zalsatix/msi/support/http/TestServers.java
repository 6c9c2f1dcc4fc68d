package kr.co.zalsatix.msi.support.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.NoneContentsAttachment;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.context.EngineContextSupport;
import kr.co.zalsatix.msi.context.MessageContext;
import kr.co.zalsatix.msi.context.MessageContextSupport;
import kr.co.zalsatix.msi.context.MessageListener;
import kr.co.zalsatix.msi.context.MessageRoutePerformer;
import kr.co.zalsatix.msi.protocol.DefaultMessageProtocol;
import kr.co.zalsatix.msi.support.MsiPropertyUtils;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.rules.TemporaryFolder;

/**
 * Embedded Jetty nodes holding MessageContextListener and the message servlets, and the
 * client side: an engine context with its own attachment registry and DefaultMessageProtocol.
 */
public class TestServers {

	/** bytes read from each request and written to each response, in order of completion */
	public static final BlockingQueue<long[]> TRAFFIC = new LinkedBlockingQueue<long[]>();

	/**
	 * Port 0 lets the system choose; the socket is closed before returning, so the port is only
	 * known free at that moment.
	 */
	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	public static File file(TemporaryFolder folder, String name, String text) throws Exception {
		File file = folder.newFile(name);
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	public static String endpoint(int port) {
		return "http://localhost:" + port + "/msi";
	}

	/** Writes message.properties into the directory: the test route, its attachment directory and the given pairs. */
	public static Map<String, String> properties(File directory, String... pairs) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("message.listener.class", MessageRoutePerformer.class.getName());
		properties.setProperty("route.test", TestPerformer.class.getName());
		properties.setProperty("attachment.directory", new File(directory, "attachments").getPath());
		// Read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException. Pairs come
		// after the defaults and so override them.
		for (int i = 0; i < pairs.length; i += 2)
			properties.setProperty(pairs[i], pairs[i + 1]);
		File file = new File(directory, "message.properties");
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
		Map<String, String> params = new HashMap<String, String>();
		// The map holds only the file's path; start passes it as a context init parameter.
		params.put(MessageContextListener.MESSAGE_PROPERTIES_PARAM_NAME, file.getPath());
		return params;
	}

	/** Starts a node as the example's web.xml sets it up: DefaultHttpMessageServlet at /msi, ProxyServlet at /proxy. */
	public static Server start(int port, Map<String, String> contextParams) throws Exception {
		Server server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler();
		// Init parameters are set before the listener is added and the server starts, so
		// MessageContextListener finds them on context start.
		for (Map.Entry<String, String> param : contextParams.entrySet())
			handler.setInitParameter(param.getKey(), param.getValue());
		handler.addEventListener(new MessageContextListener());
		handler.addServlet(DefaultHttpMessageServlet.class, "/msi");
		handler.addServlet(ProxyServlet.class, "/proxy");
		server.setHandler(handler);
		// The request log runs after each request completes, giving entries of {bytes consumed,
		// bytes written} in completion order.
		server.setRequestLog(new RequestLog() {
			public void log(Request request, Response response) {
				TRAFFIC.add(new long[] { request.getHttpInput().getContentConsumed(),
						response.getHttpChannel().getBytesWritten() });
			}
		});
		server.start();
		return server;
	}

	public static EngineContext engineContext(Server server) {
		// The cast holds only for servers built by start.
		return MessageContextListener.getEngineContext(
				((ServletContextHandler) server.getHandler()).getServletContext());
	}

	public static EngineContextSupport client(File directory) throws Exception {
		EngineContextSupport context = new EngineContextSupport();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("attachment.directory", directory.getPath());
		context.setProperties(properties);
		// Called for its effect on the context; the returned registry is dropped.
		MsiPropertyUtils.getAttachmentReferenceRegistry(context);
		context.instantiate(DefaultMessageProtocol.class.getName(), DefaultMessageProtocol.class);
		return context;
	}

	/**
	 * Posts the message with its length, as a plain HTTP client does, in DefaultMessageProtocol unless the
	 * HTTP headers given in pairs name another; the reply is left unread.
	 */
	public static HttpURLConnection post(String endpoint, Message message, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
		connection.setDoOutput(true);
		// Set before the caller's pairs, so a pair naming x-message-format replaces it.
		connection.setRequestProperty("x-message-format", DefaultMessageProtocol.class.getName());
		for (int i = 0; i < headers.length; i += 2)
			connection.setRequestProperty(headers[i], headers[i + 1]);
		OutputStream out = connection.getOutputStream();
		new DefaultMessageProtocol().writeMessage(message, out, null);
		// The body is complete once the stream closes; the reply stays unread for the caller.
		out.close();
		return connection;
	}

	/** The request for the file as an attachment of the message's reply, as a client makes it after a reply with resumable attachments. */
	public static Message attachmentRequest(String messageId, File file) throws Exception {
		Message request = new DocumentMessage(messageId);
		request.setHeader("AttachmentRequest", true);
		// NoneContentsAttachment carries no file bytes; its headers ask for the file at the
		// canonical path from offset 0, the whole file.
		NoneContentsAttachment mock = new NoneContentsAttachment(new FileAttachment(file));
		mock.setHeader("AttachmentPath", file.getCanonicalPath());
		mock.setHeader("AttachmentReference", true);
		mock.setHeader("AttachmentOffset", 0L);
		request.addAttachment(mock);
		return request;
	}

	public static MessageContext send(EngineContext client, String endpoint, Message in, MessageListener listener)
			throws Exception {
		DefaultHttpMessageSender sender = new DefaultHttpMessageSender(client);
		try {
			MessageContext context = new MessageContextSupport();
			context.setMessageEndpoint(endpoint);
			context.setIn(in);
			context.setAttribute("MessageListener", listener);
			sender.process(context);
			return context;
		} finally {
			// The sender is closed even when process throws; the returned context still holds the
			// reply.
			sender.close();
		}
	}
}
