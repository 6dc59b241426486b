/*
 * Answers an XML-RPC request whose single byte-array parameter is a schema hash by returning the
 * node's schema for that hash as XML text.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_SCHEMA_BY_HASHHandler extends BaseXmlRpcHandler
{
    public GET_SCHEMA_BY_HASHHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 1);
        // The parameter must be a byte array; it is wrapped in a ByteString and its bytes passed
        // to the node lookup.
        ByteString hash = new ByteString((byte[]) request.getParameter(0));

        String schemaXML = server.getNode().getSchemaByHashAsXML(hash.getBytes());
        return new XmlRpcManager.XmlRpcResponseImpl(schemaXML);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.GET_SCHEMA_BY_HASH;
    }

}
