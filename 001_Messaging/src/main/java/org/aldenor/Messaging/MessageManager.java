/*
 * Contract for a broker messaging client: a sender ID stamped on outgoing messages, a timeout for
 * awaiting replies, connection control, a non-blocking receive that yields null on an empty queue,
 * and a request call that sends text and returns the reply text.
 */
package org.aldenor.Messaging;

import javax.jms.JMSException;
import javax.naming.NamingException;

public interface MessageManager {
	/*
	 * 送信者の識別IDを取得または設定します。
	 */
	public void setSenderId(String id);

	public String getSenderId();

	/*
	 * 到着確認のための大まかなTimeOut時間(MS)
	 */
	public int getTimeOutLength();
	public void setTimeOutLength(int timeout);

	/*
	 * ブローカーに接続します。既に接続している場合以後の処理は無処理となります。
	 */
	public void connect();

	/*
	 * ブローカーとの接続を切断します。
	 */
	public void disconnect();

	/*
	 * ブローカーとの接続中かどうかを取得します。
	 */
	public boolean isConnected();

	/*
	 * 指定したキューからメッセージを待たずに受信します。メッセージがない場合はnullを返します。
	 */
	String receiveMessage(String receiveQueueName) throws JMSException, NamingException, PpsMessagingException;

	/*
	 * リクエストメッセージを送信し、応答キューに届いた応答のテキストを返します。
	 */
	String request(String text, String requestQueueName, String responseQueueName) throws PpsMessagingException, JMSException, NamingException;
}
