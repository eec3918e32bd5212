/*
 * Holds the header of a document: identifying attributes of the requested object (id, class,
 * title, total count, offset) plus a list of Property entries, each bound to a PropertyProfile of
 * the current object class. Properties are added through set, addProperty or createProperty. These
 * look up definitions in the object class, which the constructor takes from the document and which
 * read or setObjectClass can later replace. write serializes everything as a Header element with
 * nested empty Property elements, and read rebuilds the state from such an element, using the same
 * lookup so only defined properties are kept.
 */
package org.aldenor.PpsDocuments;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Profile.DomainObjectProfile;
import org.aldenor.PpsDocuments.Profile.PropertyProfile;
import org.aldenor.PpsDocuments.util.Helper;
import org.aldenor.PpsDocuments.util.Util;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

/**
 * 文章のヘッダー部オブジェクトクラスです。
 */
public final class Header {

	/**
	 * Xmlのヘッダー要素名
	 */
	protected static String HEADER = "Header";

	/**
	 * このヘッダー要素が所属する文章オブジェクト
	 */
	private Document document;

	/**
	 * 要求オブジェクトのＩＤ。
	 * 要求オブジェクトの「＄＃ＯＢＪＥＣＴＩＤ」属性値を解析または参照します。
	 */
	private String objectId; // Optional

	/**
	 * 要求オブジェクトのＩＤを取得します。
	 */
	public String getObjectId() {
		return this.objectId;
	}

	/**
	 * 要求オブジェクトのＩＤを設定します。
   * <param name="value">要求オブジェクトのＩＤ。</param>
   */
	public void setObjectId(final String value) {
		this.objectId = value;
	}

	/**
	 * 要求オブジェクトのクラス（種類）名。
	 * 「＄＃ＯＢＪＥＣＴＣＬＡＳＳ｜＊」属性値を解析または参照します。
	 */
	public String getObjectName() {
		// This throws NullPointerException when objectClass is null.
		return this.objectClass.getName();
	}

	/**
	 * 要求オブジェクトのタイトル。
	 * 「＄＃ＯＢＪＥＣＴＴＩＴＬＥ｜＊」属性値を解析または参照します。
	 */
	public String title; // Optional
	/**
	 * 要求オブジェクトのタイトルを取得します。
	 * 属性「＄＃ＯＢＪＥＣＴＴＩＴＬＥ｜＊」に設定します。
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * 要求オブジェクトのタイトルを設定します。
	 */
	public void setTitle(final String value) {
		this.title = value;
	}

	/**
	 * 要求オブジェクトの属性「＄＃ＴＯＴＡＬＯＢＪＥＣＴＣＯＵＮＴ」の値を設定します。
	 */
	private int totalObjectCount = 0;

	/**
	 * 要求オブジェクトの総数（応答エレメントに含まれない分を含む）。
	 * オブジェクトの数を取得します。
	 * 内部的な変更のみを行うので、オブジェクト内の要素数とは関係しません。
	 */
	public int getTotalObjectCount() {
		return this.totalObjectCount;
	}

	/**
	 * 属性「＄＃ＴＯＴＡＬＯＢＪＥＣＴＣＯＵＮＴ」の値を設定します。
	 */
	public void setTotalObjectCount(final int value) {
		// Stored as given; write omits the count attribute unless the value is greater than zero.
		this.totalObjectCount = value;
	}

	/**
	 * 応答エレメントのオブジェクト群のオフセット値。
	 */
	private int offset = 0;

	/**
	 * 応答エレメントのオブジェクト群のオフセット値を取得します。
	 */
	public int getOffset() {
		return this.offset;
	}

	/// <summary>
	/// 応答エレメントのオブジェクト群のオフセット数を設定します。
	public void setOffset(final int value) {
		// Stored as given; write omits the offset attribute unless the value is greater than zero.
		this.offset = value;
	}

	/**
	 * 要求オブジェクトのクラス情報
	 */
	private DomainObjectProfile objectClass;

	/**
	 * プロパティの集合。
	 */
	private List<Property>  properties;

	public List<Property> getProperties(){
		// Wraps the internal list in a DomainCollection instead of handing out the ArrayList
		// itself.
		return new DomainCollection<Property>(properties);
	}

