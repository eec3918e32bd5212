/*
 * Splits an object path string into an element name and an optional attribute condition.
 * Util.branket separates a bracketed condition from the element name, and Util.getAttributeSet
 * splits that condition into an attribute name and value.
 */
package org.aldenor.PpsDocuments;

import java.text.ParseException;

import org.aldenor.PpsDocuments.util.BinaryStringParameters;
import org.aldenor.PpsDocuments.util.Util;

/// <summary>
/// オブジェクト指定時の記述子文字列を解析し、内部変数に設定します。
/// </summary>
public final class ObjectPath {

	/// <summary>
	/// 要素レベルの名前を取得します。
	/// </summary>
	private String elementName;
	public String getElementName(){
		return elementName;
	}

	/// <summary>
	/// オブジェクトへのアクセス方法をＸＭＬのＡＴＴＲＩＢＵＴＥを利用して指定します。
	/// 条件となる項目名を取得します。
	/// </summary>
	private String attributeName;
	/// <summary>
	/// 条件となる項目名を取得します。
	/// 一覧の検索やプロパティの選択指定を行う場合に、
	/// [@attributeName_attributeValue]
	/// の形でＸＭＬの属性を利用して条件判断します。
	/// </summary>

	public String getAttributeName(){
		return attributeName;
	}

	/// <summary>
	/// 条件の値項目を取得します。
	/// </summary>
	private String attributeValue;

	public String getAttributeValue(){
		return attributeValue;
	}


	public ObjectPath(String path) throws ParseException{
		BinaryStringParameters pathParts = new BinaryStringParameters();

		// These defaults apply when the path has no bracketed part: the whole string becomes the
		// element name and both attribute fields stay null.
		elementName = path;
		attributeName = null;
		attributeValue = null;
		String condition = null;

		// ブランケットに囲まれた項目を抜き出す。
		if (Util.branket(path, pathParts)) {
			elementName = pathParts.param1;
			condition = pathParts.param2;
			// 条件の項目名に関して更に処理する。
			BinaryStringParameters attributeSet = new BinaryStringParameters();
			// If the bracketed condition is not an attribute set, elementName still comes from the
			// split but both attribute fields remain null.
			if (Util.getAttributeSet(condition, attributeSet)) {
				attributeName = attributeSet.param1;
				attributeValue = attributeSet.param2;
			}
		}
	}
}
