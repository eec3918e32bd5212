package org.aldenor.PpsDocuments;

import java.util.EventListener;

/**
 * TransactionProcess のイベントを処理するためのインタフェイスを定義します。
 *
 */
public interface TransactionEventListener extends EventListener
{
	/**
	 * TransactionProcess オブジェクトでトランザクション処理を開始することを通知します。
	 */
	void transactionStart(TransactionProcess transaction);

	/**
	 * TransactionProcess オブジェクトでトランザクション処理をコミットすることを通知します。
	 */
	void transactionCommit(TransactionProcess transaction);

	/**
	 * TransactionProcess オブジェクトでトランザクション処理をキャンセルすることを通知します。
	 */
	void transactionCancel(TransactionProcess transaction);

}