	/**
	 * Proeprtyが所属する入れ物指定して初期化します。
	 * @param document
	 */
	protected Header(final Document document) {
		this.document = document;
		// Taking the object class from the document lets property lookups work straight away,
		// before any read or setObjectClass call.
		this.objectClass = document.getDomainObjectProfile();
		this.properties = new ArrayList<Property>();
	}

	/**
	 * プロパティ名を指定してそのプロパティ値を取得。
	 * @param propertyName
	 */
	public Object get(final String propertyName) {
		// Returns null both when no property has this name and when the property's value is null,
		// so the two cases cannot be told apart; getPropertyValue behaves the same way.
		final Property property = this.getProperty(propertyName);
		if(property!=null){
			return property.getValue();
		}
		return null;
	}

	/**
	 * プロパティ名を指定してそのプロパティ値を設定します（対象プロパティとして登録します）。
	 * プロパティ定義に同じ物がない場合は、例外を発生します。
	 * @param propertyName
	 * @param value
	 * @throws PpsDocumentsException
	 */
	public void set(final String propertyName, Object value)
	throws PpsDocumentsException {
		// addProperty reuses an existing entry, so calling set twice with one name overwrites the
		// value instead of adding a second Property. An undefined name throws before any value is
		// stored.
		final Property property = this.addProperty(propertyName);
		property.setValue(value);
	}

	/**
	 * プロパティ名を指定してそのプロパティを取得
	 * @param propertyName
	 */
	public Property getProperty(final String propertyName) {
		// A null or empty name matches nothing. Otherwise the list is scanned in order, and the
		// first property with an equal name wins.
		if(propertyName==null || propertyName.length()==0){
			return null;
		}
		for (final Property property : properties) {
			if (propertyName.equals(property.getName())) {
				return property;
			}
		}
		return null;
	}

	/**
	 * 新規にプロパティを作成します。
   * @param propertyName 新規プロパティ名。
   * @return 新規プロパティが使用可能状態になっています。
   * @throws PpsDocumentsException 定義不備やプロパティ重複登録エラー。
   * @throws ParseException 文字列変換エラー。
   */
	public Property createProperty(final String propertyName)
		throws PpsDocumentsException, ParseException {
		// Unlike addProperty, an existing entry is an error here, so this path registers each name
		// at most once.
		final Property property = this.getProperty(propertyName);
		if (property != null) {
			throw new PpsDocumentsException("対応するプロパティはすでに登録されています。"
					+ propertyName);
		}

		// Names unknown to the object class are accepted only when they begin with user:. For
		// example, "user:memo" is added to the document profile as a Char property with an empty
		// third argument, while "memo" throws.
		PropertyProfile propertyProfile = this.objectClass.getProperty(propertyName);
		if(propertyProfile==null){
			// 定義がない場合は「user:」で始まる名前のみユーザープロパティとして登録する。
			if(propertyName.indexOf("user:")==0){
				propertyProfile = this.document.getProfile().addUserProperty(propertyName, Property.DataTypes.Char, "");
			}else{
				throw new PpsDocumentsException("対応するプロパティの定義がありません。" + propertyName);
			}
		}

		final Property newProperty = new Property(propertyProfile,this.document.manager);
		newProperty.setPropertyUseType(Property.PropertyTypes.Target);   // 対象プロパティとして登録。
		this.properties.add(newProperty);
		return newProperty;
	}

	/**
	 * 指定したプロパティを取得し、その値を返します。
	 *
	 * @param propertyName プロパティ名
	 * @return プロパティが無い場合は「null」
	 */
	public Object getPropertyValue(final String propertyName) {
		final Property property = this.getProperty(propertyName);
		if(property!=null){
			return property.getValue();
		}
		return null;
	}

	/**
	 * プロパティクラスを設定します。
	 * @param objectClass
	 * @throws PpsDocumentsException
	 */
	protected void setObjectClass(final String objectClass)
	throws PpsDocumentsException {
		// Unlike read, which keeps the current class when the name is unknown, this throws and
		// leaves objectClass unchanged.
		final DomainObjectProfile obj = this.document.manager.getProfile().getObject(objectClass);
		if (obj == null) {
			throw new PpsDocumentsException("該当するオブジェクトは存在しません。" + objectClass);
		}
		this.objectClass = obj;
	}


