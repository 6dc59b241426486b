/*
 * Reads a module's dynamic variables. The XML-RPC path returns all of a module's variables as two
 * strings, the tuple serialized in native byte order and Base64 encoded, and its schema as XML;
 * both are empty strings when the module has no variables. The JMX path takes one path whose last
 * component names the variable and returns that variable's value as a string, or null when the
 * module cannot be found or read. Both read the tuple while holding the lock of the module's
 * parallel root.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;

public class GET_DYNAMIC_VARIABLESHandler extends BaseXmlRpcHandler
    implements XmlRpcManager.JMXHandler<String, String>
{
    /**
     * Starting capacity, in bytes, of the buffer the tuple is serialized into.
     */
    private static final int INITIAL_DYNVAR_TUPLE_SIZE = 512;
    public GET_DYNAMIC_VARIABLESHandler(StreamBaseServer server)
    {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod()
    {
        return XmlRpcCommands.GET_DYNAMIC_VARIABLES;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
        throws StreamBaseException
    {
        expectParameters(request, 1, 1);
        // The request path and the single parameter are combined into the module path; a path with
        // no components means the module named "default".
        Path fullPath = parseContainer(path, (String) request.getParameter(0));
        com.melnodor.sb.runtime.Module mod;
        if (fullPath.getNumComponents() < 1){
            //default module
            mod = server.getNode().getContainerManager().getModule(new Path("default"));
            
        } else {
            mod = server.getNode().getContainerManager().getModule(fullPath);
        }
        // The lock covers only fetching the tuple; serialization and schema conversion run after
        // it is released.
        Lock lock = mod.getParallelRoot().getLock();
        Tuple allDynvars;
        lock.lock();
        try {
            allDynvars = mod.getDynamicVariables();
        } finally {
            lock.unlock();
        }
        String stringSchema = "";
        String encodedTuple = "";
        if (allDynvars != null){
            // The serialized bytes follow this server's native byte order.
            ByteOrderedDataOutput output = new ByteOrderedDataOutput(INITIAL_DYNVAR_TUPLE_SIZE,
                                                                     ByteOrder.nativeOrder());
            allDynvars.serialize(output);
            // Only the bytes written, up to getPosition, are encoded, not the whole buffer.
            encodedTuple = Base64.encodeBytes(output.getBuffer(),
                                              0,
                                              output.getPosition());

            Schema dynvarSchema = allDynvars.getSchema();
            stringSchema = Xml.serialize(dynvarSchema.as_xml());
        }

        return new XmlRpcManager.XmlRpcResponseImpl(new Object[]{encodedTuple,
                                                   stringSchema});
    }

    @Override
    public String processJMX(final String fullPath)
    {
        // A null or empty path returns null.
        if (Util.isEmpty(fullPath)) return null;
        Path dynvarPath = new Path(fullPath);
        // The last component names the variable and the rest names the module; a one-component
        // path falls back to the "default" module.
        Path modulePath = dynvarPath.getAllButLastComponent();
        String name = dynvarPath.getLastComponent();
        if (Util.isEmpty(modulePath)){
            //assume default module
            modulePath = new Path("default");
        }
        com.melnodor.sb.runtime.Module mod;
        // An unknown module gives null rather than an exception.
        try{
            mod = server.getNode().getContainerManager().getModule(modulePath);
        } catch (StreamBaseException e){
            return null;
        }

        Lock lock = mod.getParallelRoot().getLock();
        Tuple allDynvars;
        lock.lock();
        try {
            // A TupleException also returns null; the outer finally still releases the lock.
            try {
                allDynvars = mod.getDynamicVariables();
            } catch (TupleException e){
                return null;
            }

            //look up the value of the named variable in that module
            String ret = "";
            if (allDynvars != null){
                Schema schema = allDynvars.getSchema();
                String[] fieldNames = schema.getFieldNames();
                Schema.Field[] fields = schema.getFields();
                int fieldCount = schema.getFieldCount();

                // Field names are scanned in schema order and the first exact, case-sensitive
                // match is formatted with the shared tuple formatter.
                for(int i = 0; i < fieldCount; ++i){
                    if (fieldNames[i].equals(name)){
                        ret = allDynvars.getFieldAsString(fields[i], Tuple.getTupleFormatter());
                        break;
                    }
                }
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }
}
