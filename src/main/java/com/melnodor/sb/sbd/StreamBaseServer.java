package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.DataType;
import com.melnodor.sb.ReadOnlyTupleRep;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ResolvedModuleContainerDescriptor;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.SelectorCache;
import com.melnodor.sb.sbd.net.xmlrpc.ServerAdmin;
import com.melnodor.sb.sbd.net.xmlrpc.current.ADD_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.ADD_DEPLOYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_DYNAMIC_VARIABLESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_OPERATOR_PROPERTIESHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_OPERATOR_PROPERTYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_SCHEMA_BY_HASHHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_STREAM_PROPERTIES_BY_HASHHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.GET_TABLE_METADATAHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.LIST_CONNECTIONSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.REMOVE_CONTAINERHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESTART_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.RESUME_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SET_OPERATOR_PROPERTYHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SHUTDOWN_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.STATUSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.SUSPEND_OPERATORSHandler;
import com.melnodor.sb.sbd.net.xmlrpc.current.TRUNCATE_TABLEHandler;
import com.melnodor.sb.sbd.net.xmlrpc.mutators.CheckMutateFieldsUserHandler;
import com.melnodor.sb.sbd.net.xmlrpc.mutators.LIST_CONNECTIONS_MutatorAdminHandler;
import com.melnodor.sb.sbd.net.xmlrpc.mutators.STATUS_MutatorUserHandler;
import com.melnodor.sb.security.SecurityAuthService;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.ThreadRegister;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.AuthenticationException;
import com.melnodor.sb.xmlrpc.XmlRpcManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.xml.sax.InputSource;

/**
 * A server: a {@link StreamBaseNode} running containers, reached over one TCP port by two kinds
 * of clients, told apart by their first bytes:
 * <ul>
 * <li>XML-RPC over HTTP/1.1 (POST to "/" or "/container"; basic authentication), served by the
 * handlers of the {@link XmlRpcManager};</li>
 * <li>the tuple protocol: the client first sends the four bytes {@link #TUPLE_PROTOCOL_MAGIC},
 * and gets a reply holding its connection id (which XML-RPC requests about its subscriptions
 * give in the header X-StreamBase-Connection-Id); then come requests, each answered by one reply. A request is an int (big endian) giving the length
 * of the rest, an operation byte and its arguments; a reply is an int length, a status byte
 * (0 ok, 1 error: a string message follows) and the result. A string is an int length and its
 * UTF-8 bytes. The operations:
 * <ul>
 * <li>'E' enqueue: stream, strategy (byte: {@link CaptureTransformStrategy} ordinal), byte order
 * (byte: 0 big, 1 little endian), number of tuples (int), then the tuples as the engine
 * serializes them;</li>
 * <li>'S' subscribe: stream, logical name (may be empty), filter (may be empty), strategy; the
 * result is the stream properties XML the client sees;</li>
 * <li>'U' unsubscribe: logical name;</li>
 * <li>'D' dequeue: timeout in ms (int, 0 waits), most bytes wanted (int); the result is a byte
 * (0 tuples, 1 timeout, 2 closed) and with tuples: the byte order of the tuples (byte: 0 big,
 * 1 little endian), a zero byte, the hash of the stream properties the client subscribed with
 * (16 bytes, at {@link DequeueHandle#DEQUEUE_STREAMHASH_OFFSET} of the reply; XML-RPC
 * getStreamPropertiesByHash with this connection's id tells the stream and schema), the number
 * of tuples and the leadership status (ints), then the tuples as the engine serializes them.</li>
 * </ul></li>
 * </ul>
 */
public class StreamBaseServer implements AuthServiceProvider {
    /** The port used when neither the command line nor the configuration gives one. */
    public static final int DEFAULT_PORT = 10000;
    /** The first bytes of a tuple protocol connection. */
    public static final byte[] TUPLE_PROTOCOL_MAGIC = { 'S', 'B', 'T', 1 };

    private static final int READ_BUFFER_SIZE = 8192;
    private static final long READ_SELECT_TIMEOUT = 1000;
    /** The older client protocol, whose string fields have a size. */
    private static final int V1_PROTOCOL = Integer.parseInt(Version.VersionEnum.V1.getNetworkVersionString());
    /** The field types of the older protocol: the fixed-size ones, and strings given a size. */
    private static final Set<DataType> V1_FIELD_TYPES = EnumSet.of(DataType.BOOL, DataType.INT, DataType.LONG,
        DataType.DOUBLE, DataType.STRING, DataType.TIMESTAMP);
    /** The configuration whose system properties were set last (main sets them before it builds the environment). */
    private static SBDConf systemPropertiesSet;

