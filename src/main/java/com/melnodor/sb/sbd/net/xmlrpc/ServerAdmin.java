/*
 * Implements the JMX operations by looking up the handler registered for each XML-RPC command and
 * calling its processJMX with the operation's arguments.
 */
package com.melnodor.sb.sbd.net.xmlrpc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;

import java.io.File;

/**
 * The MBean a server registers on the platform MBean server: its operations call the JMX entry
 * points of the XML-RPC handlers.
 */
public class ServerAdmin implements ServerAdminMBean {
    private final XmlRpcManager manager;

    public ServerAdmin(XmlRpcManager manager) {
        this.manager = manager;
    }

    @Override
    public void addContainer(String containerName, String applicationFile) throws StreamBaseException {
        // The File is resolved in this process and its bytes are passed along with the container
        // name, so applicationFile names a path on the machine running this MBean.
        manager.<Object, Object[]>getJMXHandler(XmlRpcCommands.ADD_CONTAINER)
            .processJMX(new Object[] { containerName, Util.readFileIntoBytes(new File(applicationFile)) });
    }

    @Override
    public String[] addDeploy(String deployFile) throws StreamBaseException {
        return (String[]) manager.<Object, Object[]>getJMXHandler(XmlRpcCommands.ADD_DEPLOY)
            .processJMX(new Object[] { deployFile });
    }

    @Override
    public String getDynamicVariable(String path) throws StreamBaseException {
        return manager.<String, String>getJMXHandler(XmlRpcCommands.GET_DYNAMIC_VARIABLES).processJMX(path);
    }
}
