/*
 * Builds the status answer as a list of strings: the version line, the server URI, then one line
 * per container. The containers are collected into a TreeMap keyed by name, so the lines come out
 * in name order whatever order the manager yields them in.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Reports the state of the server: its version, its URI, then one line per container giving
 * its name and run state ("NOT_INITIALIZED" before its module exists). Takes no parameters.
 */
public class STATUSHandler extends BaseXmlRpcHandler
{
    public STATUSHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.STATUS;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 0);
        List<String> ret = new ArrayList<String>();
        ret.add(Version.INFO_LINE);
        // String.valueOf turns a null URI into the text "null" instead of failing.
        ret.add(String.valueOf(server.getURI()));
        // Keyed by name, so if two containers had the same name the later one would replace the
        // earlier and only one line would be printed.
        TreeMap<String, Container> byName = new TreeMap<String, Container>();
        for (Container c : server.getNode().getContainerManager().containers()) {
            byName.put(c.getName(), c);
        }
        for (Container c : byName.values()) {
            String state;
            try {
                // The state is read from the parallel root of the container's module. When this
                // chain throws ContainerNotStartedException, the fixed text is used instead, so
                // one unstarted container does not fail the whole status. Other exceptions
                // propagate.
                state = String.valueOf(c.getModule().getParallelRoot().getState());
            } catch (ContainerNotStartedException e) {
                state = "NOT_INITIALIZED";
            }
            // A container named a whose state prints as S gives the line "container a: S".
            ret.add(Msg.format("container {0}: {1}", c.getName(), state));
        }
        return new XmlRpcManager.XmlRpcResponseImpl(ret);
    }
}
