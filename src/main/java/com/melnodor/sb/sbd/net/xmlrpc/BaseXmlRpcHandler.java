/*
 * Gives XML-RPC handlers the server reference and shared helpers. expectParameters checks a
 * request's parameter count and throws with a readable range, parseContainer resolves names
 * against the container a request was sent to, and constructReturnMessageList turns a monitor's
 * warnings and a final message into a reply list.
 */
package com.melnodor.sb.sbd.net.xmlrpc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the XML-RPC handlers of a server: they reach the server through {@link #server} and
 * run in the calling thread unless they say otherwise.
 */
public abstract class BaseXmlRpcHandler implements XmlRpcManager.XmlRpcHandler {
    protected final StreamBaseServer server;

    protected BaseXmlRpcHandler(StreamBaseServer server) {
        this.server = server;
    }

    @Override
    public boolean processInAThread() {
        return false;
    }

    /**
     * @throws StreamBaseException unless the request has exactly count parameters
     */
    protected void expectParameters(XmlRpcRequestProcessor.XmlRpcRequest request, int count)
        throws StreamBaseException {
        expectParameters(request, count, count);
    }

    /**
     * @throws StreamBaseException unless the request has between min and max parameters
     */
    protected void expectParameters(XmlRpcRequestProcessor.XmlRpcRequest request, int min, int max)
        throws StreamBaseException {
        int n = request.getParameterCount();
        if (n < min || n > max) {
            // With min 1, max 3 and 0 parameters the message says "expected 1 to 3 parameters, got
            // 0"; with a max of Integer.MAX_VALUE it says "at least 1".
            String expected = min == max ? Integer.toString(min)
                : max == Integer.MAX_VALUE ? Msg.format("at least {0}", min)
                : Msg.format("{0} to {1}", min, max);
            throw new StreamBaseException(Msg.format("{0}: expected {1} parameters, got {2}",
                request.getMethodName(), expected, n));
        }
    }

    /**
     * The path of an entity named in a request. A request sent to a container's URI
     * (request path "/container") has its names taken in that container unless they already
     * start with it.
     *
     * @param requestPath the path of the request ("/" or "/container")
     * @param name the name given in the request, may be empty
     */
    protected Path parseContainer(String requestPath, String name) {
        // Strips leading and trailing slashes: "/c1/" gives "c1", while a null or "/" path gives
        // "".
        String container = requestPath == null ? "" : requestPath.replaceAll("^/+|/+$", "");
        Path p = Util.isEmpty(name) ? Path.EMPTY_PATH : new Path(name);
        // With no container, or a nested one such as "a/b", the name stays as given.
        if (container.isEmpty() || container.contains("/")) {
            return p;
        }
        if (p.getNumComponents() > 0 && p.getFirstComponent().equals(container)) {
            return p;
        }
        // Prefixes the container: name "op" sent to "/c1" gives the components c1, op, and an
        // empty name gives c1 alone.
        String[] c = new String[p.getNumComponents() + 1];
        c[0] = container;
        System.arraycopy(p.getComponents().toArray(new String[0]), 0, c, 1, p.getNumComponents());
        return new Path(c);
    }

    /**
     * @return the warnings the monitor collected, then the message
     */
    protected List<String> constructReturnMessageList(String message, ProgressMonitorWithWarnings monitor) {
        List<String> ret = new ArrayList<String>();
        if (monitor != null && monitor.getWarnings() != null) {
            for (Warning w : monitor.getWarnings()) {
                ret.add(w.formatWithLocation());
            }
        }
        // The message always comes last, and stands alone when there is no monitor or it has no
        // warnings.
        ret.add(message);
        return ret;
    }
}