	/**
	 * 新規のプロパティを追加します。
	 *
	 * @param propertyName
	 */
	public Property addProperty(final String propertyName)
		throws PpsDocumentsException {
		// addPropertyInner signals an undefined name with null, which becomes an exception here;
		// read calls addPropertyInner directly so it can warn instead of failing.
		final Property property = this.addPropertyInner(propertyName);
		if (property == null) {
			throw new PpsDocumentsException("指定したプロパティは、定義されていません。"
					+ propertyName);
		}
		return property;
	}

	/**
	 * 新規プロパティを追加します。
	 * @param propertyName
	 * @throws PpsDocumentsException
	 */
	private Property addPropertyInner(final String propertyName)
		throws PpsDocumentsException {

		Property property = this.getProperty(propertyName);
		if (property == null) {
			// Only names defined for the current object class are created; the user: prefix
			// accepted by createProperty gets no special handling here.
			final PropertyProfile profileProperty = this.objectClass.getProperty(propertyName);
			if (profileProperty == null) {
				return null;
			}
			property = new Property(profileProperty,this.document.manager);
			property.setPropertyUseType(Property.PropertyTypes.Target);   // 対象プロパティとして登録。
			this.properties.add(property);
		}
		return property;
	}

	/**
	 * オブジェクトをXmlに書き込みます。
	 *
	 * @param writer
	 * @param depth
	 * @throws XMLStreamException
	 **/
	protected void write(final XMLStreamWriter writer, final int depth)
	throws XMLStreamException {
		final DocumentManager manager = this.document.manager;
		final String ns = manager.getNsAll();
		// A header without properties is written as a single empty element, so no end tag is
		// emitted later; both the opening and the closing step rely on this flag.
		final boolean isEmptyElement = (this.properties.size() == 0);
		// Header要素
		XMLWriteHelper.writeIndent(writer, depth);
		if (isEmptyElement) {
			writer.writeEmptyElement("", HEADER, ns);
		} else {
			writer.writeStartElement("", HEADER, ns);
		}
		// The header attributes are written before writeNewLine because writing text closes the
		// start tag. The private writeAttribute also drops null or empty values.
		if (this.objectId != null && this.objectId.length() > 0) {
			this.writeAttribute(writer,"id", this.objectId);
		}
		if (this.objectClass != null) {
			this.writeAttribute(writer,"class", this.getObjectName());
		}
		if (this.title != null && this.title.length() > 0) {
			this.writeAttribute(writer,"title", this.title);
		}
		// count and offset are written only when positive, so a zero or negative value leaves the
		// attribute out, and read restores it as 0.
		if (this.totalObjectCount > 0) {
			this.writeAttribute(writer, "count", String.valueOf(this.totalObjectCount));
		}
		if (this.offset > 0) {
			this.writeAttribute(writer,"offset", String.valueOf(this.offset));
		}
		XMLWriteHelper.writeNewLine(writer);
		// Property要素
		for (final Property property : this.properties) {
			// Properties without a name are skipped entirely instead of being written as nameless
			// elements.
			if (property.getName() == null || property.getName().length() == 0) {
				continue;
			}
			XMLWriteHelper.writeIndent(writer, depth + 1);
			writer.writeEmptyElement("", "Property", ns);
			this.writeAttribute(writer,"name", property.getName());
			// 表示
			if (property.getDisplay() != null) {
				this.writeAttribute(writer,"display", property.getDisplay());
			}
			// 並び順
			if (property.getSortType() != Property.SortTypes.Undefined) {
				this.writeAttribute(writer,"sort", Property.sortTypeString(property.getSortType()));
			}
			// 計算方法
			if (property.getCalculationType() != Property.CalclationTypes.Undefined) {
				this.writeAttribute(writer,
						"calc",Property.calclationTypeString(property.getCalculationType()));
			}
			// プロパティタイプ
			if (property.getPropertyUseType() != Property.PropertyTypes.Undefined) {
				this.writeAttribute(writer,
						"type",Property.propertyTypeString(property.getPropertyUseType()));
			}
			// 値の設定
			final Object data = property.getValue();
			// Date and Calendar values go through DocumentManager.getDateString, and anything else
			// uses toString. An empty string is still written, because this call bypasses the
			// private writeAttribute.
			if (data != null) {
				if ((data instanceof Date) || (data instanceof Calendar)) {
					writer.writeAttribute("value", DocumentManager.getDateString(data));
				} else {
					writer.writeAttribute("value", data.toString());
				}
			}
			XMLWriteHelper.writeNewLine(writer);
		}
		// 終了要素
		if (!isEmptyElement) {
			XMLWriteHelper.writeIndent(writer, depth);
			writer.writeEndElement();
			XMLWriteHelper.writeNewLine(writer);
		}
	}

