/*
 * Models one error or warning entry of a document and converts it to and from an Error XML
 * element. read copies the element's attributes into the fields, and the getters and setters let
 * callers change them. write emits an empty Error element in the namespace of the owning
 * document's manager. The error type is carried in the status attribute and translated by
 * toErrorTypeString and parseErrorType.
 */
package org.aldenor.PpsDocuments;

import java.text.ParseException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.util.XMLWriteHelper;

/// <summary>
/// PSXエラーオブジェクトクラスです。
/// </summary>
public final class Error
{
	/**
	 * エラー種別コード
	 */
	public enum ErrorTypes
	{
		/**
		 * エラー
		 */
		Error,
		/**
		 * 警告。
		 */
		Warning,
	}

	/**
	 * XMLのエラー要素名
	 */
	protected static String ERROR = "Error";

	/**
	 * エラーに付随するID。
	 */
	private String errorId;
	/**
	 * 対を構成するエラーのID。
	 * 障害などで送信した後に、回復などのエラーや警告が来ても同じ対ＩＤを参照する。
	 */
	private String referenceInfo;
	/**
	 * エラーコード。ＰＳＸで定義するエラーコード定数を利用する。
	 */
	private String errorCode; //Optional
	/**
	 * エラーコードの付加情報。
	 */
	private String location; //Optional
	/**
	 * エラーの種類。
	 */
	private ErrorTypes errorType;

	/**
	 * エラーメッセージ。
	 */
	private String description; //Optional
	/**
	 * このエラー要素が所属する文章。
	 */
	private Document document;

	/**
	 * エラーに付随するID。同じ属性を持つ要素集合には、同じ付随値を与えておく。
	 */
	public String getErrorId() {
		return this.errorId;
	}

	public void setErrorId(final String id) {
		this.errorId = id;
	}

	/**
	 * 対を構成するエラーの付随ＩＤを参照する。
	 */
	public String getReferenceInfo() {
		return this.referenceInfo;
	}

	/**
	 * 対を構成するエラーのＩＤを設定する。
	 */

	public void setReferenceInfo(final String id) {
		this.referenceInfo = id;
	}

	/**
	 * エラーコード。ＰＳＸで定義するエラーコード定数を利用する。
	 * エラーコードを取得します。
	 */
	public String getErrorCode() {
		return this.errorCode;
	}

	/**
	 * エラーコードを指定します。
	 */
	public void setErrorCode(final String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * エラーコードの付加情報。
	 * エラーの位置名を返します。
	 *
	 * エラーの発生位置情報を取得します。
	 */
	public String getLocation() {
		return this.location;
	}

	/**
	 * エラーの発生位置要素を指定します。
   * <param name="location">指定するエラーの発生位置を表す文字列</param>
   */
	public void setLocation(final String location) {
		this.location = location;
	}

	/**
	 * エラーの種類。
	 * エラーのエラーレベルを返します。
	 *
	 * エラーの種別情報を取得します。
	 */
	public ErrorTypes getErrorType() {
		return this.errorType;
	}

	/**
	 * エラーの種別情報を変更します。
   * <param name="errorType">エラーの種類(Warining/Error)を指定します。</param>
   */
	public void setErrorType(final ErrorTypes errorType) {
		this.errorType = errorType;
	}

	/**
	 * エラーの付加情報。
	 * 追加情報のメッセージを付加します。
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * エラーの補足メッセージを指定します。
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * エラーオブジェクトを初期化します。
	 */
	protected Error(final Document document) {
		// The owning document is kept only so that write can reach its manager for the namespace;
		// write dereferences it, so it must not be null by then.
		this.document = document;
	}

	/**
	 * リーダーが読み込み位置にある状態で呼び出しします。
	 * @param reader
	 *
	 */
	@SuppressWarnings("static-access")
	protected void  read(final XMLStreamReader reader) {
		// Attribute読み込み
		this.errorId = reader.getAttributeValue(null, "id");
		this.referenceInfo = reader.getAttributeValue(null, "ref");
		this.errorCode = reader.getAttributeValue(null, "code");
		this.location = reader.getAttributeValue(null, "location");
		final String errorTypeString = reader.getAttributeValue(null, "status");
		// Only a non-empty status is parsed. When status is absent, empty or unrecognized, the
		// caught ParseException leaves errorType at its previous value, which is null for a fresh
		// object.
		if (errorTypeString != null && errorTypeString.length() != 0) {
			try {
				this.errorType = parseErrorType(errorTypeString);
			} catch (final ParseException e) {
			}
		}
		this.description = reader.getAttributeValue(null, "description");
	}

	/**
	 * エラー要素をライターに書き込む。
	 * <param name="writer">Xml書き込み先ライター。</param>
	 * <param name="depth">書き込む階層の深さ</param>
	 * @throws XMLStreamException
	 */
	protected void write(final XMLStreamWriter writer, final int depth) throws XMLStreamException {
		final DocumentManager manager = document.manager;

		XMLWriteHelper.writeIndent(writer, depth);

		// The attributes below attach to this empty element, so they must be written before
		// writeNewLine emits text that closes its start tag.
		writer.writeEmptyElement("", ERROR, manager.getNsAll());

		// Optional attributes are written only when non-null and non-empty, so an empty string and
		// null both come back as null through read.
		if (this.errorId != null && this.errorId.length() > 0) {
			writer.writeAttribute("id", this.errorId);
		}
		if (this.referenceInfo != null && this.referenceInfo.length() > 0) {
			writer.writeAttribute("ref", this.referenceInfo);
		}
		if (this.errorCode != null && this.errorCode.length() > 0) {
			writer.writeAttribute("code", this.errorCode);
		}
		// エラーコードの付加情報を追加する。
		if (this.location != null && this.location.length() > 0) {
			writer.writeAttribute("location", this.location);
		}

		// status is always written. A null errorType becomes an empty value, which read then
		// ignores, so errorType stays null after a round trip.
		writer.writeAttribute("status", toErrorTypeString(this.errorType));

		if (this.description != null && this.description.length() > 0) {
			writer.writeAttribute("description", this.description);
		}

		XMLWriteHelper.writeNewLine(writer);
	}

	/**
	 * エラー種別をXmlフォーマット対応文字列に変換します。
   * @param value 変更するエラー種別を指定します。
   */
	public static String toErrorTypeString(final ErrorTypes value) {
		// Null maps to an empty string; any other value uses the enum constant name, e.g. Warning
		// becomes "Warning".
		if(value==null){
			return "";
		}
		return value.toString();
	}

	/**
	 * Xmlフォーマットからエラー種別を復元します。
   * @param value 復元するだけエラー種別文字列を指定します。
 * @throws ParseException
   */
	public static ErrorTypes parseErrorType(String value) throws ParseException {
		// Null or empty input defaults to Error instead of failing; read never reaches this branch
		// because it checks for an empty status first.
		if(value==null || value.length()==0){
			return ErrorTypes.Error;
		}
		try{
			// Case is normalized to the constant spelling before valueOf, so "WARNING" and
			// "warning" both become "Warning". A name matching no constant, such as "Fatal", makes
			// valueOf throw and is reported as a ParseException at offset 0.
			value = value.substring(0,1).toUpperCase()+value.substring(1).toLowerCase();
			return ErrorTypes.valueOf(value);
		}catch(final Exception e){
			throw new ParseException("'"+value+"'は、無効です。",0);
		}
	}

}