    private final RuntimeEnv env;
    private final String applicationFile;
    private final int port;
    private final boolean suspendOnStartup;
    private final boolean embedded;
    private final StreamBaseNode node;
    private final XmlRpcManager xmlRpcManager;
    private final Listener listener;
    private final AtomicLong connectionCounter = new AtomicLong();
    /** The open client connections, in the order they came. */
    private final ConcurrentSkipListMap<Long, ClientConnection> clients = new ConcurrentSkipListMap<Long, ClientConnection>();
    private volatile AuthService authService;
    private volatile boolean shutdown = false;
    /** The name of the server's MBean while it is registered. */
    private volatile ObjectName mbeanName;

    /**
     * @param env the environment, with the server configuration
     * @param applicationFile the application run as the container "default"; empty for the
     *        configuration's runtime/application-file (or none)
     * @param bindAddress the address to listen on, empty for all
     * @param port the TCP port
     * @param suspendOnStartup leave the containers of the startup applications suspended
     * @param stateChangeListener told when the port listens and when the server closed; may be
     *        null
     * @param systemSBAR the compiled system application, null to build one
     * @param embedded the server runs inside another program: shutting it down does not end
     *        the process
     */
    public StreamBaseServer(RuntimeEnv env, String applicationFile, String bindAddress, int port,
            boolean suspendOnStartup, NetServer.StateChangeListener stateChangeListener,
            SBARGenerator.SBAR systemSBAR, boolean embedded) throws StreamBaseException {
        this.env = env;
        this.applicationFile = applicationFile;
        this.port = port;
        this.suspendOnStartup = suspendOnStartup;
        this.embedded = embedded;
        setSystemProperties(env.getConfFile());
        env.setStreamBaseServer(this);
        this.node = new StreamBaseNode(env, systemSBAR);
        this.authService = createAuthService(env.getConfFile());
        this.xmlRpcManager = new XmlRpcManager(this, new ThreadRegister() {
            @Override
            public void registerThread(String name) {
                StreamBaseServer.this.env.registerThread(name);
            }

            @Override
            public void unregisterThread() {
                StreamBaseServer.this.env.unregisterThread();
            }
        });
        xmlRpcManager.addHandler(new ADD_CONTAINERHandler(this));
        xmlRpcManager.addHandler(new ADD_DEPLOYHandler(this));
        xmlRpcManager.addHandler(new GET_DYNAMIC_VARIABLESHandler(this));
        xmlRpcManager.addHandler(new GET_OPERATOR_PROPERTIESHandler(this));
        xmlRpcManager.addHandler(new GET_OPERATOR_PROPERTYHandler(this));
        xmlRpcManager.addHandler(new GET_SCHEMA_BY_HASHHandler(this));
        xmlRpcManager.addHandler(new GET_STREAM_PROPERTIES_BY_HASHHandler(this));
        xmlRpcManager.addHandler(new GET_TABLE_METADATAHandler(this));
        xmlRpcManager.addHandler(new LIST_CONNECTIONSHandler(this));
        xmlRpcManager.addHandler(new REMOVE_CONTAINERHandler(this));
        xmlRpcManager.addHandler(new RESTART_OPERATORSHandler(this));
        xmlRpcManager.addHandler(new RESUME_OPERATORSHandler(this));
        xmlRpcManager.addHandler(new SET_OPERATOR_PROPERTYHandler(this));
        xmlRpcManager.addHandler(new SHUTDOWN_OPERATORSHandler(this));
        xmlRpcManager.addHandler(new STATUSHandler(this));
        xmlRpcManager.addHandler(new SUSPEND_OPERATORSHandler(this));
        xmlRpcManager.addHandler(new TRUNCATE_TABLEHandler(this));
        // clients of the older protocol (header X-StreamBase-Protocol: 1) get the answers as it has them
        xmlRpcManager.addHandler(Version.VersionEnum.V1, new STATUS_MutatorUserHandler(this, new STATUSHandler(this)));
        xmlRpcManager.addHandler(Version.VersionEnum.V1,
            new LIST_CONNECTIONS_MutatorAdminHandler(this, new LIST_CONNECTIONSHandler(this)));
        xmlRpcManager.addHandler(Version.VersionEnum.V1, new CheckMutateFieldsUserHandler(this, V1_PROTOCOL,
            V1_FIELD_TYPES, new GET_SCHEMA_BY_HASHHandler(this)));
        xmlRpcManager.addHandler(Version.VersionEnum.V1, new CheckMutateFieldsUserHandler(this, V1_PROTOCOL,
            V1_FIELD_TYPES, new GET_STREAM_PROPERTIES_BY_HASHHandler(this)));
        InetSocketAddress address = Util.isEmpty(bindAddress) ? new InetSocketAddress(port)
            : new InetSocketAddress(bindAddress, port);
        this.listener = new Listener(address, env.createExecutor("sbd-connection", -1), stateChangeListener);
    }

