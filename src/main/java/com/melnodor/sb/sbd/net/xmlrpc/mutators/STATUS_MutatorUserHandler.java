/*
 * Wraps another XML-RPC handler and, on success, returns its result array with Boolean.FALSE
 * inserted at the front. Error responses are passed back untouched. The base handler's response
 * object is edited in place, and an XmlRpcException while reading or setting the result becomes a
 * ProtocolConversionException.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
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
 * A user handler that adds in a false value for the first item of the array.
 *
 */
public class STATUS_MutatorUserHandler extends BaseXmlRpcHandler {
    /**
     * Handler whose status result is extended; its command is also reported as this handler's
     * method.
     */
    private final XmlRpcManager.XmlRpcHandler baseHandler;


    public STATUS_MutatorUserHandler(StreamBaseServer server, XmlRpcManager.XmlRpcHandler baseHandler) {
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
            // No transformation is applied to error responses.
            return baseResponse;
        }
        try {
            Object[] oldResponse = (Object[]) baseResponse.getResult();
            // The new array is one slot longer than the original; an empty result becomes the
            // single-element array [false].
            Object[] newResponse = new Object[oldResponse.length + 1];
            newResponse[0] = Boolean.FALSE;
            // The original elements are shifted by one. Example: [a, b] becomes [false, a, b].
            System.arraycopy(oldResponse, 0, newResponse, 1, oldResponse.length);
            // The same response object is returned carrying the longer array.
            baseResponse.setResult(newResponse);
            return baseResponse;
        }
        catch (XmlRpcException e) {
            throw new ProtocolConversionException(Msg.format("Unable to convert request method {0}", getMethod()), e);
        }
    }
}
