/*
 * Converts XML-RPC response documents to and from Java objects. XmlRpcManager calls serialize to
 * turn a handler's response into text, choosing between a result document and a fault from the
 * response's error message and code. getResponse parses a response document with the thread's own
 * reader and parser, and createErrorResponse builds a fault response from a StreamBaseException.
 * Per-thread parser and writer pairs come from ThreadLocals and share one UTF-8 config and one
 * type factory.
 */
package com.melnodor.sb.xmlrpc;

import org.apache.ws.commons.serialize.XMLWriter;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.parser.XmlRpcResponseParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import com.melnodor.sb.StreamBaseException;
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
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 
 * Serialize and deserialize XMLRPC responses internally. This class is also a single
 * shared static class.
 */
public class XmlRpcResponseProcessor {
	/**
	 * Implemented by XmlRpcManager.XmlRpcResponseImpl, by the parser-backed objects from
	 * getResponse and by createErrorResponse; serialize reads only getErrorMessage, getErrorCode
	 * and getResult.
	 */
	public static interface XmlRpcResponse {
		public boolean isSuccess();
		public int getErrorCode();
		public String getErrorMessage();
		public Object getResult() throws XmlRpcException;
		public void setResult(Object[] lines);
		public void setResult(Object res);
	}
	
	private XmlRpcResponseProcessor() { /* Nothing */ }

	/**
	 * The String and InputStream overloads both wrap their input in an InputSource and delegate to
	 * the version below.
	 */
	public static XmlRpcResponse getResponse(String request) throws XmlRpcException {
		return getResponse(new InputSource(new StringReader(request)));
	}

	public static XmlRpcResponse getResponse(InputStream request) throws XmlRpcException {
		return getResponse(new InputSource(request));
	}

	public static XmlRpcResponse getResponse(InputSource in) throws XmlRpcException {
		ParserInfo pi = parserInfo.get();

		try {
			pi.reader.parse(in);
		} catch (final SAXException e) {
			// An XmlRpcException wrapped by the content handler is rethrown as is; other SAX and
			// I/O failures are wrapped in a new XmlRpcException.
			final Exception ex = e.getException();
			if (ex != null && ex instanceof XmlRpcException) {
				throw (XmlRpcException) ex;
			}
			throw new XmlRpcException(e.getMessage(), e);
		} catch (final IOException e) {
			throw new XmlRpcException(e.getMessage(), e);
		}

		// Every method here reads the thread's parser at call time, and setResult writes into it
		// as well. Values therefore reflect the latest getResponse on that thread, and must be
		// read before another response is parsed there.
		return new XmlRpcResponse() {
			public int getErrorCode() {
				return pi.parser.getErrorCode();
			}
			public String getErrorMessage() {
				return pi.parser.getErrorMessage();
			}
			public Object getResult() throws XmlRpcException {
				return pi.parser.getResult();
			}
			public boolean isSuccess() {
				return pi.parser.isSuccess();
			}
			public void setResult(Object[] lines) {
				pi.parser.setResult(lines);
			}
			public void setResult(Object res) {
				pi.parser.setResult(res);
			}
		};
	}

	public static void serialize(final XmlRpcResponse response, OutputStream out) throws XmlRpcException {
		try {
			// Byte streams are wrapped in a buffered writer using responseConfig's UTF-8 encoding.
			serialize(response, new BufferedWriter(new OutputStreamWriter(out, responseConfig.getEncoding())));
		} catch (UnsupportedEncodingException e) {
			throw new XmlRpcException(e.getMessage(), e);
		}
	}

	public static void serialize(final XmlRpcResponse response, Writer out) throws XmlRpcException {
		WriterInfo wi = writerInfo.get();
		try {
			wi.handler.setWriter(out);
			// A response is written as a result only when its error message is empty and its code
			// is 0. For example, message null with code 0 writes getResult, while code 1 or any
			// non-empty message writes a fault carrying both values.
			if (Util.isEmpty(response.getErrorMessage())
					&& 0 == response.getErrorCode())
				wi.writer.write(responseConfig, response.getResult());
			else
				wi.writer.write(responseConfig, response.getErrorCode(), response.getErrorMessage());
		} catch (SAXException e) {
			throw new XmlRpcException(e.getMessage(), e);
		} finally {
			// out is closed in every case, including when writing fails.
			Util.close(out);
		}
	}
	
	/**
	 * Fault response for a StreamBaseException: the message is produced from exception.asXmlString
	 * on each call, getResult is null and both setters throw IllegalStateException. serialize
	 * writes it as a fault whenever errorCode is non-zero or that XML text is non-empty.
	 */
	public static XmlRpcResponse createErrorResponse(final int errorCode, final StreamBaseException exception) {
		return new XmlRpcResponse() {
			public int getErrorCode() {
				return errorCode;
			}

			public String getErrorMessage() {
				return exception.asXmlString();
			}

			public Object getResult() throws XmlRpcException {
				return null;
			}

			public boolean isSuccess() {
				return false;
			}

			public void setResult(Object[] lines) {
				throw new IllegalStateException("Unable to setResult on Error Response");
			}

			public void setResult(Object res) {
				throw new IllegalStateException("Unable to setResult on Error Response");
			}
		};
	}

	/**
	 * Thread-local Parser/Reader pair
	 */
	private static class ParserInfo {
		final XmlRpcResponseParser parser;
		final XMLReader reader;

		ParserInfo(XmlRpcResponseParser parser, XMLReader reader) {
			this.parser = parser;
			this.reader = reader;
		}
	}

	private static ThreadLocal<ParserInfo> parserInfo = new ThreadLocal<ParserInfo>() {
		// Created on each thread's first get, after the static responseConfig and typeFactory
		// below have been assigned.
		protected synchronized ParserInfo initialValue() {
			XmlRpcResponseParser parser = new XmlRpcResponseParser(responseConfig, typeFactory);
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
	 * Shared by the parser and the writer: UTF-8, the default time zone, no gzip in either
	 * direction, and both extensions and exceptions disabled.
	 */
	private static class XmlRpcStreamRequestConfigImpl implements XmlRpcStreamRequestConfig {
		public boolean isGzipCompressing() {
			return false;
		}

		public boolean isGzipRequesting() {
			return false;
		}

		public String getEncoding() {
			return "UTF-8";
		}

		public TimeZone getTimeZone() {
			return TimeZone.getDefault();
		}

		public boolean isEnabledForExtensions() {
			return false;
		}

		public boolean isEnabledForExceptions() {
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
				// The handler starts over a BufferOutputStream, and serialize retargets it with
				// setWriter on every call.
				handler = (XMLWriter) writerFactory.getXmlWriter(responseConfig, new BufferOutputStream());
			} catch (XmlRpcException e) {
				throw new RuntimeException(e);
			}

			XmlRpcWriter writer = new XmlRpcWriter(responseConfig, handler, typeFactory);
			return new WriterInfo(handler, writer);
		}
	};

	/**
	 * Configuration and type factory shared by the thread-local parsers and
	 * writers of all threads.
	 */
	private static final XmlRpcStreamRequestConfig responseConfig = new XmlRpcStreamRequestConfigImpl();
	// Type factory taken from a default XmlRpcClient
	private static final TypeFactory typeFactory = new XmlRpcClient().getTypeFactory();
}
