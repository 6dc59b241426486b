/*
 * Converts XML-RPC request documents to and from Java objects with the Apache XML-RPC parser and
 * writer. Each thread lazily gets its own parser/reader pair and writer/handler pair through
 * ThreadLocals, because these objects carry per-call state; all of them share one stream config
 * and one type factory. getRequest parses into the thread's parser and returns a request holding
 * what it read right after the parse. serialize points the thread's XML handler at the caller's
 * writer before writing.
 */
package com.melnodor.sb.xmlrpc;

import org.apache.ws.commons.serialize.XMLWriter;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Serialize and deserialize XMLRPC requests internally. This class is also a
 * single shared static class.
 */
public class XmlRpcRequestProcessor {
	/**
	 * Adds access to the whole parameter list, which XmlRpcManager passes to the permission check.
	 */
	public static interface XmlRpcRequest //
			extends org.apache.xmlrpc.XmlRpcRequest {
		@SuppressWarnings("unchecked")
		public List getParams();
	}

	private XmlRpcRequestProcessor() {
		/* Nothing */
	}

	/**
	 * The String and InputStream overloads both wrap their input in an InputSource and delegate to
	 * the version below.
	 */
	public static XmlRpcRequest getRequest(String request) throws XmlRpcException {
		return getRequest(new InputSource(new StringReader(request)));
	}

	public static XmlRpcRequest getRequest(InputStream request) throws XmlRpcException {
		return getRequest(new InputSource(request));
	}

	/**
	 * The parse must finish before params and methodName are taken from the parser, since both are
	 * filled from the events the reader has just fed it.
	 */
	public static XmlRpcRequest getRequest(InputSource in) throws XmlRpcException {
		ParserInfo info = parserInfo.get();

		try {
			info.reader.parse(in);
		} catch (final SAXException e) {
			// When the content handler wrapped an XmlRpcException in the SAXException, that
			// original is rethrown unchanged; any other SAX or I/O failure is wrapped in a new
			// XmlRpcException.
			final Exception ex = e.getException();
			if (ex != null && ex instanceof XmlRpcException) {
				throw (XmlRpcException) ex;
			}
			throw new XmlRpcException(e.getMessage(), e);
		} catch (final IOException e) {
			throw new XmlRpcException(e.getMessage(), e);
		}

		@SuppressWarnings("unchecked")
		final List params = info.parser.getParams();
		final String methodName = info.parser.getMethodName();
		// The anonymous request keeps the method name and the list reference taken just above,
		// instead of asking the parser again.
		return new XmlRpcRequest() {
			public org.apache.xmlrpc.XmlRpcRequestConfig getConfig() {
				return requestConfig;
			}

			public String getMethodName() {
				return methodName;
			}

			public int getParameterCount() {
				return params.size();
			}

			public Object getParameter(int pIndex) {
				return params.get(pIndex);
			}

			public List getParams() {
				return params;
			}
		};
	}

	public static void serialize(XmlRpcRequest request, OutputStream out) throws XmlRpcException {

		try {
			// Byte streams are wrapped in a buffered writer using streamConfig's UTF-8 encoding.
			serialize(request, new BufferedWriter(new OutputStreamWriter(out, streamConfig.getEncoding())));
		} catch (UnsupportedEncodingException e) {
			throw new XmlRpcException(e.getMessage(), e);
		}
	}

	public static void serialize(XmlRpcRequest request, Writer out) throws XmlRpcException {
		WriterInfo wi = writerInfo.get();
		try {
			// The thread's XMLWriter was created over a BufferOutputStream, and setWriter
			// retargets it to this call's writer before anything is written.
			wi.handler.setWriter(out);
			wi.writer.write(request);
		} catch (SAXException e) {
			throw new XmlRpcException(e.getMessage(), e);
		} finally {
			// out is closed in every case, so nothing more can be written to it after serializing.
			Util.close(out);
		}
	}

	/**
	 * Thread-local Parser/Reader pair
	 */
	private static class ParserInfo {
		final XmlRpcRequestParser parser;
		final XMLReader reader;

		ParserInfo(XmlRpcRequestParser parser, XMLReader reader) {
			this.parser = parser;
			this.reader = reader;
		}
	}

	private static ThreadLocal<ParserInfo> parserInfo = new ThreadLocal<ParserInfo>() {
		// Runs on each thread's first get, which happens after static initialisation has assigned
		// streamConfig and typeFactory, even though they are declared further down.
		protected synchronized ParserInfo initialValue() {
			XmlRpcRequestParser parser = new XmlRpcRequestParser(streamConfig, typeFactory);
			XMLReader xr;
			try {
				xr = SAXParsers.newXMLReader();
			} catch (XmlRpcException e) {
				throw new RuntimeException(e);
			}

			// Never resolve external entities
			xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			xr.setContentHandler(parser);
			return new ParserInfo(parser, xr);
		}
	};

	/**
	 * UTF-8 encoding, the default time zone and no XML-RPC extensions, used for both parsing and
	 * writing.
	 */
	private static class XmlRpcStreamConfigImpl //
			implements XmlRpcStreamConfig {
		@Override
		public String getEncoding() {
			return "UTF-8";
		}

		public TimeZone getTimeZone() {
			return TimeZone.getDefault();
		}

		public boolean isEnabledForExtensions() {
			return false;
		}
	}

	private static class XmlRpcRequestConfigImpl //
			implements XmlRpcRequestConfig {
		public TimeZone getTimeZone() {
			return TimeZone.getDefault();
		}

		public boolean isEnabledForExtensions() {
			return false;
		}
	}

	/**
	 * Thread-local Writer/Handler pair
	 */
	private static class WriterInfo {
		final XMLWriter handler;
		final XmlRpcWriter writer;

		WriterInfo(XMLWriter handler, XmlRpcWriter writer) {
			this.handler = handler;
			this.writer = writer;
		}
	}

	private static ThreadLocal<WriterInfo> writerInfo = new ThreadLocal<WriterInfo>() {
		protected synchronized WriterInfo initialValue() {
			DefaultXMLWriterFactory writerFactory = new DefaultXMLWriterFactory();

			XMLWriter handler;
			try {
				handler = (XMLWriter) writerFactory.getXmlWriter(streamConfig, new BufferOutputStream());
			} catch (XmlRpcException e) {
				throw new RuntimeException(e);
			}

			XmlRpcWriter writer = new XmlRpcWriter(streamConfig, handler, typeFactory);
			return new WriterInfo(handler, writer);
		}
	};

	/**
	 * Configuration and type factory shared by the thread-local parsers and
	 * writers of all threads.
	 */
	private static final XmlRpcStreamConfig streamConfig = new XmlRpcStreamConfigImpl();
	/**
	 * Returned from getConfig by every parsed request.
	 */
	private static final XmlRpcRequestConfig requestConfig = new XmlRpcRequestConfigImpl();
	// Type factory taken from a default XmlRpcClient
	private static final TypeFactory typeFactory = new XmlRpcClient().getTypeFactory();
}
