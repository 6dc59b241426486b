/*
 * Serves the LIST_CONNECTIONS command: it rejects any request with parameters and returns the
 * server's listing of client connections as the response value.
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
 * Lists the open client connections of the server as one string, one connection per line (see
 * {@link StreamBaseServer#listConnections()}). Takes no parameters.
 */
public class LIST_CONNECTIONSHandler extends BaseXmlRpcHandler
{
    public LIST_CONNECTIONSHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.LIST_CONNECTIONS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        // The path, connectionId and basicAuth arguments are not used here; only the parameter
        // count is checked.
        expectParameters(request, 0);
        return new XmlRpcManager.XmlRpcResponseImpl(server.listConnections());
    }
}