    /**
     * Sets the system properties that the configuration's &lt;java-vm&gt; section gives (its
     * sysproperty entries and the -D options of its jvm-args), before any application loads. Its
     * other JVM options are for starting the JVM, which runs already: a warning names those it
     * was not started with.
     */
    private static synchronized void setSystemProperties(SBDConf conf) throws StreamBaseException {
        if (conf == systemPropertiesSet) {
            return;
        }
        systemPropertiesSet = conf;
        List<String> notApplied = new ArrayList<String>();
        Matcher arg = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+").matcher(conf == null ? "" : conf.getJvmArgs());
        while (arg.find()) {
            String a = arg.group().replace("\"", "");
            if (a.startsWith("-D")) {
                int eq = a.indexOf('=');
                System.setProperty(a.substring(2, eq < 0 ? a.length() : eq), eq < 0 ? "" : a.substring(eq + 1));
            } else if (!ManagementFactory.getRuntimeMXBean().getInputArguments().contains(a)) {
                notApplied.add(a);
            }
        }
        if (!notApplied.isEmpty()) {
            Msg.warn("The JVM options {0} of the configuration are not applied: give them to the JVM that runs the server", notApplied);
        }
    }

    private static AuthService createAuthService(SBDConf conf) throws StreamBaseException {
        if (conf != null && conf.getParameter(null, SBDConf.Server.TAG, SBDConf.Server.PARAM_AUTH_REALM_NAME) != null) {
            return new SecurityAuthService(conf);
        }
        return new AuthService() {
            @Override
            public boolean hasPermission(InetAddress remoteAddress, String username, String password,
                    XmlRpcCommands command, List<String> additionalParams) {
                return true;
            }

            @Override
            public void reset() {
            }

            @Override
            public void close() {
            }

            @Override
            public StreamBaseURI rewriteURI(StreamBaseURI baseURI) {
                return baseURI;
            }
        };
    }

    @Override
    public AuthService getAuthService() {
        return authService;
    }

    public StreamBaseNode getNode() {
        return node;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return the time service of the containers
     */
    public TimeServiceInternal getTimeService() {
        return node.getContainerManager().getTimeService();
    }

    /**
     * @return the URI clients reach this server with
     */
    public StreamBaseURI getURI() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        try {
            return authService.rewriteURI(new StreamBaseURI("sb://" + host + ":" + port));
        } catch (URIException e) {
            Msg.debug(e);
            return null;
        }
    }

    /**
     * Loads the startup applications, then serves clients until {@link #shutdownServer} is
     * called. Returns when the server is closed.
     */
    public void runServer() throws StreamBaseException {
        registerMBean();
        loadStartupApplications();
        Throwable t;
        try {
            t = listener.call();
        } catch (Exception e) {
            t = e;
        }
        if (t != null && !shutdown) {
            throw t instanceof StreamBaseException ? (StreamBaseException) t : new StreamBaseException(t);
        }
    }

    /** Registers the server's {@link ServerAdmin} on the platform MBean server. */
    private void registerMBean() {
        try {
            mbeanName = new ObjectName("com.melnodor.sb:type=Server,port=" + port);
            ManagementFactory.getPlatformMBeanServer().registerMBean(new ServerAdmin(xmlRpcManager), mbeanName);
        } catch (JMException e) {
            Msg.warn("Unable to register the server's MBean: {0}", e.getMessage());
            mbeanName = null;
        }
    }

