/*
 * Exercises QueueManager's synchronous request, asynchronous request, one-way send, polling and
 * its refusals. One responder QueueManager is connected once before all tests and listens on
 * "requests". Each test makes its own client and checks which reply comes back. The tests expect
 * request to work whether or not the client was connected first. They also expect each reply to
 * match its own request, even with a stale message waiting on "replies" or several threads sharing
 * one connection.
 */
package org.aldenor.Messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * QueueManager against the embedded ActiveMQ broker that jndi.properties names. A responder on
 * the request queue answers each text with "re:" and the text, answers "bytes" with a message that
 * is not text, and leaves "silent" unanswered.
 */
public class QueueManagerTest {

	/**
	 * Shared by every test through the class-level setup and teardown; its connection must stay
	 * open for the listener to keep answering.
	 */
	private static QueueManager responder;

	/**
	 * Runs once before any test, so the listener is in place before a client sends its first
	 * request.
	 */
	@BeforeClass
	public static void startResponder() throws Exception {
		responder = new QueueManager();
		responder.connect();
		final QueueSession session = responder.createQueueSession();
		// Each request is cast to TextMessage; a request of another type throws
		// ClassCastException, which the catch below only prints, so that request gets no reply.
		session.createReceiver(responder.getQueue("requests")).setMessageListener(request -> {
			try {
				String text = ((TextMessage) request).getText();
				if (text.equals("bytes")) {
					// A separate session sends the bytes reply. The correlation ID copied from the
					// request's message ID ties this reply to that request, so the client gets a
					// matching reply it cannot read as text.
					QueueSession replySession = responder.createQueueSession();
					MessageProducer producer = replySession.createProducer(request.getJMSReplyTo());
					BytesMessage reply = replySession.createBytesMessage();
					reply.setJMSCorrelationID(request.getJMSMessageID());
					producer.send(reply);
					// Only the session made for this one reply is closed; the listener's own
					// session stays open.
					replySession.close();
				} else if (!text.equals("silent")) {
					// Every other text except "silent" is answered, so "one" comes back as
					// "re:one"; "silent" gets nothing and the client has to time out.
					responder.sendResponseOf(request, "re:" + text);
				}
			} catch (Exception e) {
				// A listener cannot throw checked exceptions, so failures are printed and
				// swallowed; the waiting client sees only a missing reply.
				e.printStackTrace();
			}
		});
	}

	@AfterClass
	public static void stopResponder() {
		// Runs after all tests, ending the responder's connection and with it the listener.
		responder.disconnect();
	}

	/** Polls receiveMessage until a text comes, for at most five seconds. */
	static String poll(QueueManager manager, String queue) throws Exception {
		// 100 tries with a 50 ms sleep after each empty result add up to the five-second limit; an
		// empty queue is expected to give null rather than block.
		for (int i = 0; i < 100; i++) {
			String text = manager.receiveMessage(queue);
			if (text != null) {
				return text;
			}
			Thread.sleep(50);
		}
		// Null here makes the caller's assertEquals fail, showing that nothing arrived in time.
		return null;
	}

	@Test
	public void eachRequestGetsItsOwnReplyConnectedOrNot() throws Exception {
		// Never connected, so request is expected to open and close a connection on its own.
		QueueManager client = new QueueManager();
		// A message without a correlation ID waits on the reply queue; it is no reply to "one".
		client.send("stale", "replies");
		// If request took the first message on "replies" instead of the one correlated with its
		// request, it would return "stale" here.
		assertEquals("re:one", client.request("one", "requests", "replies"));
		assertEquals("re:two", client.request("two", "requests", "replies"));
		// Requests made while unconnected must leave no connection open behind them.
		assertFalse(client.isConnected());

		// Once connected, the following requests use that connection; after disconnect, request
		// again manages a connection by itself.
		client.connect();
		assertTrue(client.isConnected());
		assertEquals("re:three", client.request("three", "requests", "replies"));
		assertEquals("re:four", client.request("four", "requests", "replies"));
		client.disconnect();
		assertFalse(client.isConnected());
		assertEquals("re:five", client.request("five", "requests", "replies"));
	}

	@Test
	public void concurrentRequestsOnOneConnectionEachGetTheirOwnReply() throws Exception {
		final QueueManager client = new QueueManager();
		client.connect();
		// Four threads running twelve requests keep several requests in flight at once on one
		// connection, all waiting on the same reply queue.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try {
			List<Future<String>> replies = new ArrayList<Future<String>>();
			for (int i = 0; i < 12; i++) {
				final String text = "call" + i;
				replies.add(threads.submit(() -> client.request(text, "requests", "replies")));
			}
			for (int i = 0; i < 12; i++) {
				// Futures are checked in submission order, so future 5 must hold "re:call5"
				// whichever thread finished first.
				assertEquals("re:call" + i, replies.get(i).get());
			}
		} finally {
			// Runs in finally so the pool threads end and the shared connection closes even when
			// an assertion fails.
			threads.shutdown();
			client.disconnect();
		}
	}

	@Test
	public void requestAsyncSendsWithAReplyDestinationAndDoesNotWait() throws Exception {
		QueueManager client = new QueueManager();
		// requestAsync returns the sent message without waiting; the reply goes to "inbox", the
		// queue passed as reply destination, where poll collects it.
		Message sent = client.requestAsync("later", "requests", "inbox");
		assertNotNull(sent.getJMSReplyTo());
		assertEquals("re:later", poll(client, "inbox"));
	}

	@Test
	public void sendsOneWayAndReceivesByPolling() throws Exception {
		QueueManager client = new QueueManager();
		client.send("hello", "inbox");
		assertEquals("hello", poll(client, "inbox"));
		// After poll took the only message, a second immediate receive finds the queue empty and
		// gets null.
		assertNull(client.receiveMessage("inbox"));
	}

	@Test
	public void refusesWhatItCannotAnswer() throws Exception {
		QueueManager client = new QueueManager();
		// A 500 ms timeout lets the unanswered "silent" request fail quickly.
		client.setTimeOutLength(500);
		try {
			client.request("silent", "requests", "replies");
			fail("a request without a reply returned");
		} catch (PpsMessagingException expected) {
		}
		try {
			// The responder answers "bytes" with a correlated BytesMessage; request must refuse it
			// rather than return its content.
			client.request("bytes", "requests", "replies");
			fail("a reply that is not text was returned");
		} catch (PpsMessagingException expected) {
		}
		// send returns the message it sent, which has no reply destination, so nothing can be
		// answered.
		Message oneWay = client.send("no reply wanted", "inbox");
		try {
			client.sendResponseOf(oneWay, "reply");
			fail("a reply went to a message without a reply destination");
		} catch (PpsMessagingException expected) {
		}
		// The refused sendResponseOf must leave the one-way message in "inbox", where poll still
		// finds it.
		assertEquals("no reply wanted", poll(client, "inbox"));
		try {
			// With the timeout at 500, an interval of 500 is refused, so the interval must be
			// strictly below the timeout.
			client.setSleepingInterval(500);
			fail("an interval not below the timeout was taken");
		} catch (PpsMessagingException expected) {
		}
	}
}
