/*
 * Handles the truncate-table command. It passes the node and the single parameter to
 * TruncateTable.truncateTable and returns the list of lines that call produces as the response.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.TruncateTable;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

/**
 * Deletes every row of the named tables (a comma-separated list, or "--all") through
 * {@link TruncateTable}; returns a line for each table not found.
 */
public class TRUNCATE_TABLEHandler extends BaseXmlRpcHandler
{
    public TRUNCATE_TABLEHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.TRUNCATE_TABLE;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        // Exactly one parameter is accepted; splitting it into table names and recognising --all
        // both happen inside truncateTable.
        expectParameters(request, 1);
        try {
            return new XmlRpcManager.XmlRpcResponseImpl(
                TruncateTable.truncateTable(server.getNode(), (String) request.getParameter(0)));
        } catch (StreamBaseException e) {
            // An exception already of the declared type is rethrown unchanged, so its message
            // reaches the client as raised.
            throw e;
        } catch (Exception e) {
            // Any other exception, runtime ones included, is wrapped, so process throws only the
            // checked type it declares.
            throw new StreamBaseException(e);
        }
    }
}