    private void loadStartupApplications() throws StreamBaseException {
        ProgressMonitorWithWarnings monitor = ProgressMonitorWithWarnings.nullMonitor();
        ConfFileResolver resolver = new ConfFileResolver(env.getConfFile());
        if (!Util.isEmpty(applicationFile)) {
            File f = new File(applicationFile).getAbsoluteFile();
            ContainerDescriptor cd = new ResolvedModuleContainerDescriptor(RuntimeConf.DEFAULT_CONTAINER,
                f.getPath(), new FileModuleLocator(), Location.NOWHERE);
            ModuleResolver modules = new MultipleModuleResolver(new FileModuleLocator(f.getParentFile()), resolver,
                new ResourcePathResolver());
            node.addContainer(cd, modules, resolver, monitor);
            if (!suspendOnStartup) {
                node.startAddedContainer(cd);
            }
            loadDeploy(env.getConfFile(), resolver, false, monitor);
        } else {
            loadDeploy(env.getConfFile(), resolver, true, monitor);
        }
        for (com.melnodor.sb.util.Warning w : monitor.getWarnings()) {
            Msg.warn(w.formatWithLocation());
        }
    }

    /**
     * Adds and starts the containers of a deployment.
     *
     * @param includeApplicationFile also run the runtime's application-file as "default"
     */
    public void loadDeploy(RuntimeConf deployConf, ModuleResolver moduleResolver, boolean includeApplicationFile,
            ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        if (deployConf == null) {
            return;
        }
        ConfFileResolver confResolver = new ConfFileResolver(env.getConfFile());
        ModuleResolver resolver = new MultipleModuleResolver(moduleResolver, confResolver, new ResourcePathResolver());
        List<ContainerDescriptor> containers = deployConf.getRuntimeContainers(includeApplicationFile, resolver);
        for (ContainerDescriptor cd : containers) {
            node.addContainer(cd, resolver, confResolver, monitor);
        }
        if (!suspendOnStartup) {
            for (ContainerDescriptor cd : containers) {
                node.startAddedContainer(cd);
            }
        }
    }

