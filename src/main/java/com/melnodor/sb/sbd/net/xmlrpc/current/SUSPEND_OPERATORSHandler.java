/*
 * Binds the suspend-operators command to ContainerManager.suspendOperators, reusing the
 * operator-list request and response handling of OperatorsHandler.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.StreamBaseServer;

/**
 * Suspends the operators at the given paths (container.operator); returns their failure statuses and diagnostics.
 */
public class SUSPEND_OPERATORSHandler extends OperatorsHandler
{
    public SUSPEND_OPERATORSHandler(StreamBaseServer server)
    {
        super(server, XmlRpcCommands.SUSPEND_OPERATORS, ContainerManager::suspendOperators);
    }
}
