/*
 * Models one condition on a property: a comparison type, a value and a data type. It is serialised
 * as a Property element of type Condition that wraps one Char, Qty or Time child, whose condition
 * attribute carries the comparison. When a Property is attached, its name and data type take
 * precedence over the fields stored here. Condition builds instances either with the property-only
 * constructor followed by read, or with the value constructor, which also copies the value into
 * the Property.
 */
package org.aldenor.PpsDocuments;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.util.Util;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

/**
 * <h1><strong>条件制限要素</strong></h1>
 * <p>
 * ビジネス文書の条件制限要素を表します。
 * </p>
 * <h2>スキーマ</h2>
 *
 * 条件制限要素のスキーマは以下の通りです。
 *
 * <pre>
 *    <b>
 *    &lt;Property ...&gt;
 *      &lt;value_type ... /&gt;
 *    &lt;/Property&gt;
 *    </b>
 * </pre>
 *
 * <hr>
 * <p>
 * 例： 条件制限要素は以下のようにXMLで表現されます。
 * </p>
 *
 * <pre>
 * &lt;Property name="TradeType"&gt;
 * 	&lt;Char condition="NE" value="NR" /&gt;
 * &lt;/Property&gt;
 * </pre>
 *
 * @see Property
 */

public final class Constraint implements DomainElement {

	/**
	 * 条件制限要素の種別
	 */

	public enum ConstraintTypes {
		EQ,  // 等しい
		GT,  // より大きい
		LT, // より小さい
		GE, // 以上
		LE,  // 以下
		NE, // 等しくない
	}

	private String propertyName = null;

	/**
	 * 条件制限対象プロパティのプロパティ名を取得します。
	 * <p>
	 * プロパティが設定されている場合はそのプロパティ名を返します。
	 *
	 * @return propertyName 条件制限対象プロパティのプロパティ名
	 */

	public String getPropertyName() {
		if (property != null) {
			return property.getName();
		}
		return this.propertyName;
	}

	/**
	 * Defaults to Char. read replaces it with the type of the child element, but getDataType
	 * ignores it while a Property is attached.
	 */
	Property.DataTypes dataType = Property.DataTypes.Char;


	/**
	 * プロパティデータ種別を取得します。
	 *
	 * @return プロパティデータ種別
	 *
	 * @see org.aldenor.PpsDocuments.Property.DataTypes
	 */


	public Property.DataTypes getDataType() {
		if (this.property != null) {
			return this.property.getDataType();
		}
		return this.dataType;
	}

	private Object constraintValue;

	/**
	 * 条件値を取得します。
	 *
	 * @return 条件値
	 */

	public Object getValue() {
		return constraintValue;
	}

	/**
	 * 条件値を設定します。
	 *
	 * @param value 条件値
	 */
	public void setValue(Object value) {
		this.constraintValue = value;
	}

	protected Constraint.ConstraintTypes constraintType;

	/**
	 * 条件実行種別を取得します。
	 *
	 * @return 条件実行種別
	 */

	public ConstraintTypes getConstraintType() {
		return this.constraintType;
	}

	/**
	 * 条件実行種別を設定します。
	 *
	 * @param constraintType 条件実行種別
	 */
	public void setConstraintType(ConstraintTypes constraintType) {
		this.constraintType = constraintType;
	}

	private Property property;

	/**
	 * 条件制限対象プロパティを取得します。
	 *
	 * @return 条件制限要素のプロパティ
	 */

	public Property getProperty() {
		return this.property;
	}



	/**
	 * A null property throws NullPointerException at getDataType before anything is stored. The
	 * value is also pushed into the property so that Condition.get can return it.
	 */
	protected Constraint(Property property, Object value, ConstraintTypes constraintType) {
		this(property, property.getDataType(), value, constraintType);
		this.property = property;
		this.property.setValue(value);
	}

	/**
	 * プロパティを持たない条件制限要素を初期化します。
	 * <p>
	 *  通常、ユーザがこのメソッドを呼び出す必要はありません。
	* @param value 条件値
	* @param dataType データ種別
	* @param constraintType 条件種別
	 */
	public Constraint(Object value, Property.DataTypes dataType, ConstraintTypes constraintType) {
		this(null, dataType, value, constraintType);
	}

