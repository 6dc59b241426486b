/*
 * Binds the restart-operators command to ContainerManager.restartOperators, so parameters,
 * diagnostics and response order all follow OperatorsHandler.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.StreamBaseServer;

/**
 * Restarts the operators at the given paths (container.operator); returns their failure statuses and diagnostics.
 */
public class RESTART_OPERATORSHandler extends OperatorsHandler
{
    public RESTART_OPERATORSHandler(StreamBaseServer server)
    {
        super(server, XmlRpcCommands.RESTART_OPERATORS, ContainerManager::restartOperators);
    }
}