	/**
	 * 属性名と属性値をXmlに書き込みます。属性値がnullや長さ0の場合は書き込みません。
   * @param writer
   * @param name
   * @param value
   * @throws XMLStreamException
   */
	private void writeAttribute(final XMLStreamWriter writer, final String name,final String value)
		throws XMLStreamException {
		if (value == null || value.length() == 0) {
			return;
		}
		writer.writeAttribute(name, value);
	}

	/**
	 * @param reader
	 * @throws XMLStreamException
	 * @throws PpsDocumentsException
	 * @throws ParseException
	 **/
	@SuppressWarnings("static-access")
	protected void read(final XMLStreamReader reader)
	throws XMLStreamException,PpsDocumentsException, ParseException {
		final String ns = this.document.manager.getNsAll();
		// The warning stream may be null, in which case unknown properties are dropped without any
		// message.
		final PrintStream warningStream = document.manager.getWarningOutputStream();

		// 属性読み込み
		this.objectId = reader.getAttributeValue(null, "id");
		final String className = reader.getAttributeValue(null, "class");
		// A missing or unknown class keeps the document's object class, which the constructor set,
		// so the Property elements below are still looked up in a profile.
		final DomainObjectProfile readClass = this.document.manager.getProfile().getObject(className);
		if (readClass != null) {
			this.objectClass = readClass;
		}
		this.title = reader.getAttributeValue(null, "title");
		final String countString = reader.getAttributeValue(null, "count");
		// count and offset are reset before parsing, so an absent or non-numeric value gives 0
		// instead of keeping a value from an earlier read; e.g. count="abc" yields 0.
		this.totalObjectCount = 0;
		if (countString != null && countString.length() != 0) {
			try {
				totalObjectCount = Integer.parseInt(countString);
			} catch (final NumberFormatException e) {
			}
		}
		final String offsetString = reader.getAttributeValue(null, "offset");
		this.offset = 0;
		if (offsetString != null && offsetString.length() != 0) {
			try {
				offset = Integer.parseInt(offsetString);
			} catch (final NumberFormatException e) {
			}
		}
		int next ;
		String localName;
		// Events are consumed until the matching Header end tag. Whitespace and events outside the
		// manager's namespace are skipped, and nested elements other than Property are passed to
		// Util.SkipElements.
		while(reader.hasNext()){
			next = reader.next();
			if (reader.isWhiteSpace()){
				continue;
			}
			if (!ns.equals(reader.getNamespaceURI())) {
				continue;
			}
			localName = reader.getLocalName();
			if(next==XMLStreamReader.END_ELEMENT && localName.equals(HEADER)){
				break;
			}
			if(next==XMLStreamReader.START_ELEMENT){
				if(localName.equals("Property")){
					final String propertyName = reader.getAttributeValue(null, "name");
					// addPropertyInner reuses an existing entry with this name, so a repeated
					// Property element is read into the same object again instead of adding a
					// duplicate.
					final Property property = this.addPropertyInner(propertyName);
					if (property != null) {
						property.read(reader);
					} else {
						// プロファイルに定義されていないプロパティです。
						if(warningStream!=null){
							warningStream.println("プロファイルに定義されていないプロパティです。"
									+ propertyName);
						}
					}
				}else{
					Util.SkipElements(localName,ns, reader);
				}
			}
		}
	}

	/**
	 * Xml文字列を取得します。
	 * @return 文字列
	 * @throws IOException
	 * @throws XMLStreamException
	 * @throws PpsDocumentsException
	 **/
	public String getXmlString()
	throws XMLStreamException,PpsDocumentsException, IOException {
		final StringWriter sw = new StringWriter();
		final XMLStreamWriter xmlWriter = Helper.xmlOutputFactory.createXMLStreamWriter(sw);
		// Writing at depth 0 produces the header as a standalone fragment. The writer is closed
		// before toString so that any buffered output reaches the StringWriter.
		this.write(xmlWriter, 0);
		xmlWriter.close();
		sw.close();
		return sw.toString();
	}

}