	protected Constraint(Property property) {
		this.property = property;
	}



	/**
	 * 条件制限要素を構成します。
	 * <p>
	 *  通常、ユーザがこのメソッドを呼び出す必要はありません。
	 * @param property 条件制限対象プロパティ
	 * @param dataType データ種別
	 * @param value 条件値
	 * @param type 条件種別
	 */
	public Constraint(Property property, Property.DataTypes dataType, Object value,
			ConstraintTypes type) {
		this.constraintValue = value;
		this.constraintType = type;
		this.dataType = dataType;
		this.property = property;
	}

	public Constraint() {
	}

	/**
	 * 条件制限要素をXMLに書き出します。
	 * <p>
	 * 通常、ユーザがこのメソッドを呼び出す必要はありません。
	 *
	 * @param writer ライター
	 * @param manager ドキュメントマネージャ
	 * @param depth インデントの深さ
	 */

	public void write(XMLStreamWriter writer, DocumentManager manager, int depth) throws XMLStreamException {

		String ns = manager.getNsAll();
		XMLWriteHelper.writeIndent(writer, depth);
		// The element name is fixed to Property, and its type attribute is always the Condition
		// property type, whatever the data type.
		writer.writeStartElement("", "Property", ns);

		String propertyName = getPropertyName();
		if (propertyName != null) {
			writer.writeAttribute("name", propertyName);
		}

		writer.writeAttribute("type", Property.propertyTypeString(Property.PropertyTypes.Condition));
		XMLWriteHelper.writeNewLine(writer);


		// A null value produces a Property element with no child; read then leaves both the value
		// and the constraint type null.
		if (constraintValue != null) {

			XMLWriteHelper.writeIndent(writer, depth+1);
			Property.DataTypes dataType = getDataType();
			// The branch follows getDataType, so an attached Property decides the element. For
			// Char only NE and EQ become a condition attribute, and the value is cast to String.
			if (dataType == Property.DataTypes.Char) {
				String charValue = (String) constraintValue;
				writer.writeEmptyElement("", "Char", ns);
				writer.writeAttribute("value", charValue);
				if (this.constraintType == ConstraintTypes.NE) {
					writer.writeAttribute("condition", "NE");
				} else if (this.constraintType == ConstraintTypes.EQ) {
					writer.writeAttribute("condition", "EQ");
				}
			} else if (dataType == Property.DataTypes.Qty) {
				// Qty values go through Property.toDecimal and are written with
				// BigDecimal.toString, which can use exponent form such as 1E+3; read parses that
				// form back with new BigDecimal.
				BigDecimal decimalValue = Property.toDecimal(constraintValue);
				writer.writeEmptyElement("", "Qty", ns);
				writer.writeAttribute("value", decimalValue.toString());
				if (this.constraintType == ConstraintTypes.NE) {
					writer.writeAttribute("condition", "NE");
				} else if (this.constraintType == ConstraintTypes.GE) {
					writer.writeAttribute("condition", "GE");
				} else if (this.constraintType == ConstraintTypes.LE) {
					writer.writeAttribute("condition", "LE");
				} else if (this.constraintType == ConstraintTypes.GT) {
					writer.writeAttribute("condition", "GT");
				} else if (this.constraintType == ConstraintTypes.LT) {
					writer.writeAttribute("condition", "LT");
				} else if (this.constraintType == ConstraintTypes.EQ) {
					writer.writeAttribute("condition", "EQ");
				}
			} else if (dataType == Property.DataTypes.Time) {
				// Time values are normalised to a Calendar by DocumentManager and turned back into
				// text with its getDateString.
				Calendar dateTimeValue = DocumentManager.getDateValue(constraintValue);
				writer.writeEmptyElement("", "Time", ns);
				writer.writeAttribute("value", DocumentManager.getDateString(dateTimeValue));
				if (this.constraintType == ConstraintTypes.NE) {
					writer.writeAttribute("condition", "NE");
				} else if (this.constraintType == ConstraintTypes.GE) {
					writer.writeAttribute("condition", "GE");
				} else if (this.constraintType == ConstraintTypes.LE) {
					writer.writeAttribute("condition", "LE");
				} else if (this.constraintType == ConstraintTypes.GT) {
					writer.writeAttribute("condition", "GT");
				} else if (this.constraintType == ConstraintTypes.LT) {
					writer.writeAttribute("condition", "LT");
				} else if (this.constraintType == ConstraintTypes.EQ) {
					writer.writeAttribute("condition", "EQ");
				}
			}
			XMLWriteHelper.writeNewLine(writer);
		}

		XMLWriteHelper.writeIndent(writer, depth);
		writer.writeEndElement();
		XMLWriteHelper.writeNewLine(writer);
	}

