/*
 * Coordinates one logical transaction on both sides of an exchange. When sending, documents are
 * created with createDocument, flags are set through start, commit, cancel and resume, and
 * createMessage turns that state into a TransactionMessage whose Transaction elements appear in
 * the order Start, documents, Commit, Cancel. When receiving, checkTransaction records a tentative
 * result for each document, and exitTransaction settles the overall result and notifies the
 * DocumentManager. The static string helpers supply the attribute text that Transaction.write and
 * Transaction.read use for the type and confirm values.
 */
package org.aldenor.PpsDocuments;

import java.util.ArrayList;
import java.util.List;

import org.aldenor.PpsDocuments.Implementions.ImplementProfile;
import org.aldenor.PpsDocuments.TransactionMessage.MessageTypes;

/**
 * トランザクション処理を行うためのクラスです。
 * このオブジェクトを用いることで、送信時に複数の文章を一度に送信する処理をすることができます。
 *
 */
public final class TransactionProcess
{
	/**
	 * 処理結果の返送方法です。
	 */
	public enum ConfirmTypes
	{
		/**
		 * 処理結果を送信元に返しません。
		 */
		Never,
		/**
		 * エラーがあった場合だけ、処理結果を送信元に返します。
		 */
		OnError,
		/**
		 * 常に処理結果を送信元に返します。
		 */
		Always,
	}

	/**
	 * TransactionProcessの処理の結果を表します。
	 */
	public enum TentativeResults
	{
		/**
		 * 未定
		 */
		Undefined,
		/**
		 * 成功した場合
		 */
		Success,
		/**
		 * 失敗した場合
		 */
		Failure,
		/**
		 * 空であった場合
		 */
		Skipped,
	}

	/**
	 * 定義するトランザクションのタイプです。
	 */
	public enum TransactionTypes
	{
		/**
		 * トランザクションの種類未定義
		 */
		Undefined,
		/**
		 * トランザクション開始
		 */
		Start,
		/**
		 * トランザクション正常終了
		 */
		Commit,
		/**
		 * トランザクション非正常終了
		 */
		Cancel,
	}

	/**
	 * トランザクションを識別するIDです。
	 */
	private String transactionId = null;
	public String getTransactionId() {
		return transactionId;
	}

	protected String initiatorName = null;
	/**
	 * トランザクションの初期化者の名前です。
	 */
	public String getInitiatorName() {
		return initiatorName;
	}

	/**
	 * 受信したConfirm属性を取得します。
	 */
	private ConfirmTypes confirmReceived = ConfirmTypes.Never;
	public ConfirmTypes getConfirmReceived() {
		return confirmReceived;
	}

	public void setConfirmReceived(ConfirmTypes value) {
		confirmReceived = value;
	}

	private ConfirmTypes confirmType = ConfirmTypes.Never;
	/**
	 * Null until checkTransaction, exitTransaction or setResult assigns it.
	 */
	private TentativeResults result;

	/**
	 * confirm属性を取得します。
	 */
	public ConfirmTypes getConfirm() {
		return confirmType;
	}

	/**
	 * confirmの属性を設定します。
	 */
	public void setConfirm(ConfirmTypes value) {
		confirmType = value;
	}

	/**
	 * 文章の処理結果を取得します。
	 */
	public TentativeResults getResult() {
		return result;
	}
	/**
	 * <TentativeResult>の値を設定します。
	 */
	public void setResult(TentativeResults value) {
		result = value;
	}

	/**
	 * 処理結果を相手側に返送する必要があるかどうかを表します。
	 */
	protected boolean isShared = true;

	/**
	 * このTransactionProcess内で作成された文章の一覧です。
	 */
	private List<Document> documents = new ArrayList<Document>();
	public List<Document> getDocuments() {
		return documents;
	}

	/**
	 * 文章の一覧をセットします。
	 */
	public void setDocuments(List<Document> value) {
		this.documents = value;
	}


	/**
	 * 受信したDocumentsの一覧です。
	 */
	protected List<Document> receivedDocuments = new ArrayList<Document>();
	public List<Document> getReceivedDocuments() {
		return receivedDocuments;
	}


	/**
	 * この TransactionProcess オブジェクトのスコープ内に、新しい Document オブジェクトを作成します。
	 * @param documentName Document要素のタグ名です。
	 */
	public Document createDocument(String documentName) throws PpsDocumentsException
	{
		return createDocument(documentName, null);
	}

