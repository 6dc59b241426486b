/*
 * Binds the shutdown-operators command to ContainerManager.shutdownOperators through the shared
 * operator-list handling of OperatorsHandler.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.StreamBaseServer;

/**
 * Shuts down the operators at the given paths (container.operator); returns their failure statuses and diagnostics.
 */
public class SHUTDOWN_OPERATORSHandler extends OperatorsHandler
{
    public SHUTDOWN_OPERATORSHandler(StreamBaseServer server)
    {
        super(server, XmlRpcCommands.SHUTDOWN_OPERATORS, ContainerManager::shutdownOperators);
    }
}
