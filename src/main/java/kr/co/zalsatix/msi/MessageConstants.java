/*
 * Shared string keys and default values for configuration properties, named objects and message
 * headers. Most settings come as a key constant paired with a DEFAULT_ constant of the matching
 * type, so a reader looks up the key and falls back to the default. Registry kinds are chosen by
 * int codes, and the default attachment save strategy is given as a class name.
 */
package kr.co.zalsatix.msi;

import kr.co.zalsatix.msi.registry.SimpleAttachmentReferenceSaveStrategy;

/**
 *  메시지 서비스 상수 셋팅
 *
 */
public abstract class MessageConstants {

	// message handler class name
	public static final String MESSAGE_HANDLER_CLASS = "message.handler.class";

	// transfer protocol class name
	public static final String MESSAGE_PROTOCOL_CLASS = "message.protocol.class";

	// default message listener class name
	public static final String MESSAGE_LISTENER_CLASS = "message.listener.class";

	// message perform strategy
	public static final String MESSAGE_PERFORMER_CLASS = "message.performer.class";

	/*
	 * default configuration properties
	 */

	public static final String SERVER_ID_PROPERTY = "server.id";
	public static final String ENDPOINT_PROPERTY = "server.endpoint";

	/**
	 * Capitalized single-word names, unlike the dotted configuration keys around them.
	 */
	public static final String ENGINE_CONTEXT = "EngineContext";
	public static final String DATASOURCE = "DataSource";

	public static final String ATTACHMENT_REFERENCE_REGISTRY = "AttachmentRegistry";
	/**
	 * Its value is an int code: 0 picks the FILE_ variant and 1 the DATESOURCE_ variant below.
	 */
	public static final String ATTACHMENT_REFERENCE_REGISTRY_TYPE = "attachment.registry.type";
	public static final int FILE_ATTACHMENT_REFERENCE_REGISTRY_TYPE = 0;
	public static final int DATESOURCE_ATTACHMENT_REFERENCE_REGISTRY_TYPE = 1;

	public static final String ATTACHMENT_REFERENCE_REGISTRY_DIRECTORY = "attachment.directory";
	/**
	 * Evictor on/off and interval keys; 60 is the default paired with the interval key.
	 */
	public static final String ATTACHMENT_REFERENCE_REGISTRY_EVICTOR_ENABLE = "attachment.registry.evictor.enable";
	public static final String ATTACHMENT_REFERENCE_REGISTRY_EVICTOR_INTERVAL = "attachment.registry.evictor.interval";
	public static final int DEFAULT_ATTACHMENT_REFERENCE_REGISTRY_EVICTOR_INTERVAL = 60;

	public static final String ATTACHMENT_REFERENCE_SAVE_STRATEGY = "attachment.reference.save.strategy";
	/**
	 * Stored as a class name string taken from the class literal, so a rename keeps it in step;
	 * this ties these constants to the registry package.
	 */
	public static final String DEFAULT_ATTACHMENT_REFERENCE_SAVE_STRATEGY = SimpleAttachmentReferenceSaveStrategy.class
			.getName();

	public static final String SERVER_LOCATION_REGISTRY = "ServerLocationRegistry";
	/**
	 * Uses the same 0/1 code scheme as the attachment registry type.
	 */
	public static final String SERVER_LOCATION_REGISTRY_TYPE = "server.location.registry.type";
	public static final int FILE_SERVER_LOCATION_REGISTRY_TYPE = 0;
	public static final int DATESOURCE_SERVER_LOCATION_REGISTRY_TYPE = 1;

	// application context
	public static final String SPRING_FRAMEWORK_BEAN_FACTORY = "ApplicationContext";

	// internet user-agent of clients
	public static final String USER_AGENT = "ZalsaTix MSI/1.0";

	/**
	 * Each msi.* key below is paired with a DEFAULT_ value of the type it expects. Counts, sizes
	 * and timeouts are ints, and the socket switches are booleans.
	 */
	public static final String MAX_THREADS = "msi.max.threads";
	public static final int DEFAULT_MAX_THREADS = 10;

	public static final String MAX_TOTAL_CONNECTION = "msi.http.max.total.connections";
	public static final int DEFAULT_MAX_TOTAL_CONNECTION = 20;

	public static final String MAX_TOTAL_CONNECTIONS_PER_HOST = "msi.http.max.total.connections.per.host";
	public static final int DEFAULT_MAX_TOTAL_CONNECTIONS_PER_HOST = 10;

	public static final String CONNECT_TIMEOUT = "msi.http.connect.timeout";
	/**
	 * Connect and read timeouts share the same default of 60000.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 60000;

	public static final String READ_TIMEOUT = "msi.http.read.timeout";
	public static final int DEFAULT_READ_TIMEOUT = 60000;

	public static final String REUSE_ADDRESS = "msi.http.reuse.address";
	public static final boolean DEFAULT_REUSE_ADDRESS = true;

	public static final String LINGER = "msi.http.linger";
	public static final int DEFAULT_LINGER = 0;

	public static final String TCP_NODELAY = "msi.http.tcp.nodelay";
	public static final boolean DEFAULT_TCP_NODELAY = true;

	public static final String STALE_CHECK_ENABLED = "msi.http.stale.check.enabled";
	public static final boolean DEFAULT_STALE_CHECK_ENABLED = true;

	public static final String SEND_BUFER_SIZE = "msi.http.send.buffer.size";
	/**
	 * 8 * 1024 = 8192, the same as the receive buffer default.
	 */
	public static final int DEFAULT_SEND_BUFER_SIZE = 8 * 1024;

	public static final String RECEIVE_BUFFER_SIZE = "msi.http.receive.buffer.size";
	public static final int DEFAULT_RECEIVE_BUFFER_SIZE = 8 * 1024;

	/**
	 * Lower-case, hyphenated values like this and the x-* header names below differ from the
	 * capitalized names used inside a message's header table.
	 */
	public static final String MESSAGE_CONTENT_TYPE = "x-zalsatix-message-object";

	public static final String HTTP_SERVLET_REQUEST = "HttpServletRequest";
	public static final String HTTP_SERVLET_RESPONSE = "HttpServletResponse";

	/*
	 * message header string values
	 */

	public static final String MESSAGE_SERVER_ID_HEADER = "x-server-id";
	public static final String MESSAGE_PROTOCOL_HEADER = "x-message-format";
	public static final String NO_RESPONSE_HEADER = "no-response";

	// header names in transferred message
	public static final String ATTACHMENT_REFERENCE_HEADER = "AttachmentReference";
	/**
	 * Capitalized like the CorrelationID and FaultReason keys that DocumentMessage stores as
	 * headers.
	 */
	public static final String SERVER_ID_HEADER = "ServerID";
	public static final String ATTACHMENT_OFFSET_HEADER = "AttachmentOffset";

	// 첨부파일 이동 경로 지정
	public static final String ATTACHMENT_PATH_HEADER = "AttachmentPath";
	public static final String ATTACHMENT_REQUEST_HEADER = "AttachmentRequest";

	public static final String MESSAGE_EXCHANGE_HEADER = "MessageExchange";
	public static final String MESSAGE_LISTENER_HEADER = "MessageListener";

	/**
	 * Unprefixed keys, unlike the msi.http.* ones, and with no paired DEFAULT_ constants.
	 */
	public static final String PROXY_MAX_CONNECTION = "proxy.max.connection";
	public static final String IDLE_CONNECTION_TIMEOUT_INTERVAL = "idle.connection.interval";
}