    /**
     * Stops serving clients and shuts the containers down.
     *
     * @param reason why, for the log; may be null
     * @param exitCode the status the process ends with, unless the server is embedded
     */
    public void shutdownServer(String reason, int exitCode) throws StreamBaseException {
        synchronized (this) {
            if (shutdown) {
                return;
            }
            shutdown = true;
        }
        if (reason != null) {
            Msg.notice("Shutting down: {0}", reason);
        }
        try {
            listener.close();
            node.shutdown();
            authService.close();
        } finally {
            env.setStreamBaseServer(null);
            if (mbeanName != null) {
                try {
                    ManagementFactory.getPlatformMBeanServer().unregisterMBean(mbeanName);
                } catch (JMException e) {
                    Msg.debug(e);
                }
            }
        }
        if (!embedded) {
            System.exit(exitCode);
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * @param connectionId a connection id as {@link #listConnections()} shows it
     * @return the IP address of that open client connection, null if none is open under that id
     */
    public String getConnectionIpAddress(String connectionId) {
        for (ClientConnection c : clients.values()) {
            if (c.id.equals(connectionId)) {
                return c.getRemoteInetAddress().getHostAddress();
            }
        }
        return null;
    }

    /**
     * @return the open client connections, one a line: the connection id, what it speaks
     *         ("xmlrpc", "tuple", or "new" before its first bytes) and, for a connection that
     *         subscribed, its subscriptions and the number of tuples it dequeued
     */
    public String listConnections() {
        StringBuilder sb = new StringBuilder();
        for (ClientConnection c : clients.values()) {
            sb.append(c.id).append(' ').append(c.kind);
            DequeueHandle h = node.getDequeueHandle(c.connectionId);
            if (h != null) {
                sb.append(" subscriptions=").append(Arrays.toString(h.getSubscriptions()))
                    .append(" dequeued=").append(h.getTuplesDequeued());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Runs a server: <code>[-p port] [-f configuration] [application]</code>. The application
     * (.sbapp, .ssql, .sbar or .sbdeploy) runs as the container "default".
     */
    public static void main(String[] args) {
        Options options = new Options();
        options.addOption("p", "port", true, "TCP port");
        options.addOption("f", "conf", true, "server configuration file");
        options.addOption(null, "suspend", false, "leave the application suspended");
        try {
            CommandLine cl = new DefaultParser().parse(options, args);
            SBDConf conf = cl.hasOption('f') ? new SBDConf(new File(cl.getOptionValue('f')))
                : new SBDConf(SBDConf.EMPTY_CONF.serialize());
            // before the typecheck environment, which takes the snapshot of the compiler properties
            setSystemProperties(conf);
            RuntimeEnv env = new RuntimeEnv(conf, new TypecheckEnv(conf));
            int port = cl.hasOption('p') ? Integer.parseInt(cl.getOptionValue('p'))
                : conf.getIntParameter(DEFAULT_PORT, SBDConf.Server.TAG, SBDConf.Server.Params.ParamNames.TCP_PORT);
            String app = cl.getArgs().length > 0 ? cl.getArgs()[0] : "";
            final StreamBaseServer server;
            if (app.endsWith(".sbdeploy")) {
                server = new StreamBaseServer(env, "", "", port, cl.hasOption("suspend"), null, null, false);
                server.loadDeploy(new DeployConf(new String(Util.readFileIntoBytes(new File(app)), StandardCharsets.UTF_8),
                    conf), new FileModuleLocator(new File(app).getAbsoluteFile().getParentFile()), false,
                    ProgressMonitorWithWarnings.nullMonitor());
            } else if (app.endsWith(".sbar")) {
                server = new StreamBaseServer(env, "", "", port, cl.hasOption("suspend"), null, null, false);
                SBARGenerator.SBAR sbar = new com.melnodor.sb.codegen.FileSBAR(new File(app),
                    com.melnodor.sb.classloader.JarClassLoader.IsTemp.NOT_TEMPORARY);
                RuntimeConf deploy = sbar.getRuntimeConf(conf);
                if (deploy != null) {
                    server.loadDeploy(deploy, new FileModuleLocator(new File(".")), false,
                        ProgressMonitorWithWarnings.nullMonitor());
                } else {
                    ContainerDescriptor cd = new com.melnodor.sb.containers.SBARContainerDescriptor(
                        RuntimeConf.DEFAULT_CONTAINER, sbar, Location.NOWHERE, app);
                    server.getNode().addContainer(cd, null, sbar.getResolver(), ProgressMonitorWithWarnings.nullMonitor());
                    if (!cl.hasOption("suspend")) {
                        server.getNode().startAddedContainer(cd);
                    }
                }
            } else {
                server = new StreamBaseServer(env, app, "", port, cl.hasOption("suspend"), null, null, false);
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    server.shutdown = true;
                    server.listener.close();
                    server.node.shutdown();
                } catch (RuntimeException e) {
                    Msg.debug(e);
                }
            }));
            server.runServer();
        } catch (ParseException | NumberFormatException e) {
            System.err.println("usage: sbd [-p port] [-f conf] [--suspend] [application]: " + e.getMessage());
            System.exit(2);
        } catch (StreamBaseException e) {
            Msg.error(ErrorFormatter.format(e));
            System.exit(1);
        }
    }

    /** Accepts the clients; each connection is served by its own thread. */
    private class Listener extends NetServer {
        Listener(InetSocketAddress address, ExecutorService executor, StateChangeListener stateChangeListener) {
            super(address, executor, stateChangeListener);
        }

        @Override
        protected String getSecureCommunicationProfileName() throws StreamBaseException {
            SBDConf conf = env.getConfFile();
            return conf == null ? null
                : conf.getParameter(null, SBDConf.Server.TAG, SBDConf.Server.PARAM_SECURE_COMMUNICATION_PROFILE_NAME);
        }

        @Override
        protected void setupServerSocket() throws IOException, StreamBaseException {
            super.setupServerSocket();
            Msg.notice("Listening on port {0,number,0}", port);
        }

        @Override
        protected Connection newConnection(SelectionKey key) throws IOException {
            return new ClientConnection(this, key);
        }
    }

    /**
     * One client: reads what it sends with its own selector and answers each request, until the
     * client goes away or the server shuts down.
     */
    private class ClientConnection extends NetServer.Connection {
        private final ChannelBuffer in = new ChannelBuffer(READ_BUFFER_SIZE);
        private final String id;
        private final ByteString connectionId;
        private final long number;
        private volatile String kind = "new";
        private boolean started = false;

        ClientConnection(Listener listener, SelectionKey key) throws IOException {
            listener.super(key);
            number = connectionCounter.incrementAndGet();
            id = getRemoteAddress() + "#" + number;
            connectionId = new ByteString(id.getBytes(StandardCharsets.UTF_8));
            if (!listener.isDone()) {
                clients.put(number, this);
            }
        }

        @Override
        public void close(Status status) {
            super.close(status);
            clients.remove(number);
        }

        @Override
        public Throwable call() throws Exception {
            if (started) {
                return null;
            }
            started = true;
            SelectorCache.Selector selector = listener.selectorCache().get();
            Status status = Status.CLOSED;
            try {
                selector.register(channel(), SelectionKey.OP_READ);
                Protocol protocol = null;
                while (!listener.isDone()) {
                    int n = in.fill(getReadableByteChannel());
                    if (n < 0) {
                        break;
                    }
                    if (n == 0 && !haveData()) {
                        if (selector.select(READ_SELECT_TIMEOUT) > 0) {
                            selector.selectedKeys().clear();
                        }
                        continue;
                    }
                    if (protocol == null) {
                        if (in.remaining() < TUPLE_PROTOCOL_MAGIC.length) {
                            continue;
                        }
                        if (isTupleProtocol()) {
                            kind = "tuple";
                            protocol = new TupleProtocol(this);
                            ReplyBuilder hello = new ReplyBuilder();
                            hello.putString(id);
                            writeFully(hello.toBuffer());
                        } else {
                            kind = "xmlrpc";
                            protocol = new HttpProtocol(this);
                        }
                    }
                    if (!protocol.process()) {
                        break;
                    }
                }
                if (listener.isDone()) {
                    status = Status.SHUTDOWN;
                }
            } catch (IOException e) {
                Msg.debug("Connection {0}: {1}", id, e);
            } catch (RuntimeException | Error e) {
                // Nothing else sees what ends a connection's thread.
                Msg.error("Connection {0}: {1}", id, ErrorFormatter.format(e), e);
            } finally {
                selector.release();
                DequeueHandle h = node.getDequeueHandle(connectionId);
                if (h != null) {
                    h.close(status);
                }
                close(status);
            }
            return null;
        }

        private boolean isTupleProtocol() {
            int p = in.position();
            for (int i = 0; i < TUPLE_PROTOCOL_MAGIC.length; i++) {
                if (in.get() != TUPLE_PROTOCOL_MAGIC[i]) {
                    in.position(p);
                    return false;
                }
            }
            return true;
        }

        InetAddress getRemoteInetAddress() {
            return ((InetSocketAddress) getRemoteAddress()).getAddress();
        }
    }

    /** What a connection speaks. */
    private interface Protocol {
        /**
         * Handles the complete requests read so far.
         *
         * @return false to close the connection
         */
        boolean process() throws IOException;
    }

    /** XML-RPC over HTTP/1.1. */
    private class HttpProtocol implements Protocol {
        private final ClientConnection conn;

        HttpProtocol(ClientConnection conn) {
            this.conn = conn;
        }

        @Override
        public boolean process() throws IOException {
            ChannelBuffer in = conn.in;
            while (true) {
                byte[] avail = new byte[in.remaining()];
                int start = in.position();
                in.get(avail, 0, avail.length);
                in.position(start);
                int headerEnd = indexOf(avail, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                if (headerEnd < 0) {
                    return true;
                }
                String[] lines = new String(avail, 0, headerEnd, StandardCharsets.ISO_8859_1).split("\r\n");
                String[] requestLine = lines[0].split(" ");
                int contentLength = 0;
                boolean keepAlive = requestLine.length > 2 && requestLine[2].equals("HTTP/1.1");
                String[] basicAuth = null;
                String protocolVersion = null;
                String connectionIdHeader = null;
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String value = lines[i].substring(colon + 1).trim();
                    if (name.equals("content-length")) {
                        contentLength = Integer.parseInt(value);
                    } else if (name.equals("connection")) {
                        keepAlive = !value.equalsIgnoreCase("close");
                    } else if (name.equals("authorization") && value.regionMatches(true, 0, "Basic ", 0, 6)) {
                        String cred = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
                        int c = cred.indexOf(':');
                        basicAuth = c < 0 ? new String[] { cred, null } : new String[] { cred.substring(0, c), cred.substring(c + 1) };
                    } else if (name.equals("x-streambase-protocol")) {
                        protocolVersion = value;
                    } else if (name.equals("x-streambase-connection-id")) {
                        connectionIdHeader = value;
                    }
                }
                if (avail.length < headerEnd + 4 + contentLength) {
                    in.ensureCapacity(headerEnd + 4 + contentLength);
                    return true;
                }
                String body = new String(avail, headerEnd + 4, contentLength, StandardCharsets.UTF_8);
                in.position(start + headerEnd + 4 + contentLength);
                in.compact();
                String path = requestLine.length > 1 ? requestLine[1] : "/";
                if (!requestLine[0].equals("POST")) {
                    respond(405, "Method Not Allowed", "", false);
                    return false;
                }
                String[] result;
                try {
                    result = xmlRpcManager.process(conn.getRemoteInetAddress(), protocolVersion, path,
                        connectionIdHeader != null ? connectionIdHeader : conn.id,
                        new InputSource(new StringReader(body)), true, basicAuth);
                } catch (AuthenticationException e) {
                    respond(401, "Unauthorized", XmlRpcManager.createFaultString(e.getMessage(), 1), keepAlive);
                    return keepAlive;
                } catch (StreamBaseException e) {
                    result = new String[] { "", "1", XmlRpcManager.createFaultString(ErrorFormatter.format(e), 1) };
                }
                respond(200, "OK", result == null ? "" : result[2], keepAlive);
                if (!keepAlive) {
                    return false;
                }
            }
        }

        private void respond(int code, String reason, String body, boolean keepAlive) throws IOException {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/xml\r\nContent-Length: " + b.length
                + "\r\nConnection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
            byte[] h = head.getBytes(StandardCharsets.US_ASCII);
            ByteBuffer out = ByteBuffer.allocate(h.length + b.length);
            out.put(h).put(b).flip();
            conn.writeFully(out);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The tuple protocol (see the class comment). */
    private class TupleProtocol implements Protocol {
        private final ClientConnection conn;

        TupleProtocol(ClientConnection conn) {
            this.conn = conn;
        }

        @Override
        public boolean process() throws IOException {
            ChannelBuffer in = conn.in;
            in.order(ByteOrder.BIG_ENDIAN);
            while (in.remaining() >= 4) {
                int length = in.peekInt();
                if (length < 1) {
                    throw new IOException(Msg.format("Connection {0}: bad request length {1}", conn.id, length));
                }
                if (in.remaining() < 4 + length) {
                    // the buffer grows with the bytes that came, not with the length announced
                    in.ensureCapacity(Math.min(4 + length, 2 * in.remaining()));
                    return true;
                }
                in.getInt();
                ChannelBuffer request = in.slice(length);
                request.order(ByteOrder.BIG_ENDIAN);
                byte op = request.get();
                ReplyBuilder reply = new ReplyBuilder();
                boolean goOn = true;
                try {
                    goOn = handle(op, request, reply);
                } catch (StreamBaseException | RuntimeException e) {
                    Msg.debug(e);
                    reply = new ReplyBuilder();
                    reply.status = 1;
                    reply.putString(ErrorFormatter.format(e));
                }
                conn.writeFully(reply.toBuffer());
                if (!goOn) {
                    return false;
                }
            }
            in.compact();
            return true;
        }

        private boolean handle(byte op, ChannelBuffer request, ReplyBuilder reply) throws StreamBaseException {
            switch (op) {
            case 'E': {
                Path stream = new Path(getString(request));
                CaptureTransformStrategy strategy = CaptureTransformStrategy.values()[request.get()];
                ByteOrder order = request.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
                int numTuples = request.getInt();
                StreamInfo info = node.getContainerManager().getStreamInfo(stream, strategy);
                if (info == null) {
                    throw new NoSuchComponentException(NoSuchComponentException.STREAM, stream.toString());
                }
                Enqueuer enqueuer = info.getEnqueuer();
                // The enqueuer reads the tuples from the connection's buffer, trusting their number
                request.order(order);
                checkTuples(info, request, numTuples);
                // The check and the enqueue under one hold of the lock, as Enqueuer.externalEnqueue
                Lock l = enqueuer.getParallelRoot().getLock();
                l.lock();
                try {
                    if (enqueuer.externalEnqueueOK(0, conn.connectionId)) {
                        enqueuer.enqueue(request, numTuples);
                    }
                } finally {
                    l.unlock();
                }
                return true;
            }
            case 'S': {
                Path stream = new Path(getString(request));
                String logical = getString(request);
                String filter = getString(request);
                CaptureTransformStrategy strategy = CaptureTransformStrategy.values()[request.get()];
                DequeueHandle h = node.getOrCreateDequeueHandle(conn.connectionId);
                StreamProperties props = h.subscribe(stream, logical.isEmpty() ? Path.EMPTY_PATH : new Path(logical),
                    filter, strategy);
                if (props == null) {
                    throw new StreamBaseException(Msg.format("Unable to subscribe to {0}: the connection is closing", stream));
                }
                reply.putString(Xml.serialize(props.as_xml()));
                return true;
            }
            case 'U': {
                DequeueHandle h = node.getDequeueHandle(conn.connectionId);
                if (h != null) {
                    h.unsubscribe(getString(request));
                }
                return true;
            }
            case 'D': {
                int timeout = request.getInt();
                int maxBytes = request.getInt();
                DequeueHandle h = node.getDequeueHandle(conn.connectionId);
                if (h == null) {
                    throw new StreamBaseException("Dequeue before any subscription");
                }
                DequeueContext ctxt = new DequeueContext(timeout, maxBytes);
                DequeueHandle.DequeueResult r = h.dequeue(ctxt);
                reply.put((byte) r.ordinal());
                if (r == DequeueHandle.DequeueResult.GOOD) {
                    reply.put((byte) (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 0 : 1));
                    reply.put((byte) 0);
                    byte[] hash = ctxt.getStreamProperties().getHash();
                    reply.put(hash, hash.length);
                    reply.putInt(ctxt.getNumTuples());
                    reply.putInt(ctxt.getLeadershipStatus());
                    reply.put(ctxt.getData(), ctxt.getLength());
                }
                return r != DequeueHandle.DequeueResult.CLOSED;
            }
            default:
                throw new StreamBaseException(Msg.format("Unknown request {0}", (int) op));
            }
        }

        /** Throws unless the rest of the request is numTuples tuples of the stream. */
        private void checkTuples(StreamInfo info, ChannelBuffer request, int numTuples) throws StreamBaseException {
            int pos = request.arrayOffset() + request.position();
            int end = pos + request.remaining();
            try {
                for (int i = 0; i < numTuples && pos <= end; i++) {
                    pos = ReadOnlyTupleRep.skip(info.getProps().getSchema(), request.array(), pos, request.order());
                }
            } catch (StreamBaseException | RuntimeException e) {
                Msg.debug(e);
                pos = end + 1;
            }
            if (numTuples < 0 || pos != end) {
                throw new StreamBaseException(Msg.format("Enqueue to {0}: the request does not hold {1} tuples of the stream",
                    info.getProps().getPath(), numTuples));
            }
        }

        private String getString(ChannelBuffer b) {
            int n = b.getInt();
            byte[] s = new byte[n];
            b.get(s, 0, n);
            return new String(s, StandardCharsets.UTF_8);
        }
    }

    /** A reply of the tuple protocol. */
    private static class ReplyBuilder {
        private final com.melnodor.sb.util.ByteOrderedDataOutput out =
            new com.melnodor.sb.util.ByteOrderedDataOutput(256, ByteOrder.BIG_ENDIAN);
        byte status = 0;

        void put(byte b) {
            out.writeByte(b);
        }

        void putInt(int i) {
            out.writeInt(i);
        }

        void put(byte[] b, int length) {
            out.write(b, 0, length);
        }

        void putString(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b, 0, b.length);
        }

        ByteBuffer toBuffer() {
            ByteBuffer b = ByteBuffer.allocate(5 + out.getPosition()).order(ByteOrder.BIG_ENDIAN);
            b.putInt(1 + out.getPosition());
            b.put(status);
            b.put(out.getBuffer(), 0, out.getPosition());
            b.flip();
            return b;
        }
    }
}
