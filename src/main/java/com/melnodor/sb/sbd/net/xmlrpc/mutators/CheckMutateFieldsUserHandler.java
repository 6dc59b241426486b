/*
 * Wraps another XML-RPC handler and rewrites its successful result, which is read as an object
 * array whose first element is an XML document in text form. The XML is parsed, and every "field"
 * element is visited. String fields without a size attribute get a default size, and, when a
 * non-empty set of valid types is supplied, the first field whose known type is outside that set
 * aborts the call. Error responses from the wrapped handler pass through unchanged. The edited
 * document is serialized into a new response, and DOM or XML-RPC failures are rethrown as
 * ProtocolConversionException naming the delegated method.
 */
package com.melnodor.sb.sbd.net.xmlrpc.mutators;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.proxy.ProtocolConversionException;
import com.melnodor.sb.proxy.ProxyProperties;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.text.MessageFormat;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A user handler that adds a default size to string fields lacking one and rejects
 * field types not supported by the client's protocol family.
 *
 */
public class CheckMutateFieldsUserHandler extends BaseXmlRpcHandler {
    /**
     * The wrapped handler: it does the real work, and it supplies both the method identity and the
     * raw response this class edits.
     */
    private final XmlRpcManager.XmlRpcHandler baseHandler;
    /**
     * Types the client's protocol family accepts; when Util.isEmpty reports this set empty, the
     * type check is skipped entirely.
     */
    private final Set<DataType> validTypes;
    /**
     * Protocol id, used only to name the protocol family in the rejection message through
     * Protocol.idToName.
     */
    private final int clientVersion;


    public CheckMutateFieldsUserHandler(StreamBaseServer server, int clientVersion, Set<DataType> validTypes,
            XmlRpcManager.XmlRpcHandler baseHandler) {
        super(server);
        this.baseHandler = baseHandler;
        this.validTypes = validTypes;
        this.clientVersion = clientVersion;

    }


    @Override
    public XmlRpcCommands getMethod() {
        // Reports the wrapped handler's command, so this wrapper answers as the same method it
        // decorates.
        return baseHandler.getMethod();
    }


    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
            String[] basicAuth) throws StreamBaseException {
        // Call the base handler
        XmlRpcResponseProcessor.XmlRpcResponse baseResponse = baseHandler.process(path, connectionId, request, basicAuth);

        // Piggyback transformations unless there is an error
        if (baseResponse.getErrorCode() != 0 || !Util.isEmpty(baseResponse.getErrorMessage())) {
            // Responses carrying an error code or message are returned as they are, with no
            // parsing attempted.
            return baseResponse;
        }

        try {
            // The cast expects an Object[] holding the XML string at index 0; any other shape
            // fails with an unchecked exception that the catch below does not handle.
            String origRes = (String) ((Object[]) baseResponse.getResult())[0];
            // Parsed schema for use in later (backward-compatibility) processing
            Document parsed = Xml.parseString(origRes);
            // getElementsByTagName matches at any depth, so nested field elements are edited too.
            NodeList fieldNodes = parsed.getElementsByTagName("field");
            for (int i = 0; i < fieldNodes.getLength(); i++) {
                Node field = fieldNodes.item(i);
                if (!(field instanceof Element))
                    continue;
                Element el = (Element) field;
                String dataType = el.getAttribute("type");

                // The comparison ignores case, so type "STRING" also qualifies; a field that
                // already has a size attribute keeps it, even if that size is empty. Example:
                // <field name="a" type="string"/> gains size set to
                // ProxyProperties.STRING_FIELD_SIZE.
                if (dataType.equalsIgnoreCase("string") && !el.hasAttribute("size")) {
                    el.setAttribute("size", Integer.toString(ProxyProperties.STRING_FIELD_SIZE));
                }

                if (!Util.isEmpty(validTypes)) {
                    DataType thisType = DataType.forName(dataType);
                    // A null from DataType.forName, meaning an unrecognized type name, is let
                    // through rather than rejected.
                    if (thisType != null && !validTypes.contains(thisType)) {
                        String fieldName = el.getAttribute("name");
                        // The first unsupported field stops the whole conversion, so no partially
                        // edited schema is ever returned.
                        throw new ProtocolConversionException(MessageFormat.format(
                                "Field: {0}: datatype: ({1}) is not supported in protocol family: {2}", fieldName, thisType,
                                Protocol.idToName(clientVersion)));
                    }
                }
            }

            String mutatedRes = Xml.serialize(parsed, true);
            // A new response object is built from the serialized document instead of editing
            // baseResponse.
            return new XmlRpcManager.XmlRpcResponseImpl(mutatedRes);
        }
        catch (DOMException | XmlRpcException e) {
            throw new ProtocolConversionException(MessageFormat.format("Unable to convert request method {0}", getMethod()), e);
        }

    }
}