	/**
	 * この TransactionProcess オブジェクトのスコープ内に、新しい Document オブジェクトを作成します。
	 * @param documentName Document要素のタグ名です。
	 * @param optionName オプション名です。null の場合は設定しません。
	 * @throws PpsDocumentsException 
	 */
	public Document createDocument(String documentName, String optionName) throws PpsDocumentsException
	{
		Document document = new Document(documentName, this.manager);
		// Ids come from the manager's shared counter, in the same way as in
		// Transaction.createDocument.
		document.setId(manager.incrementDocumentId());
		if (optionName != null) document.setOption(optionName);
		documents.add(document);
		return document;
	}

	/**
	 * このオブジェクトに対して、TransactionMessage オブジェクトを作成します。
	 * @throws PpsDocumentsException 
	 */
	public TransactionMessage createMessage() throws PpsDocumentsException
	{
		TransactionMessage m = new TransactionMessage(manager);
		m.setMessageType(MessageTypes.Transactions);
		// Each call takes a new message id from the manager, so calling createMessage twice yields
		// two distinct messages over the same documents.
		m.setId(manager.incrementMessageId());
		m.setConfirm(getConfirm());
		m.setSenderName(manager.getSenderName());
		m.setTransactionId(transactionId);

		// 開始トランザクション
		if (!isResumed) {
			// The Start marker is sent only when start was called and resume was not.
			if (isStarted) {
				Transaction t = m.createTransaction();
				t.setConfirm(confirmType);
				t.setTransactionType(TransactionTypes.Start);
			}
		}
		// 文章
		if (documents.size() != 0) {
			// Example: after start, two new documents and commit, the message holds three
			// Transactions: Start, one holding both documents, then Commit. Documents flagged by
			// resume are left out, but this Transaction is still created whenever the list is
			// non-empty, so it may end up with no documents.
			Transaction t = m.createTransaction();
			t.setConfirm(confirmType);
			for (Document document : documents) {
				if (!document.getResumed()) {
					t.addDocument(document);
				}
			}
		}
		// Commit and Cancel are checked independently, so calling both commit and cancel yields
		// both markers, with Commit first.
		if (isCommited) {
			Transaction t = m.createTransaction();
			t.setConfirm(confirmType);
			t.setTransactionType(TransactionTypes.Commit);
		}
		if (isCanceled) {
			Transaction t = m.createTransaction();
			t.setConfirm(confirmType);
			t.setTransactionType(TransactionTypes.Cancel);
		}
		return m;
	}

	/**
	 * ImplementProfileをやり取りするメッセージを作成します。
	 */
	public TransactionMessage createProfileMessage(Document.ActionTypes actionType)
	{
		TransactionMessage m = new TransactionMessage(manager);
		m.setMessageType(MessageTypes.Profile);
		// Get sends a new, blank profile, while Show and Notify send the manager's profile; in
		// both cases the action type is stored on the profile before getImplement sets its id and
		// name.
		if (actionType == Document.ActionTypes.Get) {
			m.implement = new ImplementProfile(manager);
			m.implement.setActionType(actionType);
		}
		else if ((actionType == Document.ActionTypes.Show) || (actionType == Document.ActionTypes.Notify)) {
			m.implement = manager.getImplement();
			m.implement.setActionType(actionType);
		}
		m.getImplement();
		return m;
	}

	/**
	 * このTransactionProcessの処理結果を相手側に返送する必要があるかを取得します。
	 */
	public boolean isResponseRequired()
	{
		// エラーで返信
		if ((confirmReceived == ConfirmTypes.OnError)) {
			// This runs only when OnError was received. Each document in documents, not
			// receivedDocuments, that has errors is marked shared. The return value is isShared,
			// which starts true.
			for (Document document : documents) {
				if (document.hasErrors()) {
					document.setIsShared(true);
					isShared = true;
				}
			}
		}

		return isShared;
	}

	/**
	 * このオブジェクトに対応するトランザクションを開始します。
	 */
	public void start()
	{
		isStarted = true;
	}
	private boolean isStarted = false;

	/**
	 * このオブジェクトに対応するトランザクションを正常終了します。
	 */
	public void commit()
	{
		isCommited = true;
	}
	private boolean isCommited = false;

