/*
 * Serves the GET_TABLE_METADATA command: it reads one to three parameters, fills in defaults for
 * the missing ones, runs GetTableMetadata on the server's node and returns its results.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.GetTableMetadata;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * Reports row counts and approximate memory of tables through {@link GetTableMetadata}. Takes the
 * tables (a comma-separated list, "--all" or "regex=..."), optionally a row predicate (default
 * none) and whether strings are counted as shared across the tables ("true"; default false).
 */
public class GET_TABLE_METADATAHandler extends BaseXmlRpcHandler
{
    public GET_TABLE_METADATAHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.GET_TABLE_METADATA;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 1, 3);
        int n = request.getParameterCount();
        // The parameters ["t1,t2"] give an empty predicate and no sharing; ["--all", "", "TRUE"]
        // turn sharing on, since parseBoolean ignores case, while "yes" leaves it off.
        String predicate = n > 1 ? (String) request.getParameter(1) : "";
        boolean share = n > 2 && Boolean.parseBoolean((String) request.getParameter(2));
        try {
            return new XmlRpcManager.XmlRpcResponseImpl(new GetTableMetadata(server.getNode(),
                (String) request.getParameter(0), predicate, share).getResults());
        } catch (StreamBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new StreamBaseException(e);
        }
    }
}
