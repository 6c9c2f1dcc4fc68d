/*
 * Starts a fresh server on a free port and a client context for each test, each in its own folder
 * under the temporary root, so client and server registries stay apart. routed builds a message
 * addressed to a named route.
 */
package kr.co.zalsatix.msi.support.http;

import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.context.EngineContext;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A node with the test route, started for each test, and a client of its own. */
public abstract class ExchangeTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Server server;
	protected String endpoint;
	protected EngineContext client;

	@Before
	public void start() throws Exception {
		int port = TestServers.freePort();
		endpoint = TestServers.endpoint(port);
		server = TestServers.start(port, TestServers.properties(folder.newFolder("server")));
		client = TestServers.client(folder.newFolder("client"));
	}

	@After
	public void stop() throws Exception {
		// Only the server is stopped; the client context is left as it is.
		server.stop();
	}

	protected static Message routed(String route) {
		Message in = new DocumentMessage();
		in.setHeader("Route", route);
		return in;
	}
}
