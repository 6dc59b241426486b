/*
 * Dispatches XML-RPC method calls. process parses the request body and finds a handler by method
 * name, optionally qualified by a client protocol string. It then checks the caller's permission
 * through the AuthServiceProvider's auth service, runs the handler directly or through ThreadUtil,
 * and serializes the handler's response. Failures are not thrown: createFaultString turns them
 * into XML-RPC fault documents. Handlers must be added with addHandler under the same keys that
 * the lookup builds, and getJMXHandler reuses that map for handlers that also implement
 * JMXHandler.
 */
package com.melnodor.sb.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.sbd.AuthServiceProvider;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ThreadRegister;
import com.melnodor.sb.util.ThreadUtil;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;

import java.io.StringWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.xml.sax.InputSource;

/**
 * XmlRpcManager routes incoming XMLRPC method calls to the handlers registered
 * for them.
 */
public class XmlRpcManager {
	/**
	 * Implemented by each command handler: getMethod supplies the registration key, and
	 * processInAThread selects how process is invoked.
	 */
	public static interface XmlRpcHandler {
		/**
		 * process the given request. Requests will be pre-parsed into Java
		 * objects in the request parameter. It is expected that the results
		 * will be converted into an XmlRpcResponse again as Java objects
		 * 
		 * @param path
		 *            Request path
		 * @param connectionId
		 *            Connection identifier
		 * @param request
		 *            Parsed request
		 * @param basicAuth
		 *            Credentials of the caller: the user name at index 0 and
		 *            the password at index 1.
		 * @return the response to serialize, or null to send no response
		 */
		public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
				XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException;

		public XmlRpcCommands getMethod();
		
		/**
		 * @return true if the {@link #process(String, String,
		 * XmlRpcRequestProcessor.XmlRpcRequest, String[])} method should be called in a thread that will complete
		 * or false if the method should be called in the calling thread.
		 */
		public boolean processInAThread();
	}

	/**
	 * Some handlers can also be called from JMX.
	 * 
	 * @param <T>
	 *            result JMX type
	 * @param <P>
	 *            JMX parameters to the call
	 */
	public static interface JMXHandler<T, P> {
		/**
		 * @param beh
		 *            Parameter to the JMX call
		 * @return Results in JMX format
		 * @throws StreamBaseException
		 */
		public T processJMX(P beh) throws StreamBaseException;
	}

	/**
	 * Plain response holder for handlers; results are always stored as an Object array, so new
	 * XmlRpcResponseImpl("ok") holds {"ok"} and the no-argument form holds an empty array. The
	 * error constructor leaves results null, sets success to false and keeps e.toString() as the
	 * message, and that non-empty message makes XmlRpcResponseProcessor.serialize write a fault
	 * even when code is 0.
	 */
	public static class XmlRpcResponseImpl //
			implements XmlRpcResponseProcessor.XmlRpcResponse {
		private boolean success = true;
		private Object results;
		private String errorMessage;
		private int errorCode = 0;

		public XmlRpcResponseImpl() {
			setResult(new Object[0]);
		}

		public XmlRpcResponseImpl(Object[] results) {
			setResult(results);
		}

		/**
		 * The list is turned into an array of the same size, so an empty list gives an empty
		 * result array.
		 */
		public XmlRpcResponseImpl(List<? extends Object> results) {
			setResult(results.toArray(new Object[results.size()]));
		}

		/**
		 * Chosen for any argument that is neither an array nor a List, and the value becomes the
		 * single element of the result array.
		 */
		public XmlRpcResponseImpl(Object result) {
			setResult(result);
		}

		public XmlRpcResponseImpl(int code, Throwable e) {
			this.success = false;
			this.errorCode = code;
			this.errorMessage = e.toString();
		}

		@Override
		public int getErrorCode() {
			return errorCode;
		}

		@Override
		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public Object getResult() throws XmlRpcException {
			return results;
		}

		@Override
		public boolean isSuccess() {
			return success;
		}

		@Override
		public void setResult(Object lines[]) {
			results = lines;
		}

		@Override
		public void setResult(Object res) {
			results = new Object[] { res };
		}
	}

	/**
	 * Keyed by the command description, or by the Path of description and network version string
	 * when registered for a client protocol; both addHandler and process use this plain HashMap
	 * without locking.
	 */
	private final Map<String, XmlRpcHandler> handlers = new HashMap<String, XmlRpcHandler>();
	private final AuthServiceProvider authProvider;
	private final ThreadRegister threadRegister;

	public XmlRpcManager(AuthServiceProvider authProvider, ThreadRegister threadRegister) {
		this.authProvider = authProvider;
		this.threadRegister = threadRegister;
	}

