/*
 * Routes incoming message requests either to local processing or on to another server. At init it
 * reads this server's id, the server-location registry and a shared ProxyClient from the engine
 * context. A request whose server-id header names a different server is re-sent as a POST to that
 * server's registered endpoint, with the body streamed through and headers copied both ways.
 * Upstream failures and failed registry lookups reach the caller as a 500 whose body is a
 * Java-serialized Throwable.
 */
package kr.co.zalsatix.msi.support.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.protocol.MessageObjectInputStream;
import kr.co.zalsatix.msi.registry.MessageRegistryException;
import kr.co.zalsatix.msi.registry.ServerLocation;
import kr.co.zalsatix.msi.registry.ServerLocationRegistry;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proxy Servlet using HTTP Reverse Proxy
 * 
 */
public class ProxyServlet extends HttpServlet {

  private static final long serialVersionUID = 6929988047882658055L;

  protected final Log logger = LogFactory.getLog(getClass());

  private ServletConfig config;
  private String serverId;
  private ServerLocationRegistry serverLocationRegistry;
  private ProxyClient client;

  @Override
  public void init(ServletConfig config) throws ServletException {
    this.config = config;

    EngineContext engineContext = MessageContextListener.getEngineContext(config.getServletContext());

    this.serverId = (String) engineContext.getAttribute(MessageConstants.SERVER_ID_HEADER);
    // Without a server id the registry and client stay null, and service() then handles every
    // request locally, so those fields are not touched.
    if (serverId == null) {
      logger.warn("Proxy Servlet could not operate, which need server id");
    }
    else {
      this.serverLocationRegistry =
          (ServerLocationRegistry) engineContext
                  .getAttribute(MessageConstants.SERVER_LOCATION_REGISTRY);
      this.client = engineContext.getLoadedObject(ProxyClient.class.getName(), ProxyClient.class);
    }
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    String serverId = request.getHeader(MessageConstants.MESSAGE_SERVER_ID_HEADER);

    // Local handling covers three cases: this node has no id, the request carries no target id, or
    // the target is this node. A new DefaultHttpMessageServlet is built and initialised with this
    // servlet's config for each such request.
    if (this.serverId == null || serverId == null || serverId.equals(this.serverId)) {
      logger.trace("request hasn't server id header. do process in local");
      DefaultHttpMessageServlet servlet = new DefaultHttpMessageServlet();
      servlet.init(config);
      servlet.service(request, response);

      return;
    }

    int bufferSize = 8192;

    // The request stream is final because the anonymous RequestEntity below reads from it when
    // HttpClient writes the forwarded body.
    final InputStream in = new BufferedInputStream(request.getInputStream(), bufferSize);
    OutputStream out = new BufferedOutputStream(response.getOutputStream(), bufferSize);

    PostMethod method = null;
    Throwable err = null;

    try {
      // Resolves the target id to an endpoint. A MessageRegistryException here skips the forward
      // and becomes the serialized error written below.
      ServerLocation location = serverLocationRegistry.getServerLocation(serverId);
      String endpoint = location.getEndpoint();
      logger.trace("proxy target endpoint = " + endpoint + ", server id = " + serverId);
      method = new PostMethod(endpoint);

      Enumeration<String> headerNames = request.getHeaderNames();
      while(headerNames.hasMoreElements()) {
        String name = headerNames.nextElement();
        if ("Content-Length".equalsIgnoreCase(name)) {
          // the body is sent chunked
          continue;
        }
        String header = request.getHeader(name);
        method.setRequestHeader(name, header);
        logger.trace("forward request header: name = " + name + ", value = " + header);
      }

      // The body is streamed once, straight from the servlet input. Length -1 makes HttpClient
      // send it chunked, and isRepeatable false means it cannot be replayed on a retry.
      method.setRequestEntity(new RequestEntity() {

        public long getContentLength() {
          return -1;
        }

        public String getContentType() {
          return MessageConstants.MESSAGE_CONTENT_TYPE;
        }

        public boolean isRepeatable() {
          return false;
        }

        public void writeRequest(OutputStream out) throws IOException {
          byte[] buf = new byte[8192 * 2];
          int read = 0;

          while((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
          }
          out.flush();
        }});

      int statusCode = client.getClient().executeMethod(method);
      logger.trace("response status code = " + statusCode);

      // A status of 300 or more means the upstream body holds a serialized Throwable. It is read
      // back with MessageObjectInputStream, or the ClassNotFoundException itself is used, and then
      // relayed to the client below.
      if (statusCode >= 300) {
        ObjectInputStream oin = new MessageObjectInputStream(new BufferedInputStream(method.getResponseBodyAsStream()));
        try {
          err = (Throwable) oin.readObject();
        } catch(ClassNotFoundException e) {
          err = e;
        }

        logger.error("Did not receive successful HTTP response: status code = "
            + statusCode + ", status message = " + method.getStatusText(), err);
      }
      else {
        Header[] responseHeaders = method.getResponseHeaders();
        int len = responseHeaders.length;
        for(int i=0; i<len; i++) {
          String name = responseHeaders[i].getName();
          if ("Transfer-Encoding".equalsIgnoreCase(name)) {
            // the body is written decoded; the container frames it
            continue;
          }
          String header = responseHeaders[i].getValue();
          response.setHeader(name, header);
          logger.trace("forward response header: name = " + name + ", value = " + header);
        }

        // The upstream headers are set before any body bytes are copied, because the servlet
        // response commits its headers once output starts.
        InputStream rin = method.getResponseBodyAsStream();
        byte[] buf = new byte[8192 * 2];
        int read = 0;

        while ((read = rin.read(buf)) != -1) {
          out.write(buf, 0, read);
        }
        out.flush();
      }
    } catch (MessageRegistryException e) {
      logger.error("Could not get server location from registry: server id = "
          + serverId, e);
      err = e;
    } finally {
      // Releasing in finally returns the connection to HttpClient whenever a method was created,
      // whether the forward succeeded or failed.
      if (method != null) {
        method.releaseConnection();
      }
    }

    // Errors are written after the connection is released, as status 500 plus the Throwable in
    // Java serialization, the same form this servlet reads from upstream.
    if (err != null) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      ObjectOutputStream oout = new ObjectOutputStream(out);
      oout.writeObject(err);
      oout.flush();
    }
  }

}
