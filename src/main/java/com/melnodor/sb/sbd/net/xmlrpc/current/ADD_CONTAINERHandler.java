/*
 * Adds a container to the running server node from an application passed as bytes, reached through
 * an XML-RPC request or through a JMX call with the same argument layout: container name,
 * application bytes, then option strings. Both entry points collect the trailing strings and hand
 * them to addContainerImpl, which parses them into stream statuses, trace settings, search
 * directories, parameters and positional stream mappings, builds a descriptor and has the node add
 * the container while it stays suspended. Only after the container's artifacts have been awaited
 * is it started, unless suspend was requested. Verbose requests get back a message list built from
 * the progress monitor.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.ByteArrayContainerDescriptor;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.internal.ClientUtils;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.handlers.OptionParser;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.internal.ArtifactService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ADD_CONTAINERHandler extends BaseXmlRpcHandler
    implements XmlRpcManager.JMXHandler<Object, Object[]>
{
    public ADD_CONTAINERHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public boolean processInAThread()
    {
        // Returning true marks this command to be processed in its own thread; the add loads the
        // application and may wait on artifacts before it returns.
        return true;
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.ADD_CONTAINER;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(final String path, final String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        // At least two parameters are required, with no practical upper bound; parameter 0 must be
        // a String and parameter 1 a byte array, and every later parameter must be a String, or
        // the casts below throw.
        expectParameters(request, 2, Integer.MAX_VALUE);
        String containerName = (String) request.getParameter(0);
        byte[] application = (byte[]) request.getParameter(1);
        // The option strings are the parameters after the first two, so a request with 5
        // parameters yields args of length 3 holding parameters 2, 3 and 4.
        String[] args = new String[request.getParameterCount() - 2];
        for (int i = 2; i < request.getParameterCount(); i++) {
            args[i - 2] = (String) request.getParameter(i);
        }

        List<String> results = addContainerImpl(containerName, application, args);
        return new XmlRpcManager.XmlRpcResponseImpl(results);
    }

    @Override
    public Object processJMX(Object[] args)
        throws StreamBaseException
    {
        // Expects the same layout as the XML-RPC parameters: at least two elements, name then
        // application bytes, then option strings.
        String containerName = (String) args[0];
        byte[] application = (byte[]) args[1];
        String[] copyArgs = new String[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            copyArgs[i - 2] = (String) args[i];
        }
        // The result list is dropped, so a JMX caller gets null even when --verbose is among the
        // options.
        addContainerImpl(containerName, application, copyArgs);
        return null;
    }

    private List<String> addContainerImpl(String containerName, byte[] application, String[] args)
        throws StreamBaseException
    {
        // Defaults when no option overrides them: both enqueue and dequeue enabled, the container
        // started after the add, tracing off but buffered if it is turned on, and no data
        // directory or top-level application name.
        Container.StreamStatus enqueueStatus = Container.StreamStatus.ENABLED;
        Container.StreamStatus dequeueStatus = Container.StreamStatus.ENABLED;
        List<String> moduleDirectories = new ArrayList<String>();
        List<String> resourceDirectories = new ArrayList<String>();
        boolean startContainer = true;
        String datadir = null;
        List<String> containerStreamMappings = new ArrayList<String>();
        String traceFileBase = null;
        String tracePattern = null;
        boolean traceOverwrite = false;
        boolean traceOn = false;
        boolean traceCompress = false;
        boolean traceBuffered = true;
        String appName = null;
        // The single-character ids here are the cases matched in the switch below; p, r, P and C
        // take several values, while m is declared with one argument but is still read through
        // getValues.
        Option [] allops = { 
                OptionParser.multiArgOption("traceStreamPattern", 'p'),
                OptionParser.argOption("traceFileBase", 'f'),
                OptionParser.flagOption("traceOverwrite", 'o'),
                OptionParser.flagOption("trace", 't'),
                OptionParser.flagOption("traceCompress", 'z'),
                OptionParser.argOption("traceBuffered", 'b'),
                OptionParser.argOption("enqueue", 'e'),
                OptionParser.argOption("dequeue", 'd'),
                OptionParser.flagOption("suspend", 's'),
                OptionParser.argOption("moduleSearch", 'm'),
                OptionParser.multiArgOption("resourceSearch", 'r'),
                OptionParser.argOption("datadir", 'D'),
                OptionParser.multiArgOption("parameter", 'P'),
                OptionParser.multiArgOption("containerScopeParameter", 'C'),
                OptionParser.flagOption("verbose", 'v'),
                OptionParser.argOption("topLevelAppName", 'a')
        };
        
        OptionParser parser = new OptionParser(allops);
        
        Params containerScopeParams = new Params();
        Params moduleScopeParams = new Params();
        boolean verbose = false;
        CommandLine cline = null;
        try {
            // A parse failure is reported with the container name and the arguments as returned by
            // ClientUtils.removeFileNameOption, not the raw array.
            cline = parser.parse(args);
        } catch (ParseException pe) {
            throw new StreamBaseException(Msg.format("addContainer: {0} unable to parse options: {1}",
                    containerName, ClientUtils.removeFileNameOption(args)));
        }
        
        // Options are applied in the order they were parsed, so a repeated single-value option
        // such as --enqueue keeps its last value, whereas --datadir rejects a second occurrence.
        for (Option cmdOpt : cline.getOptions()) {
            switch (cmdOpt.getId()) {
                case 's':
                    startContainer = false;
                    break;
                case 'd':
                    // The value is converted by Container.StreamStatus.getStatus, so accepted
                    // spellings depend on that method.
                    dequeueStatus = Container.StreamStatus.getStatus(cmdOpt.getValue());
                    break;
                case 'e':
                    enqueueStatus = Container.StreamStatus.getStatus(cmdOpt.getValue());
                    break;
                case 'm':
                    for (String md : cmdOpt.getValues() ) moduleDirectories.add(md);
                    break;
                case 'r':
                    for (String rd : cmdOpt.getValues() ) resourceDirectories.add(rd);
                    break;
                // Any of -p, -t or -f turns tracing on; -o, -z and -b alone only adjust trace
                // settings and leave tracing off.
                case 'p':
                    tracePattern = cmdOpt.getValue();
                    traceOn = true;
                    break;
                case 't':
                    traceOn = true;
                    break;
                case 'f':
                    traceFileBase = cmdOpt.getValue();
                    traceOn = true;
                    break;
                case 'o':
                    traceOverwrite = true;
                    break;
                case 'D':
                    // A second --datadir fails and the message shows the value given first.
                    if (datadir != null)
                        throw new StreamBaseException(Msg.format("--{0} option already specified as: {1}",
                                 "datadir", datadir));
                    datadir = cmdOpt.getValue();
                    break;
                case 'z':
                    traceCompress = true;
                    break;
                case 'b':
                    // Only this option can turn buffering off; it is on by default and stays on
                    // unless Util.isTrue rejects the value.
                    traceBuffered = Util.isTrue(cmdOpt.getValue());
                    break;
                case 'P':
                    for ( String moduleParam : cmdOpt.getValues() ) {
                        moduleScopeParams.addParam(LocatedString.wrap(moduleParam));
                    }
                    break;
                case 'C':
                    for ( String moduleParam : cmdOpt.getValues() ) {
                        containerScopeParams.addParam(LocatedString.wrap(moduleParam));
                    }
                    break;
                case 'v':
                    verbose = true;
                    break;
                case 'a':
                    appName = cmdOpt.getValue();
                    break;
                // The id 'h' is accepted and ignored; any other id not matched above ends the add
                // with the same parse error as a failed parse.
                case 'h':
                    //ignored
                    break;
                default:
                    throw new StreamBaseException(Msg.format("addContainer: {0} unable to parse options: {1}",
                            containerName, ClientUtils.removeFileNameOption(args)));
            }
        }
        // Arguments left over after option parsing are taken as container stream mappings, each
        // parsed into one connection in addContainerConnections.
        String[] positionalArgs = cline.getArgs();
        for (String containerStreamMapping : positionalArgs) {
            containerStreamMappings.add(containerStreamMapping);
        }
        
        TraceOptions traceOptions = new TraceOptions(traceOn, tracePattern, traceFileBase, traceOverwrite, traceCompress, traceBuffered);
        
        // The guard skips building the log message when info logging is off.
        if (Msg.info()) {
            Msg.info("AddContainer {0}, containerStreamMappings: {1}",
                     containerName, containerStreamMappings);
        }
        
        // appName is null unless -a was given.
        ContainerDescriptor containerDescription =
            new ByteArrayContainerDescriptor(containerName, application, appName);
        containerDescription.setEnqueueStatus(enqueueStatus);
        containerDescription.setDequeueStatus(dequeueStatus);
            
        // Mappings are parsed against the server's configuration file before the node sees the
        // container, so a bad mapping throws ContainerException and nothing is added.
        addContainerConnections(containerDescription, containerStreamMappings,
                                server.getNode().getEnv().getConfFile());
         
        //keep the container suspended while it is added; it is started below if requested
        containerDescription.setSuspendOnStartup(true);
       
        containerDescription.setDatadir(datadir);
        containerDescription.setTraceOptions(traceOptions);
        containerDescription.setContainerScopeParams(containerScopeParams);
        containerDescription.setModuleScopeParams(moduleScopeParams);
        // Invalid directory paths, file names and file suffixes are suppressed as errors for this
        // container.
        containerDescription.addSuppressedError(ErrorKind.INVALID_DIRECTORY_PATH);
        containerDescription.addSuppressedError(ErrorKind.INVALID_FILE_NAME);
        containerDescription.addSuppressedError(ErrorKind.INVALID_FILE_SUFFIX);
        
        ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();
        // Module and resource lookup combine the server configuration file with the -m and -r
        // directories given in the options.
        ConfFileResolver confFileResolver =
            new ConfFileResolver(server.getNode().getEnv().getConfFile(), moduleDirectories, resourceDirectories);
        ResourcePathResolver resourcePathResolver = new ResourcePathResolver();
        @SuppressWarnings("deprecation")
        MultipleModuleResolver multipleResolver = new MultipleModuleResolver(confFileResolver, resourcePathResolver);
        // Warnings from the add collect in monitor, which the verbose reply below draws on.
        server.getNode().addContainer(containerDescription, multipleResolver, confFileResolver, monitor);
        // The artifact wait runs while the container is still suspended, so a failed wait removes
        // it before it ever starts.
        handleArtifacts(containerName);

        // With -s the container is left added but suspended; otherwise the suspend flag is cleared
        // before the node starts it.
        if (startContainer) {
            containerDescription.setSuspendOnStartup(false);
            server.getNode().startAddedContainer(containerDescription);
        }
        
        if (verbose) {
            // Without --verbose the caller gets an empty list, not null.
            return constructReturnMessageList(Msg.format("Container {0} added", containerName), monitor);
        }
        return Collections.emptyList();
    }

    /**
     * Waits for the container's artifacts when a transaction is available.
     * If that fails, the container is removed again and the failure rethrown.
     * 
     * @param containerName
     * @throws StreamBaseException
     */
    private void handleArtifacts(String containerName) throws StreamBaseException
    {
        try
        {
            // With no transaction available the method returns at once without waiting.
            if( AbstractTransaction.transactionAvailable())
                ArtifactService.getArtifactService().containerArtifactWait(containerName);
        }
        catch (ArtifactException e)
        {
            try
            {
                // Removing the container undoes the add so a failed artifact wait leaves no
                // half-ready container behind.
                server.getNode().removeContainer(containerName);
            }
            catch (StreamBaseException e2)
            {
                // ignored; the artifact failure is rethrown below
            }
            throw e;
        }

    }

    /**
     * A null mapping list adds no connections; otherwise each mapping string becomes one
     * connection on the descriptor, in list order, with a ContainerException from parsing passed
     * to the caller.
     */
    private void addContainerConnections(ContainerDescriptor app,
                                         List<String> containerStreamMappings,
                                         SBDConf confFile) throws ContainerException
    {
        if (containerStreamMappings != null) {
            for (String mapping : containerStreamMappings) {
                ContainerConnection connection;
                try {
                    connection = ContainerConnection.parseConnectionMapping(
                                     app.getContainerName(), mapping, null, confFile);
                } catch (ContainerException e) {
                    throw e;
                }
                app.addContainerConnection(connection);
            }
        }
    }

}
