/*
 * Checked exception thrown by document operations such as property registration and object class
 * lookup.
 */
package org.aldenor.PpsDocuments;

/**
 * PPS-XMLドキュメントアクセス呼び出し時に発生するExcpetionです。 コンストラクターを選択的に持ちます。
 *
 */
public class PpsDocumentsException extends Exception {

	private static final long serialVersionUID = 1L;

	public PpsDocumentsException(String message) {
		super(message);
	}

	public PpsDocumentsException() {
	}
}
