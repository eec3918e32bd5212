/*
 * Sends and receives text messages over JMS queues looked up by name through JNDI, pairing
 * requests and replies by a transaction ID property and the JMS correlation ID. Each operation
 * that finds the manager unconnected starts the shared connection itself and ends it afterwards,
 * so callers may either bracket many calls with connect and disconnect or make one-off calls.
 * request attaches a listener to the response queue before sending; the listener drops every
 * arriving message into a shared list, and the caller polls that list until its own reply appears
 * or the timeout passes. sendResponseOf is the responder's side: it answers on the request's
 * reply-to queue with the values the poller matches on.
 */
package org.aldenor.Messaging;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class QueueManager implements MessageManager {

	private InitialContext initialContext;
	private QueueConnectionFactory connectionFactory;
	private QueueConnection brokerConnection;
	/**
	 * Records whether brokerConnection has been started; every send and receive path reads it to
	 * decide whether to connect first and disconnect afterwards.
	 */
	private boolean isConnected = false;
	private String senderId = "";

	/**
	 * Milliseconds a request waits for its reply, counted from when its WaitingItem is created
	 * just after sending; with the 100 ms interval that is about 30 polls.
	 */
	private int timeOutLength = 3000;
	private int sleepingInterval = 100; // 到着確認の間隔(ms)

	/**
	 * Filled on the listener's thread and scanned by polling requesters; the copy-on-write list
	 * lets a scan iterate a snapshot while new messages are added, and messages no requester
	 * claims stay here.
	 */
	private List<Message> receivedMessages = new CopyOnWriteArrayList<Message>();
	/**
	 * Keyed by the JMS message ID of each sent request still awaiting a reply, so a reply's
	 * correlation ID can be looked up to find its requester.
	 */
	private Dictionary<String, WaitingItem> waitingList = new Hashtable<String, WaitingItem>();

	/**
	 * Property names set on every sent message and copied into replies so that requests and
	 * responses can be paired.
	 */
	private static final String TRANSACTIONID = "xTransactionId";
	private static final String SENDERID = "xSenderId";

	/**
	 * Looks up the factory under the JNDI name queueConnectionFactory and creates a connection
	 * that is not yet started; on either failure the stack trace is printed and the fields not yet
	 * assigned stay null.
	 */
	public QueueManager() {
		try {
			this.initialContext = new InitialContext();

			this.connectionFactory = (QueueConnectionFactory) this.initialContext.lookup("queueConnectionFactory");
			this.brokerConnection = this.connectionFactory.createQueueConnection();
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	public Message send(String text, String toQueueName) throws JMSException, NamingException {
		return send(text, toQueueName, null);
	}

	/**
	 * Sends one text message, attaching the reply queue when given, the sender ID when not null
	 * and a fresh random UUID as transaction ID; the returned message carries the JMS message ID
	 * the provider set on send, which requestInternal uses as its waiting-list key.
	 */
	private Message send(String text, String toQueueName, Queue replyQueue) throws JMSException, NamingException {
		boolean oneTimeConnection = !this.isConnected;

		// 接続中ではないのでOneTime Connection扱い
		if (oneTimeConnection) {
			this.connect();
		}

		QueueSession session = this.createQueueSession();

		Queue queue = getQueue(toQueueName);
		QueueSender sender = session.createSender(queue);

		// 発送HEADER作成
		TextMessage message = session.createTextMessage(text);

		if (replyQueue != null) {
			message.setJMSReplyTo(replyQueue);
		}

		if (this.senderId != null) {
			message.setStringProperty(QueueManager.SENDERID, this.senderId);
		}

		// 一意のトランザクションIDとしてUUIDを利用します。
		UUID uuid = UUID.randomUUID();
		message.setStringProperty(QueueManager.TRANSACTIONID, uuid.toString());

		sender.send(message);

		// Sender and session are closed before a one-time disconnect, as they belong to the
		// connection being stopped.
		sender.close();
		session.close();

		// 1つのみの接続の場合
		if (oneTimeConnection) {
			this.disconnect();
		}

		return message;
	}

	/**
	 * Replies on the request's reply-to queue, setting the correlation ID to the request's message
	 * ID and copying its transaction ID, the two values requestInternal matches on.
	 */
	public Message sendResponseOf(Message requestMessage, String text) throws JMSException, NamingException, PpsMessagingException {
		boolean oneTimeConnection = !this.isConnected;

		// 接続中ではないのでOneTime Connection扱い
		if (oneTimeConnection) {
			this.connect();
		}

		QueueSession sendSession = this.createQueueSession();

		Destination sendQueue = requestMessage.getJMSReplyTo();

		// With no reply-to queue there is nowhere to send, so the session and any one-time
		// connection are released before throwing.
		if (sendQueue == null) {
			sendSession.close();
			if (oneTimeConnection) {
				this.disconnect();
			}
			throw new PpsMessagingException("requestMessageには、戻り先が指定されていません");
		}

		MessageProducer sender = sendSession.createProducer(sendQueue);

		TextMessage textMessage = sendSession.createTextMessage(text);
		textMessage.setJMSCorrelationID(requestMessage.getJMSMessageID());

		// If the request lacks this property getStringProperty returns null, and the reply can
		// then be matched only by correlation ID.
		String transportId = requestMessage.getStringProperty(QueueManager.TRANSACTIONID);
		textMessage.setStringProperty(QueueManager.TRANSACTIONID, transportId);

		sender.send(textMessage);

		sender.close();
		sendSession.close();

		// 1つのみの接続の場合
		if (oneTimeConnection) {
			this.disconnect();
		}

		return textMessage;
	}

	/**
	 * Returns the reply's text, returns null when requestInternal returns null after an interrupt,
	 * and throws for a non-text reply.
	 */
	public String request(String text, String requestQueueName, String responseQueueName) throws PpsMessagingException, JMSException,
 NamingException {
		Message responseMessage = requestInternal(text, requestQueueName, responseQueueName);

		if (responseMessage != null) {
			if (responseMessage instanceof TextMessage) {
				return ((TextMessage) responseMessage).getText();
			} else {
				throw new PpsMessagingException("テキストメッセージ以外のメッセージを処理することはできません。");
			}
		} else {
			return null;
		}
	}

	/**
	 * Blocks until this request's reply arrives, polling every sleepingInterval ms, and throws
	 * once timeOutLength has passed.
	 */
	private Message requestInternal(String text, final String requestQueueName, final String responseQueueName) throws JMSException, NamingException,
			PpsMessagingException {

		boolean oneTimeConnection = !this.isConnected;

		// 接続中ではないのでOneTime Connection扱い
		if (oneTimeConnection) {
			this.connect();
		}

		final QueueSession receiveSession = this.createQueueSession();
		Queue responseQueue = getQueue(responseQueueName);

		// The listener is attached before sending so that a reply coming back at once is not
		// missed.
		QueueReceiver receiver = receiveSession.createReceiver(responseQueue);

		// 最初にレシーバを準備します。
		receiver.setMessageListener(new MessageListener() {
			@Override
			public void onMessage(Message message) {
				QueueManager.this.receivedMessages.add(message);
			}
		});

		Message sentMessage = this.send(text, requestQueueName, responseQueue);

		// 応答が到着する保証がないため、間隔を空けて検索を繰り返します。
		WaitingItem waiting = new WaitingItem();
		// Registered under the provider-assigned message ID so that replies matched by correlation
		// ID find this waiter; its start time is taken here, after the send.
		this.waitingList.put(sentMessage.getJMSMessageID(), waiting);

		// 受信した時のみReceivedMessageはインスタンスを保持します。
		Message receivedMessage = null;

		// receivedMessageが到着するか、タイムアウトするまで繰り返す
		try {
			do {
				// receivedMessages is shared by all requests; a matched message is removed from it.
				for (Iterator<Message> iterator = this.receivedMessages.iterator(); iterator.hasNext();) {
					WaitingItem item = null;
					Message message = iterator.next();

					// 自身のレスポンスの場合
					if (sentMessage.getStringProperty(QueueManager.TRANSACTIONID).equals(message.getStringProperty(QueueManager.TRANSACTIONID))) {
						item = this.waitingList.get(sentMessage.getJMSMessageID());
					} else if (message.getJMSCorrelationID() != null) {
						// 相関IDから待機中のリクエストを探す
						item = this.waitingList.get(message.getJMSCorrelationID());
					}

					// 自身の応答のみ受け取ります。他のリクエストへの応答と相関IDのないメッセージは残します。
					if (item == waiting) {
						receivedMessage = message;
						break;
					}
				}

				// メッセージありです。
				if (receivedMessage != null) {
					// Removing the claimed message from the shared list and the waiter from
					// waitingList keeps other requesters from seeing either.
					this.receivedMessages.remove(receivedMessage);
					this.waitingList.remove(sentMessage.getJMSMessageID());
					return receivedMessage;
				}

				// 次の確認まで待機します。
				Thread.sleep(this.sleepingInterval);

			} while (waiting.start + this.timeOutLength >= System.currentTimeMillis());

			// Reached once a check after sleeping finds the deadline passed: with start at T and
			// timeOutLength 3000, polling stops at the first check later than T+3000 ms, and the
			// entry is removed before throwing.
			this.waitingList.remove(sentMessage.getJMSMessageID());
			throw new PpsMessagingException("タイムアウトしました。");
		} catch (InterruptedException e) {
			e.printStackTrace();
			// The interrupt flag is restored and the method falls through to return null, since no
			// reply was claimed.
			Thread.currentThread().interrupt();
			this.waitingList.remove(sentMessage.getJMSMessageID());
		} finally {
			// Runs on return, timeout and interrupt alike, closing the receiver and its session
			// and ending a one-time connection.
			receiver.close();
			receiveSession.close();

			if (oneTimeConnection) {
				// 1つのみの接続の場合
				this.disconnect();
			}
		}

		return receivedMessage;
	}

	/**
	 * Sends with the reply-to queue set but registers no waiter and returns at once; the caller
	 * gets the sent message to pair with a reply it collects itself.
	 */
	public Message requestAsync(String text, String requestQueueName, String responseQueueName) throws Exception {
		Queue responseQueue = getQueue(responseQueueName);
		return this.send(text, requestQueueName, responseQueue);
	}

	@Override
	public void connect() {
		if (!this.isConnected) {
			try {
				// If start fails the error is printed and isConnected stays false, so the next
				// call tries again.
				this.brokerConnection.start();
				this.isConnected = true;
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void disconnect() {
		if (this.isConnected) {
			try {
				// A closed connection cannot start again, so the next call gets a new one, made
				// before the old one closes.
				QueueConnection closing = this.brokerConnection;
				// If creating the replacement throws, the old connection stays in place and
				// isConnected stays true.
				this.brokerConnection = this.connectionFactory.createQueueConnection();
				closing.stop();
				closing.close();
				this.isConnected = false;
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isConnected() {
		return this.isConnected;
	}

	@Override
	public void setSenderId(String id) {
		this.senderId = id;
	}

	@Override
	public String getSenderId() {
		return this.senderId;
	}

	public QueueConnection getConnection() {
		return this.brokerConnection;
	}

	/**
	 * Takes at most one message without blocking; the session and receiver are made on the current
	 * connection before any one-time start.
	 */
	public String receiveMessage(String receiveQueueName) throws JMSException, NamingException, PpsMessagingException {
		QueueSession session = this.createQueueSession();
		Queue queue = getQueue(receiveQueueName);
		QueueReceiver receiver = session.createReceiver(queue);

		boolean oneTimeConnection = !this.isConnected;

		// 接続中ではないのでOneTime Connection扱い
		if (oneTimeConnection) {
			this.connect();
		}

		Message m = receiver.receiveNoWait();
		String receiveMessage;

		if (m instanceof TextMessage) {
			receiveMessage = ((TextMessage) m).getText();
		} else {
			// Under AUTO_ACKNOWLEDGE the non-text message has already been consumed by
			// receiveNoWait when this throws.
			if (m != null) {
				receiver.close();
				session.close();
				if (oneTimeConnection) {
					this.disconnect();
				}
				throw new PpsMessagingException("テキストメッセージ以外のメッセージを処理することはできません。");
			} else {
				receiveMessage = null;
			}
		}

		receiver.close();
		session.close();

		if (oneTimeConnection) {
			// 1つのみの接続の場合
			this.disconnect();
		}

		return receiveMessage;
	}

	/**
	 * Queue names are resolved through the same InitialContext as the factory; a missing name
	 * throws NamingException.
	 */
	public Queue getQueue(String queueName) throws NamingException {
		return (Queue) this.initialContext.lookup(queueName);
	}

	// 非トランザクション、AUTO_ACKNOWLEDGEのセッションを作成します。
	public QueueSession createQueueSession() throws JMSException {
		// Sessions come from the current brokerConnection, so after a disconnect they belong to
		// the fresh, unstarted connection.
		return this.brokerConnection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
	}

	public int getSleepingInterval() {
		return this.sleepingInterval;
	}

	public void setSleepingInterval(int value) throws PpsMessagingException {
		// Example: with timeOutLength 3000, a value of 3000 is rejected and 2999 accepted; the
		// check uses the timeout as it is at call time.
		if (value >= this.timeOutLength) {
			// 間隔がタイムアウト以上では到着確認ができない
			throw new PpsMessagingException("到着確認する間隔は、タイムアウト時間よりも小さくなる必要があります。");
		}

		this.sleepingInterval = value;
	}

	public int getTimeOutLength() {
		return this.timeOutLength;
	}

	public void setTimeOutLength(int value) {
		this.timeOutLength = value;
	}

	/**
	 * Per-request wait record whose start, set on creation, is the base of requestInternal's
	 * timeout.
	 */
	private class WaitingItem {
		public Message message;
		public long start;

		private WaitingItem() {
			this.start = System.currentTimeMillis();
		}

		public boolean result = false;
	}
}
