/*
 * Binds the resume-operators command to ContainerManager.resumeOperators; parsing the paths and
 * ordering the response are left to OperatorsHandler.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.StreamBaseServer;

/**
 * Resumes the operators at the given paths (container.operator); returns their failure statuses and diagnostics.
 */
public class RESUME_OPERATORSHandler extends OperatorsHandler
{
    public RESUME_OPERATORSHandler(StreamBaseServer server)
    {
        super(server, XmlRpcCommands.RESUME_OPERATORS, ContainerManager::resumeOperators);
    }
}
