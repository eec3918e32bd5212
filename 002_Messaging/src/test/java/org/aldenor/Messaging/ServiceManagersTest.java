/*
 * Runs HttpServiceManager and SoapServiceManager against a PpsMessagingService on a port the
 * system picks, and checks that an Add document sent through either comes back confirmed. A
 * manager reads the service location from jndi.properties, a file that exists only while pointedAt
 * builds the manager. A DocumentManager built from the 003_PpsDocuments files composes each
 * request and parses each answer. One test also checks how each manager reports a failed call.
 */
package org.aldenor.Messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Supplier;

import org.aldenor.PpsDocuments.Document;
import org.aldenor.PpsDocuments.Document.ActionTypes;
import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.TransactionProcess;
import org.aldenor.stubs.PpsMessagingService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * HttpServiceManager and SoapServiceManager against the PpsMessaging stand-in, started here on a
 * free port. Each manager is pointed at it through jndi.properties in the working folder.
 */
public class ServiceManagersTest {

	/**
	 * A relative path, so the file lands in the working folder where the managers look for it.
	 */
	private static final Path SETTINGS = Paths.get("jndi.properties");
	private static HttpServer service;
	private static String location;

	/** A DocumentManager from the files shipped in 003_PpsDocuments. */
	static DocumentManager documents() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("../003_PpsDocuments/org.aldenor.PpsDocuments.properties")) {
			settings.load(in);
		}
		// The schema and profile paths are replaced with paths from this module's folder to the
		// 003_PpsDocuments files.
		settings.setProperty("schema.path", "../003_PpsDocuments/pps-schema-1.0.xsd");
		settings.setProperty("profile.path", "../003_PpsDocuments/profile-pslx.xml");
		DocumentManager manager = new DocumentManager();
		manager.initialize(settings);
		return manager;
	}

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system choose a free port; the real port is then read back from the
		// server's address.
		service = PpsMessagingService.start(0, documents());
		location = "http://localhost:" + service.getAddress().getPort();
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	/** Makes a manager while jndi.properties names the given location, then removes the file. */
	static MessageManager pointedAt(String url, Supplier<MessageManager> manager) throws Exception {
		// Only the location key is written, and the file exists only while the constructor runs,
		// so a manager must read its setting there.
		Files.write(SETTINGS, ("pps.messaging.location=" + url).getBytes(StandardCharsets.UTF_8));
		try {
			return manager.get();
		} finally {
			// Deleted in finally so a failing constructor does not leave the file behind for the
			// next test.
			Files.delete(SETTINGS);
		}
	}

	/** Sends an Add document through the manager; the answer must confirm it. */
	static void assertAddIsConfirmed(MessageManager manager) throws Exception {
		DocumentManager documents = documents();
		TransactionProcess process = documents.createProcess();
		Document add = process.createDocument("Item");
		add.setAction(ActionTypes.Add);
		// '&', '=' and '+' stand in XML text and must reach the service unchanged.
		add.createDomainObject().setId("I-1&2=3+4");
		String reply = manager.request(process.createMessage().getXmlString(), "requests", "replies");

		// The first document of the first transaction in the answer must be a Confirm whose
		// reference id is the Add's id, showing the service read the request it was sent.
		Document answer = documents.parse(reply).get(0).getDocuments().get(0);
		assertEquals(ActionTypes.Confirm, answer.getAction());
		assertEquals(add.getId(), answer.getReferenceId());
	}

	@Test
	public void httpPostsTheMessageAndReturnsTheAnswer() throws Exception {
		assertAddIsConfirmed(pointedAt(location + PpsMessagingService.HTTP_PATH, HttpServiceManager::new));
	}

	@Test
	public void soapSendsTheMessageAndReturnsTheAnswer() throws Exception {
		assertAddIsConfirmed(pointedAt(location + PpsMessagingService.SOAP_PATH, SoapServiceManager::new));
	}

	@Test
	public void failuresGiveEmptyTextOverHttpAndNullOverSoap() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port with no listener, so the
		// HTTP call is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		MessageManager nobody = pointedAt("http://localhost:" + closedPort + PpsMessagingService.HTTP_PATH, HttpServiceManager::new);
		// Over HTTP, a failed call is expected to come back as empty text rather than an
		// exception.
		assertEquals("", nobody.request("<Message/>", "requests", "replies"));

		MessageManager soap = pointedAt(location + PpsMessagingService.SOAP_PATH, SoapServiceManager::new);
		// The service is reachable but the text is not a PPS message; the SOAP manager is expected
		// to return null rather than throw.
		assertNull(soap.request("not a PPS message", "requests", "replies"));
	}
}