	/**
	 * Look up the handler registered for this command and return it as a
	 * JMX handler.
	 */
	@SuppressWarnings("unchecked")
	public <T, P> JMXHandler<T, P> getJMXHandler(XmlRpcCommands method) throws StreamBaseException {
		// Only the unqualified description is looked up, so a handler registered solely under a
		// client protocol is reported as not found here.
		Object o = handlers.get(method.getDescription());
		if (o == null)
			throw new StreamBaseException(Msg.format("JMX Handler not found: {0}", method));
		if (!(o instanceof JMXHandler))
			throw new StreamBaseException(Msg.format("JMXHandler: method {0} does not implement JXM interface", method));
		return (JMXHandler<T, P>) o;
	}

	/**
	 * Add a handler for this command. The request will be routed to this
	 * command.
	 * 
	 * @param handler
	 */
	public void addHandler(XmlRpcHandler handler) {
		addHandler(null, handler);
	}

	/**
	 * Add a handler for this command based on clientProtocol version.
	 * 
	 * @param handler
	 */
	public void addHandler(Version.VersionEnum clientProtocol, XmlRpcHandler handler) {
		addHandler(clientProtocol, handler, false);
	}

	/**
	 * @param handler
	 * @param allowReplacement
	 *            Allow the handler to replace a previously-installed handler
	 *            for the same method.
	 */
	public void addHandler(Version.VersionEnum clientProtocol, XmlRpcHandler handler, boolean allowReplacement) {
		// Built the same way getHandler builds its lookup name, so a protocol-specific handler is
		// matched only by requests whose protocol string combines with the method name into this
		// same key.
		String methodName = clientProtocol == null ? handler.getMethod().getDescription()
				: new Path(handler.getMethod().getDescription(), clientProtocol.getNetworkVersionString()).toString();
		// Duplicate keys are refused unless allowReplacement is set, and the one- and two-argument
		// overloads never allow replacement.
		if (!allowReplacement && handlers.containsKey(methodName))
			throw new StreamBaseRuntimeException(Msg.format("XmlRpcHandler for method: {0} already registered", methodName));
		handlers.put(methodName, handler);
	}

	private XmlRpcHandler getHandler(String clientProtocol, String origMethod, boolean throwOnUnknownHandler)
			throws StreamBaseException {
		XmlRpcHandler handler = null;

		// With a client protocol, the method name is first combined with it through Path, and the
		// loop below strips segments from that whole combined string.
		String fullMethod = Util.isEmpty(clientProtocol) ? origMethod //
				: new Path(origMethod, clientProtocol).toString();
		// Strip trailing dotted segments until a registered handler matches
		while (true) {
			handler = handlers.get(fullMethod);
			if (handler != null)
				break;
			else {
				// Example without a protocol: for "sb.status.detail" the lookups are
				// "sb.status.detail", then "sb.status", then "sb"; if none of these is registered,
				// the loop ends at the name with no dot and handler stays null.
				int dotpos = fullMethod.lastIndexOf('.');
				if (dotpos == -1)
					break;
				fullMethod = fullMethod.substring(0, dotpos);
			}
		}
		// This exception is thrown outside process's inner try, so it reaches the Throwable catch
		// there; it is logged as an error and still answered with a fault.
		if (throwOnUnknownHandler && handler == null)
			throw new StreamBaseException("Unknown XmlRpc method: " + origMethod);
		return handler;
	}

