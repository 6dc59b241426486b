/*
 * Answers an XML-RPC request for the XML properties of a stream given its hash. The container
 * manager is asked first; if it has no component for the hash, the properties kept on the caller's
 * dequeue handle, found by connection id, are used instead. If there is no handle or it holds
 * nothing for the hash, the original NoSuchComponentException is rethrown.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.sbd.DequeueHandle;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class GET_STREAM_PROPERTIES_BY_HASHHandler extends BaseXmlRpcHandler
{
    public GET_STREAM_PROPERTIES_BY_HASHHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 1);

        String streamPropertiesXML;
        // The single parameter must be a byte array holding the stream hash.
        byte[] hash = (byte[]) request.getParameter(0);
        try {
            streamPropertiesXML =
                server.getNode().getContainerManager().getStreamInfoForHash(hash).getStreamPropertiesXmlText();
        } catch (NoSuchComponentException e) {
            // The connection id, as a ByteString, is the key for finding this client's dequeue
            // handle.
            ByteString connId = new ByteString(connectionId);
            DequeueHandle handle = server.getNode().getDequeueHandle(connId);
            if (handle == null) {
                throw e;
            }
            // The handle is looked up by the same hash wrapped in a ByteString; a null result
            // means this connection holds nothing for that stream.
            StreamProperties props = handle.get(new ByteString(hash));
            if (props == null) {
                throw e;
            }
            streamPropertiesXML = Xml.serialize(props.as_xml(), true);
        }
        return new XmlRpcManager.XmlRpcResponseImpl(streamPropertiesXML);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.GET_STREAM_PROPERTIES_BY_HASH;
    }

}
