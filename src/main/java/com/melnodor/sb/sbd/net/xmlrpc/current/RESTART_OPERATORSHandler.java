package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Restarts the operators at the given paths (container.operator); returns their failure statuses and diagnostics.
 */
public class RESTART_OPERATORSHandler extends BaseXmlRpcHandler
{
    public RESTART_OPERATORSHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.RESTART_OPERATORS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 1, Integer.MAX_VALUE);
        String[] paths = new String[request.getParameterCount()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = (String) request.getParameter(i);
        }
        List<String> diagnostics = new ArrayList<String>();
        List<String> results = server.getNode().getContainerManager().restartOperators(paths, diagnostics, false);
        results.addAll(diagnostics);
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }
}
