/*
 * Handles the remove-container command by passing its single parameter, the container name, to the
 * node and answering with an empty response.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * Stops and removes the named container.
 */
public class REMOVE_CONTAINERHandler extends BaseXmlRpcHandler
{
    public REMOVE_CONTAINERHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.REMOVE_CONTAINER;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        // Exactly one parameter is accepted; a parameter that is not a String fails the cast below
        // before the node is called.
        expectParameters(request, 1);
        // through the node, which first closes the clients' subscriptions to the container's streams
        server.getNode().removeContainer((String) request.getParameter(0));
        // Success carries no data, and any failure reaches the caller as the exception thrown by
        // removeContainer.
        return new XmlRpcManager.XmlRpcResponseImpl();
    }
}
