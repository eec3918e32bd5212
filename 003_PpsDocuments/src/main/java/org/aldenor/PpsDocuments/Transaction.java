/*
 * Models one Transaction element of a message: a group of documents with optional id, type,
 * connection and confirm attributes. TransactionMessage creates instances through the protected
 * constructor, either building them with createDocument and addDocument or filling them from XML
 * with read. write emits the element at a given indent depth and passes each contained Document to
 * its own write at depth plus one. read is the inverse and expects the reader to be positioned on
 * the Transaction start tag, since it reads attributes first. Both take the namespace from the
 * shared DocumentManager.
 */
package org.aldenor.PpsDocuments;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.TransactionProcess.ConfirmTypes;
import org.aldenor.PpsDocuments.TransactionProcess.TransactionTypes;
import org.aldenor.PpsDocuments.util.Helper;
import org.aldenor.PpsDocuments.util.Util;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

public final class Transaction implements DomainElement {

	protected Transaction(DocumentManager manager)
	{
		this.manager = manager;
		// Starts empty, and an empty list makes write emit a self-closing element.
		this.documents = new ArrayList<Document>();
	}

	/**
	 * <Transaction> 要素に定義されているトランザクションのID
	 * この値は、 TransactionProcess プロパティの値から自動的に設定されます。
	 */
	private String transactionId = "";
	/**
	 * <Transaction> 要素に定義されているトランザクションのID
	 */
	public String getId() {
		return transactionId;
	}
	/**
	 * <Transaction> 要素に定義されているトランザクションのID
	 */
	public void setId(String value) {
		transactionId = value;
	}

	/**
	 * Never is both the default and the value write omits, so a default transaction carries no
	 * confirm attribute.
	 */
	private ConfirmTypes confirm = ConfirmTypes.Never;
	public ConfirmTypes getConfirm() {
		return confirm;
	}
	public void setConfirm(ConfirmTypes value) {
		confirm = value;
	}

	/**
	 * このトランザクションのタイプを返します。
	 */
	private TransactionTypes transactionType = TransactionTypes.Undefined;
	/**
	 * このトランザクションのタイプを返します。
	 */
	public TransactionTypes getTransactionType() {
		return transactionType;
	}
	/**
	 * このトランザクションのタイプを設定します。
	 */
	public void setTransactionType(TransactionTypes value) {
		transactionType = value;
	}

	private String connectionString = null;
	public String getConnectionString() {
		return connectionString;
	}
	public void setConnectionString(String value) {
		connectionString = value;
	}

	/**
	 * このオブジェクトが所属している DocumentManager です。このプロパティは、コンストラクタで自動的に設定されます。
	 */
	protected DocumentManager manager;

	/**
	 * このトランザクション内のドキュメントのコレクション
	 */
	private List<Document> documents;

	/**
	 * このオブジェクトで管理されているドキュメントをすべて削除します。
	 */
	public void clearDocument()
	{
		documents.clear();
	}

	/**
	 * このオブジェクトに含まれるドキュメントの数を返します。
	 */
	public int getDocumentCount()
	{
		return documents.size();
	}
	/**
	 * このオブジェクトに含まれるドキュメントを返します。
	 */
	public Document getDocument(int index)
	{
		return documents.get(index);
	}
	/**
	 * このオブジェクトのドキュメントに対する DomainCollection を返します。
	 */
	public DomainCollection<Document> getDocuments()
	{
		return new DomainCollection<Document>(documents);
	}
	/**
	 * このオブジェクトに、新たな文章ドキュメントを追加します。
	 * これは、読み込み時やメッセージ作成時に呼び出されます。
	 */
	protected void addDocument(Document document)
	{
		documents.add(document);
	}

	/**
	 * このトランザクションに、新たな文章ドキュメントを追加します。
	 * <Transaction> 要素は、 <Document> 要素を含むようになります。
	 */
	public Document createDocument(String documentName) throws PpsDocumentsException
	{
		Document document = new Document(documentName, manager);
		// The id comes from the manager's counter, so numbering is shared with documents created
		// elsewhere through the same manager, such as TransactionProcess.createDocument.
		document.setId(manager.incrementDocumentId());
		documents.add(document);
		return document;
	}


