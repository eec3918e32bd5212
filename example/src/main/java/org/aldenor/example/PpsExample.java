package org.aldenor.example;

import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.aldenor.Messaging.QueueManager;
import org.aldenor.PpsDocuments.Document;
import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.DomainObject;
import org.aldenor.PpsDocuments.Transaction;
import org.aldenor.PpsDocuments.TransactionMessage;
import org.aldenor.PpsDocuments.TransactionProcess;

/**
 * The library end to end: a PPS message with one Add document is sent with QueueManager.request
 * over the embedded ActiveMQ broker of jndi.properties, a peer on the request queue answers it
 * with DocumentManager, and the reply is printed. It runs in 003_PpsDocuments, whose settings,
 * schema and profile DocumentManager.initialize() reads.
 */
public class PpsExample {

	public static void main(String[] args) throws Exception {
		// The peer: it reads each request with its own DocumentManager and replies with the
		// response message of the received one.
		final DocumentManager peerDocuments = new DocumentManager();
		peerDocuments.initialize();
		final QueueManager peer = new QueueManager();
		peer.connect();
		QueueSession session = peer.createQueueSession();
		session.createReceiver(peer.getQueue("requests")).setMessageListener(request -> {
			try {
				TransactionMessage received = peerDocuments.parse(((TextMessage) request).getText());
				peer.sendResponseOf(request, peerDocuments.createProcess(received).createMessage().getXmlString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		// The caller: a process with one Add document for an item.
		DocumentManager documents = new DocumentManager();
		documents.initialize();
		TransactionProcess process = documents.createProcess();
		Document add = process.createDocument("Item");
		add.setAction(Document.ActionTypes.Add);
		DomainObject item = add.createDomainObject();
		item.setId("I-100");
		item.set("name", "Hex bolt M8");
		item.set("color", "silver");
		item.set("weight", "0.25");
		String request = process.createMessage().getXmlString();
		System.out.println("Sent " + add.getName() + " " + add.getAction() + " " + add.getId() + " for item " + item.getId());

		String reply = new QueueManager().request(request, "requests", "replies");
		TransactionMessage answer = documents.parse(reply);
		System.out.println("Reply " + answer.getId() + " from " + answer.getSenderName());
		for (Transaction transaction : answer.getTransactions()) {
			for (Document document : transaction.getDocuments()) {
				System.out.println("  " + document.getName() + " " + document.getAction() + " ref " + document.getReferenceId());
			}
		}
		peer.disconnect();
		// The broker's threads would keep the program alive.
		System.exit(0);
	}
}
