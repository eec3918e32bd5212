/*
 * Builds a SOAP 1.1 envelope as a DOM, posts it with HttpURLConnection and parses the answer with
 * the same namespace-aware factory. The only state is the endpoint, which setEndpoint can change
 * between calls. Each call opens its own connection.
 */
package org.aldenor.webservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SOAP 1.1 client of the PpsMessaging service. request posts the text as the operation "request"
 * and returns the text of its "requestReturn"; a transport failure or a SOAP Fault throws
 * RemoteException.
 */
public class ServiceSoapProxy {
	/**
	 * SOAP 1.1 envelope namespace, used both to build the request and to find a Fault in the
	 * answer.
	 */
	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * Namespace of the operation, of its "text" parameter and of the "requestReturn" looked up in
	 * the answer.
	 */
	public static final String SERVICE_NS = "http://webservice.aldenor.org";

	/**
	 * Used until setEndpoint replaces it; it also appears in the error messages below.
	 */
	private String endpoint = "http://localhost:8080/PpsMessagingSoapServiceJava/services/ServiceSoap";

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String request(String text) throws RemoteException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, the getElementsByTagNameNS lookups on the parsed answer
			// would not match Fault or requestReturn.
			factory.setNamespaceAware(true);
			Document envelope = factory.newDocumentBuilder().newDocument();
			Element root = envelope.createElementNS(SOAP_NS, "soapenv:Envelope");
			envelope.appendChild(root);
			Element body = envelope.createElementNS(SOAP_NS, "soapenv:Body");
			root.appendChild(body);
			Element operation = envelope.createElementNS(SERVICE_NS, "request");
			body.appendChild(operation);
			Element parameter = envelope.createElementNS(SERVICE_NS, "text");
			// The text is stored as given; the serializer escapes characters such as '&' and '<'
			// when writing.
			parameter.setTextContent(text);
			operation.appendChild(parameter);

			HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 requires a SOAPAction header; the empty quoted value names no particular
			// action.
			connection.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = connection.getOutputStream()) {
				// The identity transformer writes the DOM as the request body; closing the stream
				// completes the body before the response is read.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(envelope), new StreamResult(out));
			}
			// A SOAP Fault comes with status 500, so its body is read from the error stream.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			Document answer;
			// Closes whichever stream was chosen; if the error stream is null, parse throws and
			// the failure becomes a RemoteException below.
			try (InputStream stream = in) {
				answer = factory.newDocumentBuilder().parse(stream);
			}
			NodeList faults = answer.getElementsByTagNameNS(SOAP_NS, "Fault");
			if (faults.getLength() > 0) {
				// Looked up without a namespace because SOAP 1.1 leaves faultstring unqualified;
				// "SOAP Fault" is used when none is present.
				NodeList faultString = ((Element) faults.item(0)).getElementsByTagName("faultstring");
				throw new RemoteException(faultString.getLength() > 0 ? faultString.item(0).getTextContent() : "SOAP Fault");
			}
			// Only the first requestReturn counts; an answer without one is an error, not an empty
			// result.
			NodeList result = answer.getElementsByTagNameNS(SERVICE_NS, "requestReturn");
			if (result.getLength() == 0) {
				throw new RemoteException("The answer has no requestReturn: " + endpoint);
			}
			return result.item(0).getTextContent();
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			// A bad URL, a refused connection or an unparsable answer all become one
			// RemoteException naming the endpoint, with the cause kept.
			throw new RemoteException("The SOAP request failed: " + endpoint, e);
		}
	}
}
