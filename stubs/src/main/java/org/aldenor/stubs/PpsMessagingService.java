/*
 * STAND-IN: a small replacement for the PpsMessaging service that HttpServiceManager and
 * SoapServiceManager call, which cannot be had here. It serves their two built-in URLs on
 * localhost and does the far side's work: it reads each posted text as a PPS message with
 * DocumentManager and answers with the response message of createProcess(message).
 */
package org.aldenor.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aldenor.PpsDocuments.DocumentManager;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PpsMessagingService {
	public static final String HTTP_PATH = "/PpsMessagingHttpServiceJava/PpsMessaging";
	public static final String SOAP_PATH = "/PpsMessagingSoapServiceJava/services/ServiceSoap";
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SERVICE_NS = "http://webservice.aldenor.org";

	/**
	 * Starts the service on localhost; port 0 takes a free port.
	 */
	public static HttpServer start(int port, DocumentManager documents) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(HTTP_PATH, exchange -> {
			// The body is a form post, xml=<text>&sendto=<queue>, read as a servlet reads one: split
			// at '&' and '=', each value URL-decoded.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> form = new HashMap<String, String>();
			for (String field : body.split("&")) {
				int equals = field.indexOf('=');
				if (equals > 0) {
					form.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
			try {
				if (!form.containsKey("xml") || !form.containsKey("sendto")) {
					throw new IllegalArgumentException("The body is not xml=...&sendto=...");
				}
				reply(exchange, 200, "text/xml; charset=utf-8", answer(documents, form.get("xml")));
			} catch (Exception e) {
				reply(exchange, 400, "text/plain; charset=utf-8", String.valueOf(e));
			}
		});
		server.createContext(SOAP_PATH, exchange -> {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
				NodeList text = request.getElementsByTagNameNS(SERVICE_NS, "text");
				if (text.getLength() == 0) {
					throw new IllegalArgumentException("The envelope holds no request text.");
				}
				String answer = answer(documents, text.item(0).getTextContent());
				reply(exchange, 200, "text/xml; charset=utf-8", envelope("<requestResponse xmlns=\"" + SERVICE_NS
						+ "\"><requestReturn>" + escape(answer) + "</requestReturn></requestResponse>"));
			} catch (Exception e) {
				reply(exchange, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
						+ escape(String.valueOf(e)) + "</faultstring></soapenv:Fault>"));
			}
		});
		server.start();
		return server;
	}

	/** The response message that DocumentManager makes for a received PPS message. */
	static synchronized String answer(DocumentManager documents, String text) throws Exception {
		return documents.createProcess(documents.parse(text)).createMessage().getXmlString();
	}

	/** A SOAP 1.1 envelope around the given body content. */
	static String envelope(String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\"><soapenv:Body>"
				+ content + "</soapenv:Body></soapenv:Envelope>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Arguments: the port, 8080 unless given. DocumentManager is initialized from the files in
	 * the working folder, 003_PpsDocuments.
	 */
	public static void main(String[] args) throws Exception {
		DocumentManager documents = new DocumentManager();
		documents.initialize();
		if (documents.getProfile() == null || documents.getProfile().getDocuments().length == 0) {
			throw new IllegalStateException("Run in 003_PpsDocuments: its settings, schema and profile were not found.");
		}
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, documents);
		System.out.println("PpsMessaging stand-in on http://localhost:" + server.getAddress().getPort() + HTTP_PATH + " and " + SOAP_PATH);
	}
}