	/**
	 * ドキュメントの条件制限要素を読み取ります。
	 * <p>
	 * 通常、ユーザがこのメソッドを呼び出す必要はありません。
	 *
	 * @param reader XMLStreamReader
	 * @return 常にfalse
	 * @throws XMLStreamException
	 */

	public boolean read(XMLStreamReader reader, DocumentManager manager) throws XMLStreamException {
		// Expects the reader on the Property start tag. The loop stops at the first END_ELEMENT of
		// any name, so after an empty child such as <Char .../> it returns just past that child.
		// The enclosing Property end tag is left to the caller's loop, which passes over it.
		String ns = manager.getNsAll();
		while (reader.hasNext()) {
			int type = reader.next();
			if (reader.isWhiteSpace()) {
				continue;
			}
			if ((type == XMLStreamConstants.START_ELEMENT) && ns.equals(reader.getNamespaceURI())) {
				// A missing or empty condition attribute means EQ, and so does unrecognised text,
				// via parseConstraintType.
				String conditionString = reader.getAttributeValue(null, "condition");
				if ((conditionString == null || conditionString.length() == 0)) {
					constraintType = ConstraintTypes.EQ;
				} else {
					constraintType = parseConstraintType(conditionString);
				}
				String localName = reader.getLocalName();
				if (localName.equals("Qty")) {
					// A missing value attribute makes new BigDecimal throw NullPointerException,
					// and non-numeric text throws NumberFormatException.
					this.constraintValue = new BigDecimal(reader.getAttributeValue(null, "value"));
					dataType = Property.DataTypes.Qty;
				} else if (localName.equals("Char")) {
					constraintValue = reader.getAttributeValue(null, "value");
					dataType = Property.DataTypes.Char;
				} else if (localName.equals("Time")) {
					this.constraintValue = DocumentManager.getDateValue(reader.getAttributeValue(null, "value"));
					dataType = Property.DataTypes.Time;
				} else {
					// The constraint type has already been taken from this element's condition
					// attribute, but the value and data type keep their earlier state.
					Util.SkipElements(localName, ns, reader);
					// Skip elements
				}

			}
			if (type == XMLStreamConstants.END_ELEMENT) {
				break;
			}
		}
		return false;
	}

	/**
	 * 条件実行種別を文字列に変換します。
	 *
	 * @param value 条件実行種別
	 * @return 条件実行種別の文字列。nullの場合は空文字列
	 */

	public static String constraintTypeString(ConstraintTypes value) {
		// Null maps to the empty string; any other value gives the enum name, for example GE gives
		// "GE", the same text write puts in condition attributes.
		if (value == null) {
			return "";
		}
		return value.toString();
	}


	/**
	 * 文字列から条件実行種別を解析します。
	 *
	 * @param value 条件実行種別の文字列
	 * @return 解析された条件実行種別
	 */

	public static Constraint.ConstraintTypes parseConstraintType(String value) {
		if (value == null || value.length() == 0) {
			return ConstraintTypes.EQ;
		}
		try {
			// Matching ignores case, so "ge" gives GE. Unknown text such as "XX" makes valueOf
			// throw IllegalArgumentException, and the catch falls back to EQ.
			value = value.toUpperCase();
			return Constraint.ConstraintTypes.valueOf(value);
		} catch (Exception e) {
			return ConstraintTypes.EQ;
		}
	}

}
