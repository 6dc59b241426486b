package com.melnodor.sb.sbd.net.xmlrpc;

import com.melnodor.sb.StreamBaseException;

/**
 * The operations a server offers a JMX client; each is served by the handler of the XML-RPC
 * command of the same name.
 */
public interface ServerAdminMBean {
    /**
     * Adds and starts a container running an application file (.sbapp, .ssql or .sbar).
     */
    void addContainer(String containerName, String applicationFile) throws StreamBaseException;

    /**
     * Adds the containers of a deployment file (or of an archive holding one).
     *
     * @return the warnings of the deployment, then a closing message
     */
    String[] addDeploy(String deployFile) throws StreamBaseException;

    /**
     * @param path the module's path, then the variable's name; the module "default" when the
     *        path names the variable alone
     * @return the value of the dynamic variable, empty if the module has no such variable, null
     *         if there is no such module
     */
    String getDynamicVariable(String path) throws StreamBaseException;
}
