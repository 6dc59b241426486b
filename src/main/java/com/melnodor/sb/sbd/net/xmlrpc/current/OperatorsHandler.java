/*
 * Shared request handling for commands that act on a list of operator paths. Each concrete handler
 * passes its command and a container-manager method reference as the Action. process turns every
 * request parameter into a path and runs that action on the node's container manager. It answers
 * with the list the action returns, followed by the diagnostics the action collected.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the handlers that act on the operators at the given paths (container.operator); they return
 * the failure statuses and then the diagnostics.
 */
abstract class OperatorsHandler extends BaseXmlRpcHandler
{
    /** What a handler does in the container manager, as its shutdownOperators and the like do. */
    interface Action
    {
        /**
         * The action gets the paths as sent and a list to append diagnostics to; the list it
         * returns must be mutable, because process appends the diagnostics to it.
         */
        List<String> apply(ContainerManager manager, String[] paths, List<String> diagnostics, boolean skipInvalid)
            throws StreamBaseException;
    }

    private final XmlRpcCommands method;
    private final Action action;

    OperatorsHandler(StreamBaseServer server, XmlRpcCommands method, Action action)
    {
        super(server);
        this.method = method;
        this.action = action;
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return method;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        // At least one path is required and there is no upper limit, so a request of N parameters
        // gives N paths.
        expectParameters(request, 1, Integer.MAX_VALUE);
        String[] paths = new String[request.getParameterCount()];
        for (int i = 0; i < paths.length; i++) {
            // Each parameter is cast to String, so a parameter of another type fails here with a
            // ClassCastException before any operator is touched.
            paths[i] = (String) request.getParameter(i);
        }
        List<String> diagnostics = new ArrayList<String>();
        // This handler always passes false for skipInvalid.
        List<String> results = action.apply(server.getNode().getContainerManager(), paths, diagnostics, false);
        // The action's results come first and every diagnostic follows, so two statuses and one
        // diagnostic give a response of three strings in that order.
        results.addAll(diagnostics);
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }
}