	/**
	 * Process the incoming request body
	 * 
	 * @param remoteAddress
	 *            Address of the client that sent this request
	 * @param clientProtocol
	 *            Client protocol version used by the client to communicate
	 * @param path
	 *            Request path, passed on to the handler
	 * @param connectionId
	 *            Connection identifier, passed on to the handler
	 * @param content
	 *            XMLRPC method call to process
	 * @param throwOnUnknownHandler
	 *            If true, an unknown method is treated as an exception and
	 *            logged as an error.
	 * @param basicAuth
	 *            User name at index 0 and password at index 1
	 * @return methodName, errorCode, response content; or null if the handler
	 *         returned no response.
	 */
	public String[] process(InetAddress remoteAddress, String clientProtocol, //
			String path, String connectionId, InputSource content, boolean throwOnUnknownHandler, String[] basicAuth)
			throws StreamBaseException {
		// Stays empty when content is null, and is returned as the first element in every outcome.
		String methodName = "";
		String result = "";
		int errorCode = 0;
		try {
			if (content == null) {
				errorCode = 1;
				result = createFaultString("XMLRPC content is empty", errorCode);
			} else {
				Msg.debug2("XmlRpcRequest text: {0}", content);
				final XmlRpcRequestProcessor.XmlRpcRequest request = XmlRpcRequestProcessor.getRequest(content);
				methodName = request.getMethodName();
				Msg.debug2("XmlRpcRequest: {0}: {1}: {2}", path, connectionId, methodName);

				final XmlRpcHandler handler = getHandler(clientProtocol, methodName, throwOnUnknownHandler);

				if (handler == null) {
					String msg = Msg.format("no handler for: {0}", request.getMethodName());
					Msg.debug2(msg);
					errorCode = 1;
					result = createFaultString(msg, errorCode);
				} else {
					// The password is written to the log only as a fixed mask string.
					Msg.debug2("process: user {0}, password {1}, methodName {2}, requestParams {3}", //
							Util.get(0, basicAuth), "######", methodName, request.getParams());

					// The command is resolved from the full method name for the permission check,
					// even when the handler was found under a shorter prefix.
					XmlRpcCommands command = XmlRpcCommands.byName(methodName);
					try {
						// Permission is checked before the handler runs; a refusal throws
						// AuthenticationException, so the handler is never called.
						if (!authProvider.getAuthService() //
								.hasPermission(remoteAddress, (String) Util.get(0, basicAuth),
										(String) Util.get(1, basicAuth), command, request.getParams())) {
							throw new AuthenticationException(handler, (String) Util.get(0, basicAuth));
						}

						// Copies for capture by the anonymous Callable below.
						final String tmpPath = path;
						final String tmpConnectionId = connectionId;
						final String[] tmpBasicAuthArray = basicAuth;
						XmlRpcResponseProcessor.XmlRpcResponse resp = null;
						// processInAThread decides whether the call goes through
						// ThreadUtil.blockingRunInThread with this manager's threadRegister or
						// runs on the current thread; in both cases resp receives the handler's
						// return value.
						if (handler.processInAThread()) {
							resp = ThreadUtil
									.blockingRunInThread(new Callable<XmlRpcResponseProcessor.XmlRpcResponse>() {
								@Override
								public XmlRpcResponseProcessor.XmlRpcResponse call() throws Exception {
									return handler.process(tmpPath, tmpConnectionId, request, tmpBasicAuthArray);
								}
							}, threadRegister);
						} else
							resp = handler.process(tmpPath, tmpConnectionId, request, tmpBasicAuthArray);

						// A null response from the handler skips serialization and the result
						// array, and process itself returns null.
						if (resp == null)
							return null;
						StringWriter out = new StringWriter();
						XmlRpcResponseProcessor.serialize(resp, out);
						result = out.toString();
					} catch (com.melnodor.sb.StreamBaseException e) {
						Msg.debug(e);
						errorCode = 1;
						result = createFaultString(e.asXmlString(), errorCode);
					}
				}
			}
		} catch (final org.apache.xmlrpc.XmlRpcException e) {
			Msg.debug(e);
			errorCode = 1;
			result = createFaultString(ErrorFormatter.format(e, 2), errorCode);
		} catch (final Throwable e) {
			Throwable exception = DtmUtils.checkForTransactionException(e);
			Msg.debug(exception);
			String msg = ErrorFormatter.format(exception);
			Msg.error("Exception processing RPC: {0}", msg, exception);
			errorCode = 1;
			result = createFaultString(ErrorFormatter.format(exception, 2), errorCode);
		}

		// errorCode is 0 on success and 1 for every fault built above, and it is returned as a
		// string, for example {"sb.status", "0", "<methodResponse>..."}.
		return new String[] { methodName, String.valueOf(errorCode), result };
	}

	/**
	 * Builds the fault document by hand: only the message is XML-escaped, and the code is inserted
	 * through Msg.format. For example, createFaultString("a<b", 1) yields a faultCode of 1 and a
	 * faultString holding the escaped text.
	 */
	public static String createFaultString(String errorMessage, int errorCode) {
		StringBuilder xml = new StringBuilder();
		xml.append("<methodResponse>");
		xml.append("<fault>");
		xml.append("<value>");
		xml.append("<struct>");
		xml.append("<member>");
		xml.append("<name>faultCode</name>");
		xml.append(Msg.format("<value><int>{0}</int></value>", errorCode));
		xml.append("</member>");
		xml.append("<member>");
		xml.append("<name>faultString</name>");
		xml.append(Msg.format("<value><string>{0}</string></value>", Xml.xmlEscape(errorMessage)));
		xml.append("</member>");
		xml.append("</struct>");
		xml.append("</value>");
		xml.append("</fault>");
		xml.append("</methodResponse>");
		return xml.toString();
	}
}