	/**
	 * このオブジェクトに対応するトランザクションを非正常終了します。
	 */
	public void cancel()
	{
		isCanceled = true;
	}
	private boolean isCanceled = false;

	/**
	 * このオブジェクトに対応するトランザクションを、再開します。
	 */
	public void resume()
	{
		// Marks only the documents present at this point; documents created after resume are still
		// included by createMessage.
		isResumed = true;
		for (Document document : documents) {
			document.setResumed(true);
		}
	}
	private boolean isResumed = false;

	/**
	 * この TransactionProcessクラスを生成した DocumentManager オブジェクトです。
	 */
	private DocumentManager manager;


	/**
	 * Returns true only when the referenced document has errors, telling the caller to stop
	 * processing; a document without a reference returns false and its tentative result is left
	 * unchanged. A failure also sets the overall result to Failure, which exitTransaction keeps.
	 */
	public boolean checkTransaction(Document thisDocument)
	{
		// 該当する文章がなかったらスキップします。
		if (thisDocument.getReference() == null) return false;

		// 対応する Reference 文章がエラーを持っていたらエラー
		if (thisDocument.getReference().hasErrors()) {
			thisDocument.tentativeResult = TentativeResults.Failure;
			result = TentativeResults.Failure;

			return true; // 処理中断
		}
		else {
			thisDocument.tentativeResult = TentativeResults.Success;
		}
		return false;
	}

	/**
	 * The final result is Success after commit, otherwise Failure after cancel; otherwise a
	 * Failure recorded by checkTransaction is kept and any other value becomes Success.
	 * invokeTransactionCommit is called in the commit, cancel and failure cases, but not when a
	 * transaction with neither flag ends in success.
	 */
	public void exitTransaction()
	{
		// 正常終了、非正常終了のトランザクション
		if (isCommited) {
			manager.invokeTransactionCommit(this);
			result = TentativeResults.Success;
		}
		else if (isCanceled) {
			manager.invokeTransactionCommit(this);
			result = TentativeResults.Failure;
		}
		else {
			// エラーがある場合は、最終結果は失敗とします。
			if (result == TentativeResults.Failure) {
				manager.invokeTransactionCommit(this);
			}
			else {
				result = TentativeResults.Success;
			}
		}
	}

	/** 
	 * TransactionProcess オブジェクトを初期化します。
	 * @param transactionId トランザクションのID
	 */
	protected TransactionProcess(String transactionId, DocumentManager manager)
	{
		this.transactionId = transactionId;
		this.manager = manager;
	}


	/**
	 * トランザクションタイプのXML定義文字列を返します。
	 * @param value トランザクションタイプ
	 */
	public static String transactionTypeString(TransactionTypes value)
	{
		if (value == null) return "";
		// Returns the constant name unchanged, for example Start, which parseTransactionType
		// accepts back in any letter case.
		return value.toString();
	}

	/**
	 * 文字列をトランザクションタイプに変換します。無効な文字列の場合、Undefinedを返します。
	 */
	public static TransactionTypes parseTransactionType(String value)
	{
		TransactionTypes result = TransactionTypes.Undefined;

		try
		{
			if ((value == null) || (value.length() == 0)) return result;

			// 先頭の文字だけ大文字化します。
			value = value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
			// For example COMMIT becomes Commit and maps to that constant; a string that matches
			// no constant makes valueOf throw, and the catch turns that into Undefined.
			return TransactionTypes.valueOf(value);
		}
		catch (Exception exception) {
			return result;
		}
	}

	/**
	 * 確認方法のXML定義文字列を返します。
	 */
	public static String confirmTypeString(ConfirmTypes value)
	{
		if (value == null) return "";
		// Returns names such as OnError, which parseConfirmType matches back without regard to
		// letter case.
		return value.toString();
	}
	/**
	 * 文字列を確認方法に変換します。無効な文字列の場合、Neverを返します。
	 */
	public static ConfirmTypes parseConfirmType(String value)
	{
		ConfirmTypes result = ConfirmTypes.Never;

		try
		{
			if ((value == null) || (value.length() == 0)) return result;

			// 大文字小文字を区別せずに比較します。OnError は先頭だけの大文字化では一致しません。
			for (ConfirmTypes type : ConfirmTypes.values()) {
				if (type.name().equalsIgnoreCase(value)) return type;
			}
			return result;
		}
		catch (Exception exception) {
			return result;
		}
	}

}
