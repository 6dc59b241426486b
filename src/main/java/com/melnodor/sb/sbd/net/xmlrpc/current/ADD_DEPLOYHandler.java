/*
 * Loads a deployment into the server from bytes that are either an archive with a compilation
 * manifest or the text of a deployment file. The XML-RPC path takes the bytes plus an optional
 * "--verbose" flag; the JMX path takes a file path, reads the whole file and always runs verbose,
 * returning messages as an array. addDeployImpl first tries to read a manifest; if that fails the
 * bytes are parsed as deployment text, otherwise the archive is written to a temporary file and
 * its runtime configuration is taken from there, and either way the result goes to
 * server.loadDeploy.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ADD_DEPLOYHandler extends BaseXmlRpcHandler
    implements XmlRpcManager.JMXHandler<Object, Object[]>
{
    public ADD_DEPLOYHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.ADD_DEPLOY;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        // One or two parameters; a second one is allowed only if it is exactly "--verbose",
        // anything else fails with the full parameter list in the message.
        expectParameters(request, 1, 2);
        boolean verbose = false;
        if (request.getParameterCount() == 2) {
            String verboseParam = (String) request.getParameter(1);
            if (!verboseParam.equals("--verbose")) {
                throw new StreamBaseException(Msg.format("addDeploy: unable to parse options: {0}",
                        new Object[]{request.getParams()}));
            }
            verbose = true;
        }
        byte[] deploy = (byte[]) request.getParameter(0);
        List<String> results = addDeployImpl(deploy, verbose);
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }

    @Override
    public Object processJMX(Object[] args)
        throws StreamBaseException
    {
        // args[0] is a file path, read in full into memory.
        String deployFile = (String)args[0];
        byte[] app = Util.readFileIntoBytes(new File(deployFile));
        List<String> results = addDeployImpl(app, true);
        // The message list is turned into a String array for JMX callers.
        return (results == null) ? null : results.toArray(new String[0]);
    }

    private List<String> addDeployImpl(byte[] deploy, boolean verbose)
        throws StreamBaseException
    {
        RuntimeConf deployConf = null;
        CompilationInfo compilationInfo = null;
        // A ContainerException from readCompilationInfo is what switches the bytes to being read
        // as deployment text.
        try {
            //read the archive manifest, if any
            compilationInfo = Container.readCompilationInfo(deploy);
        } catch (ContainerException contEx){
            //no readable manifest, so treat the bytes as a deployment file
            deployConf = new DeployConf(
                    new String(deploy), server.getNode().getEnv().getConfFile());
        }
        // deployConf is still null only when the manifest was read, so compilationInfo is set on
        // this branch.
        if (deployConf == null){
            // A manifest without a deployment path cannot be loaded, so the request fails here
            // before anything is written.
            if (Util.isEmpty(compilationInfo.getDeploymentPath()))
                throw new StreamBaseException("Archive file manifest has no deployment file");
            
            //write it to a temporary file
            File tmpFile = server.getNode().getContainerManager().createSBARFileName(compilationInfo.getDeploymentPath());
            try {
                Util.writeFile(deploy, tmpFile);
            } catch (IOException ioe){
                // Write failures are wrapped so the caller sees a StreamBaseException.
                throw new StreamBaseException(ioe);
            }
            
            // The archive is opened as temporary, and its runtime configuration is resolved
            // against the server configuration file.
            SBARGenerator.SBAR sbar = new FileSBAR(tmpFile,JarClassLoader.IsTemp.TEMPORARY);
            deployConf = sbar.getRuntimeConf(server.getNode().getEnv().getConfFile());
        }
        ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();
        // Modules are located relative to the process's current working directory.
        server.loadDeploy(deployConf, new FileModuleLocator(new File(".")), false, monitor);
        if (verbose) {
            return constructReturnMessageList("Deploy added", monitor);
        }
        return Collections.emptyList();
    }

}
