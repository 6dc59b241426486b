/*
 * Wraps another XML-RPC handler and, on success, replaces its one-element result, a single string,
 * with the string array produced by XmlRpcAdmin.processListConnections. Error responses pass
 * through unchanged. A result count other than one, or a failure during conversion, surfaces as
 * ProtocolConversionException naming the delegated method. The base handler's response object is
 * edited in place and returned.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.XmlRpcAdmin;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.proxy.ProtocolConversionException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * An admin handler that converts the single-string list-connections result
 * into an array of strings.
 *
 */
public class LIST_CONNECTIONS_MutatorAdminHandler extends BaseXmlRpcHandler {
    /**
     * Handler that produces the original single-string result; its command is reused as this
     * handler's method.
     */
    private final XmlRpcManager.XmlRpcHandler baseHandler;


    public LIST_CONNECTIONS_MutatorAdminHandler(StreamBaseServer server, XmlRpcManager.XmlRpcHandler baseHandler) {
        super(server);
        this.baseHandler = baseHandler;

    }


    @Override
    public XmlRpcCommands getMethod() {
        return baseHandler.getMethod();
    }


    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
            String[] basicAuth) throws StreamBaseException {
        // Call the base handler
        XmlRpcResponseProcessor.XmlRpcResponse baseResponse = baseHandler.process(path, connectionId, request, basicAuth);

        // Piggyback transformations unless there is an error
        if (baseResponse.getErrorCode() != 0 || !Util.isEmpty(baseResponse.getErrorMessage())) {
            // Error responses are returned untouched, so only a successful result is ever
            // converted.
            return baseResponse;
        }
        try {
            Object[] oldResponse = (Object[]) baseResponse.getResult();
            // Exactly one element is required: an empty result, or one with two elements, is
            // rejected with the count in the message.
            if (oldResponse.length != 1) {
                throw new ProtocolConversionException(
                        Msg.format("Unable to convert request method {0}, expected 1 result got {1}", getMethod(), oldResponse.length));
            }
            // The element is cast to String before splitting, so a non-string element fails with
            // ClassCastException, which neither catch below handles.
            String[] newResponse = XmlRpcAdmin.processListConnections((String) oldResponse[0]);
            // The same response object is returned with its result swapped, so any other state it
            // carries is kept.
            baseResponse.setResult(newResponse);
            return baseResponse;
        }
        catch (XmlRpcException e) {
            // Both XmlRpcException and StreamBaseException from the conversion are wrapped the
            // same way, with the original kept as the cause.
            throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}", getMethod()), e);
        }
        catch (StreamBaseException e) {
            throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}", getMethod()), e);
        }

    }
}