	/**
	 * 現在の値を、指定した Writer に、XML として出力します。
	 * @throws PpsDocumentsException
	 * @throws XMLStreamException
	 */
	protected void write(XMLStreamWriter writer, int depth) throws XMLStreamException, PpsDocumentsException
	{
		String nsAll = manager.getNsAll();
		
		// With no documents the element is written self-closing, with no inner newline and no end
		// tag; for example a Commit marker with id T1 becomes <Transaction id="T1" type="Commit"/>
		// followed by a newline.
		boolean emptyFlag = (documents.size() == 0);

		XMLWriteHelper.writeIndent(writer, depth);
		
		// <Transaction>
		if (emptyFlag) {
			writer.writeEmptyElement("", TRANSACTION, nsAll);
		} else {
			writer.writeStartElement("", TRANSACTION, nsAll);
		}

		// Attributes are written only when they differ from their defaults: a null or empty id or
		// connection, an Undefined type and a Never confirm are all omitted, and read leaves type
		// and confirm at these defaults when the attribute is absent.
		if (transactionId != null && transactionId.length() != 0) {
			writer.writeAttribute("id", transactionId);
		}
		if (transactionType != TransactionTypes.Undefined) {
			writer.writeAttribute("type", TransactionProcess.transactionTypeString(transactionType));
		}
		if (connectionString != null && connectionString.length() > 0) {
			writer.writeAttribute("connection", connectionString);
		}
		if (confirm != ConfirmTypes.Never) {
			writer.writeAttribute("confirm", TransactionProcess.confirmTypeString(confirm));
		}
		if (!emptyFlag) {
			XMLWriteHelper.writeNewLine(writer);
		}
		
		for (Document doc : documents) {
			// Each child document is indented one level deeper than this element.
			doc.write(writer, false, depth + 1);
		}

		if (!emptyFlag) {
			XMLWriteHelper.writeIndent(writer, depth);
			writer.writeEndElement(); // </Transaction>
		}
		XMLWriteHelper.writeNewLine(writer);
}

	protected void read(XMLStreamReader r) throws XMLStreamException, ParseException, PpsDocumentsException
	{
		String nsAll = manager.getNsAll();

		// getAttributeValue returns null when the attribute is missing, so a read transaction can
		// have a null id; write checks for null before writing it.
		transactionId = r.getAttributeValue(null, "id");
		String value = r.getAttributeValue(null, "type");
		if (value != null && value.length() != 0) {
			transactionType = TransactionProcess.parseTransactionType(value);
		}

		connectionString = r.getAttributeValue(null, "connection");

		value = r.getAttributeValue(null, "confirm");
		if (value != null && value.length() != 0) {
			confirm = TransactionProcess.parseConfirmType(value);
		}

		// 読み込み
		while (r.hasNext()) {
			// The loop stops at this element's own end tag, or at END_DOCUMENT.
			int t = r.next();

			// ドキュメントの終わりで終了します。
			if (t == XMLStreamReader.END_DOCUMENT) break;
			// 空白文字は読み飛ばします。
			if (r.isWhiteSpace()) continue;
			// 名前空間が異なるものは読み飛ばします。
			if (!nsAll.equals(r.getNamespaceURI())) continue;
			// Whitespace and elements outside the configured namespace were skipped above, so only
			// a Transaction end tag in that namespace stops the loop.
			if (t == XMLStreamReader.END_ELEMENT && r.getLocalName().equals(TRANSACTION)) break;

			switch (t)
			{
			case XMLStreamReader.START_ELEMENT:
				String tagName = r.getLocalName();

				if (tagName.equals(Document.DOCUMENT)) {
					String name = r.getAttributeValue(null, "name");
					// The name attribute is taken before the reader is handed to
					// Document.readInternal; a null result adds nothing.
					Document doc = Document.readInternal(name, r, manager);
					if (doc != null) addDocument(doc);
				}
				else {
					// それ以外の要素は読み飛ばします。
					Util.SkipElements(tagName, nsAll, r);
				}
				break;
			}
		}
	}


	/**
	 * 現在の内容を、XML 文字列として取得します。
	 * @return XML 文字列
	 * @throws XMLStreamException
	 * @throws PpsDocumentsException
	 * @throws IOException
	 */
	public String getXmlString() throws XMLStreamException, PpsDocumentsException, IOException
	{
		java.io.StringWriter sw = new java.io.StringWriter();
		XMLStreamWriter w = Helper.xmlOutputFactory.createXMLStreamWriter(sw);
		// Writes at depth 0 without the XML header that TransactionMessage adds; closing the
		// stream writer before reading the buffer flushes all output into sw.
		write(w, 0);
		w.close();
		sw.close();
		return sw.toString();
	}

	/**
	 * トランザクション名（要素名）
	 */
	protected static String TRANSACTION = "Transaction";

}
