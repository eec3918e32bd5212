/*
 * Carries one exchanged message whose root Message element holds either an implement profile or a
 * list of Transaction elements, as chosen by messageType. TransactionProcess builds outgoing
 * instances with createMessage or createProfileMessage, and createTransaction adds Transaction
 * objects stamped with this message's transactionId and confirm setting. read scans to the Message
 * root in the manager's namespace, takes its id and sender, then collects ImplementProfile or
 * Transaction children. Every public write overload funnels into the private
 * write(XMLStreamWriter), which emits the header, the root with namespace declarations and the
 * selected content.
 */
package org.aldenor.PpsDocuments;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Implementions.ImplementProfile;
import org.aldenor.PpsDocuments.TransactionProcess.ConfirmTypes;
import org.aldenor.PpsDocuments.TransactionProcess.TransactionTypes;
import org.aldenor.PpsDocuments.util.Helper;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

/**
 * Transactionを扱うメッセージを実装します。
 * 送信されるのは、Transactionオブジェクト単位です。
 *
 */
public final class TransactionMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * メッセージが含むデータのタイプ
	 */
	public enum MessageTypes
	{
		Unknown,			// 不明
		Profile,			// 実装プロファイル
		Transactions,		// 文章
	}

	/**
	 * このクラスを表す要素名
	 */
	protected static String MESSAGE = "Message";

	/**
	 * このメッセージのID
	 */
	private String messageId = "";

	/**
	 * このメッセージのID
	 */
	public String getId() {
		return messageId;
	}
	/**
	 * このメッセージのIDを設定します。
	 */
	public void setId(String value) {
		messageId = value;
	}

	/**
	 * Stays null until set directly, by createTransaction or by read; with null or Unknown, write
	 * emits only an empty Message root.
	 */
	private MessageTypes messageType;
	public MessageTypes getMessageType() {
		return messageType;
	}
	public void setMessageType(MessageTypes value) {
		messageType = value;
	}
	

	/**
	 * 依頼者の名前
	 */
	private String senderName = "";
	/**
	 * 依頼者の名前
	 */
	public String getSenderName() {
		return senderName;
	}
	/**
	 * 依頼者の名前
	 */
	public void setSenderName(String value) {
		senderName = value;
	}

	/**
	 * Copied into every Transaction made by createTransaction, so it must be set before that call;
	 * read overwrites it from the last Transaction it reads.
	 */
	private String transactionId;
	public String getTransactionId() {
		return transactionId;
	}
	/**
	 * トランザクションのID
	 */
	public void setTransactionId(String value) {
		transactionId = value;
	}
	
	private ConfirmTypes confirmType = ConfirmTypes.Never;
	public ConfirmTypes getConfirm() {
		return confirmType;
	}

	public void setConfirm(ConfirmTypes value) {
		confirmType = value;
	}


	protected String connectionString = null;
	public String getConnectionString() {
		return connectionString;
	}
	/**
	 * 接続文字列を設定します。
	 */
	public void setConnectionString(String value) {
		connectionString = value;
	}

	/**
	 * Defaults to Notify and is replaced by the action type that ImplementProfile.read returns for
	 * a received profile.
	 */
	protected Document.ActionTypes implementObtainedAction = Document.ActionTypes.Notify;
	public Document.ActionTypes getImplementObtainedAction() {
		return implementObtainedAction;
	}

	/**
	 * 交換する <ImplementProfile> 要素の実装
	 */
	protected ImplementProfile implementObtained;

	/**
	 * 受信または送信した<ImplementProfile>要素の実装です。
	 */
	public ImplementProfile getImplementObtained() {
		return implementObtained;
	}

	/**
	 * 交換する <ImplementProfile> 要素の実装
	 */
	public void setImplementObtained(ImplementProfile value) {
		implementObtained = value;
	}

	/**
	 * 受信したトランザクションを返します。
	 */
	protected List<Transaction> transactions;
	/**
	 * Returns the field itself, so changes made by callers are seen by write.
	 */
	public List<Transaction> getTransactions() {
		return transactions;
	}

	/**
	 * 指定したインデックスに対応するトランザクションを返します。
	 */
	public Transaction get(int index)
	{
		return transactions.get(index);
	}

	/**
	 * The three getIs methods scan in list order and stop at the first Transaction of the wanted
	 * type, and an empty list yields false. A message built by TransactionProcess.createMessage
	 * can answer true to more than one, for example one holding Start, documents and Commit.
	 */
	public boolean getIsCommited() 	{
		boolean flag = false;
		if (transactions.size() > 0) {
			for (Transaction t : transactions) {
				if (t.getTransactionType() == TransactionTypes.Commit) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	public boolean getIsCanceled() 	{
		boolean flag = false;
		if (transactions.size() > 0) {
			for (Transaction t : transactions)
			{
				if (t.getTransactionType() == TransactionTypes.Cancel) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	public boolean getIsStarted() {
		boolean flag = false;
		if (transactions.size() > 0) {
			for (Transaction t : transactions) {
				if (t.getTransactionType() == TransactionTypes.Start) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Implement Profile の内容
	 */
	protected ImplementProfile implement;
	/**
	 * Implement Profile の内容
	 */
	public ImplementProfile getImplement() {
		// Each call overwrites the profile's id and name with the manager's application and sender
		// names, so the profile reflects the manager at the moment of the call; implement must
		// already be assigned.
		implement.setId(manager.getApplicationName());
		implement.setName(manager.getSenderName());
		return implement;
	}


	private DocumentManager manager;

	/**
	 * メッセージを作成します。
	 * @param manager
	 */
	public TransactionMessage(DocumentManager manager)
	{
		this.manager = manager;
		this.transactions = new ArrayList<Transaction>();
	}

	/**
	 * 空のトランザクションを作成します。
	 * @throws PpsDocumentsException 
	 */
	public Transaction createTransaction() throws PpsDocumentsException
	{
		// Calling this switches the message to Transactions even if it was previously a Profile
		// message.
		messageType = MessageTypes.Transactions;
		Transaction t = new Transaction(manager);
		// The new Transaction inherits the id and confirm currently set on this message;
		// TransactionProcess.createMessage also sets confirm again on each result.
		t.setId(transactionId);
		t.setConfirm(confirmType);
		transactions.add(t);
		return t;
	}

	protected void read(XMLStreamReader r) throws XMLStreamException, ParseException, PpsDocumentsException
	{
		String localName;

		String nsAll = manager.getNsAll();

		// <Message> 要素を見つけるまで読み進めます。
		while (r.hasNext()) {
			int t = r.next();

			if (t == XMLStreamReader.END_DOCUMENT) break;
			// Elements before the root, and Message elements in other namespaces, are passed over;
			// the loop stops on the first matching start tag, leaving the reader there so its
			// attributes can be read.
			if (t == XMLStreamReader.START_ELEMENT && r.getLocalName().equals(MESSAGE) && nsAll.equals(r.getNamespaceURI())) break;
		}

		// 読み込み前の状態チェック
		if (r.getEventType() == XMLStreamReader.END_DOCUMENT) {
			// Reached when the input ends before any Message start tag in the configured
			// namespace.
			throw new PpsDocumentsException("このXMLは、<" + MESSAGE + ">タグで始まりません。");
		}

		// idの読み込み
		this.messageId = r.getAttributeValue(null, "id");

		// senderName
		this.senderName = r.getAttributeValue(null, "sender");

		// 子要素を読み込みます。
		while (r.hasNext()) {
			// Nothing here checks for the Message end tag, so child reading continues until the
			// document ends.
			int t = r.next();

			// ドキュメントの終わりで終了します。
			if (t == XMLStreamReader.END_DOCUMENT) break;
			// 空白文字は読み飛ばします。
			if (r.isWhiteSpace()) continue;
			// 名前空間が異なるものは読み飛ばします。
			if (!nsAll.equals(r.getNamespaceURI())) continue;

			switch (t)
			{
			case XMLStreamReader.START_ELEMENT:

				// 要素名を取得します。
				localName = r.getLocalName();

				// ImplementProfile 要素
				if (localName.equals("ImplementProfile")) {
					// The received profile goes into implementObtained, which is kept separate
					// from implement, the profile that write sends.
					implementObtained = new ImplementProfile(manager);
					implementObtainedAction = implementObtained.read(r);
					messageType = MessageTypes.Profile;
				}
				else if (localName.equals(Transaction.TRANSACTION)) {
					// The check depends on order: a Transaction after an ImplementProfile throws,
					// while a profile read after transactions switches messageType to Profile.
					if (messageType == MessageTypes.Profile) throw new PpsDocumentsException("同一メッセージ内でImplementProfileとTransactionを同時に指定することはできません。");
					
					Transaction transaction = new Transaction(manager);
					// Transaction.read consumes events up to and including its own end tag before
					// control returns here.
					transaction.read(r);

					// トランザクションが見つかったことにします。
					messageType = MessageTypes.Transactions;
					// After several transactions, transactionId and confirmType hold those of the
					// last one read.
					this.transactionId = transaction.getId();
					this.confirmType = transaction.getConfirm();

					transactions.add(transaction);
				}

				break;
			}
		}
	}

	/**
	 * 現在の内容を、XML 文字列として取得します。
	 * @return XML 文字列
	 * @throws PpsDocumentsException 
	 * @throws XMLStreamException 
	 * @throws IOException 
	 */
	public String getXmlString() throws XMLStreamException, PpsDocumentsException, IOException
	{
		java.io.StringWriter sw = new java.io.StringWriter();
		XMLStreamWriter w = Helper.xmlOutputFactory.createXMLStreamWriter(sw);
		// The private write closes w, which flushes it, so sw already holds the complete text when
		// toString is called.
		write(w);
		sw.close();
		return sw.toString();
	}

	/**
	 * 指定したファイルに、XMLとして出力します。出力のエンコードは UTF-8 です。
	 * @param fileName 出力先のファイル名
	 */
	public void write(String fileName) throws FileNotFoundException, XMLStreamException, PpsDocumentsException
	{
		// The file is closed on success and on error. A failed close is reported as an
		// XMLStreamException.
		try (FileOutputStream stream = new FileOutputStream(fileName)) {
			XMLStreamWriter w = Helper.xmlOutputFactory.createXMLStreamWriter(stream, "utf-8");
			write(w);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	/**
	 * 指定した Stream に、XMLとして出力します。出力のエンコードは UTF-8 です。
	 * @param stream 出力先の Stream
	 * @throws XMLStreamException 
	 * @throws PpsDocumentsException 
	 */
	public void write(OutputStream stream) throws XMLStreamException, PpsDocumentsException
	{		
		// The private write closes only the XMLStreamWriter; StAX does not close the underlying
		// stream on that call, so the caller keeps ownership of stream.
		XMLStreamWriter w = Helper.xmlOutputFactory.createXMLStreamWriter(stream, "utf-8");
		write(w);
	}

	/**
	 * 指定した Writer に、XMLとして出力します。
	 * @param writer 出力ストリーム
	 * @throws PpsDocumentsException 
	 * @throws XMLStreamException 
	 */
	public void write(Writer writer) throws XMLStreamException, PpsDocumentsException
	{
		XMLStreamWriter w = Helper.xmlOutputFactory.createXMLStreamWriter(writer);
		write(w);
	}

	private void write(XMLStreamWriter w) throws XMLStreamException, PpsDocumentsException
	{
		String nsAll = manager.getNsAll();

		// Output order is fixed: XML header, Message start tag with id and sender, namespace
		// declarations, a newline, then the content at depth 1 and the end tag.
		XMLWriteHelper.writeXmlHeader(w);
		
		w.writeStartElement("", MESSAGE, nsAll);
		// Null values are skipped but empty strings are still written, so the default empty id
		// produces an empty id attribute.
		if (messageId != null) w.writeAttribute("id", messageId);
		if (senderName != null) w.writeAttribute("sender", senderName);
		
		//名前空間はルート要素にまとめて出力します。
		XMLWriteHelper.writeXmlNs(w, nsAll);

		XMLWriteHelper.writeNewLine(w);

		// Transactions writes each Transaction at depth 1, and an empty list leaves just the root;
		// Profile writes implement, not implementObtained, and throws when it has not been
		// assigned.
		if (messageType == MessageTypes.Transactions) {
			if (transactions.size() > 0) {
				for (Transaction t : transactions) t.write(w, 1);
			}
		}
		else if (messageType == MessageTypes.Profile) {
			if (implement == null) throw new PpsDocumentsException("実装プロファイルが定義されていません。");
			implement.write(w, false, 1);
		}
		
		w.writeEndElement();
		// Closing here ends the document, so w cannot be written to after this method returns.
		w.close();
	}

}
