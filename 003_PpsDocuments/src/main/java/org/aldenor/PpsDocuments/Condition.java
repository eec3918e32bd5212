/*
 * Holds one Condition element of a document type: its id, wildcard, value and version attributes
 * plus an ordered list of constraints. Each constraint is tied to a Property that is created on
 * first use from the owning document's domain object profile. Callers add constraints through set
 * or setConstraint, which share one Property per name, so get returns the last value assigned to
 * that name. read fills the same structures from a StAX reader, and write emits them again. The
 * manager supplies the namespace in both directions and is handed to every Property that gets
 * created.
 */
package org.aldenor.PpsDocuments;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Profile.DomainObjectProfile;
import org.aldenor.PpsDocuments.Profile.PropertyProfile;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

/**
 * <h1><strong>ドキュメント条件</strong></h1>
 * <p>
 * ビジネス文書のドキュメント条件を表します。
 * </p>
 * <h2>スキーマ</h2>
 * ドキュメント条件のスキーマは以下の通りです。
 *
 * <pre>
 * <b>
 * &lt;DocumentType&gt;
 *   ...
 *   &lt;Condition condition_string&gt;
 *     &lt;Property Property_content&gt;
 *     ...
 *   &lt;/Condition&gt;
 *   ...
 * &lt;/DocumentType&gt;
 * </b>
 * </pre>
 *
 * @see org.aldenor.PpsDocuments.Constraint
 */
public final class Condition implements DomainElement {
	/**
	 * ドキュメント条件(&lt;Condition&gt;)の定数
	 */
	protected static String CONDITION = "Condition";

	private String id;
	private String wildcard;
	private String value;
	private String version;
	/**
	 * Written by write in insertion order, with one entry per setConstraint call or per Property
	 * child read, so the same property name can appear more than once.
	 */
	private List<Constraint> constraints;
	private DocumentManager manager;
	private DocumentElement document;
	/**
	 * Holds one Property per distinct name; getProperty searches it before createProperty adds
	 * another, and every constraint points into this list.
	 */
	private List<Property> properties;

	/**
	 * ドキュメント条件のIDを取得します。
	 *
	 * @return ドキュメント条件のID
	 */

	public String getId() {
		return id;
	}

	/**
	 * ドキュメント条件のIDを設定します。
	 *
	 * @param value
	 *            ドキュメント条件のID
	 */

	public void setId(String value) {
		this.id = value;
	}

	/**
	 * ドキュメント条件のワイルドカード文字を取得します。
	 *
	 * @return ドキュメント条件のワイルドカード文字
	 */

	public String getWildcard() {
		return wildcard;
	}

	/**
	 * ドキュメント条件のワイルドカード文字を設定します。
	 *
	 * @param value
	 *            ドキュメント条件のワイルドカード文字
	 */

	public void setWildcard(String value) {
		this.wildcard = value;
	}


	/**
	 * ドキュメント条件の値を取得します。
	 *
	 * @return ドキュメント条件の値
	 */

	public String getValue() {
		return value;
	}

	/**
	 * ドキュメント条件の値を設定します。
	 *
	 * @param value
	 *            ドキュメント条件の値
	 */

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * ドキュメント条件のバージョンを取得します。
	 *
	 * @return ドキュメント条件のバージョン
	 */

	public String getVersion() {
		return version;
	}

	/**
	 * ドキュメント条件のバージョンを設定します。
	 *
	 * @param value
	 *            ドキュメント条件のバージョン
	 */

	public void setVersion(String value) {
		this.version = value;
	}

	/**
	 * ドキュメント条件(Condition)内、子の条件制限要素のリストを取得します。
	 *
	 * @return 条件制限要素のリスト
	 */

	public List<Constraint> getConstraints() {
		// Returns the live list, so changes a caller makes here show up in what write emits.
		return constraints;
	}

	/**
	 * 指定した名前のプロパティの条件値を取得します。
	 *
	 * @param name
	 *            プロパティ名
	 */

	public Object get(String name) {
		return getConstraint(name);
	}

	/**
	 * 指定した名前のプロパティに、条件実行種別EQ(「等しい」)で条件制限要素を設定します。
	 * プロパティが未登録の場合は実行時に生成されます。
	 *
	 * @param name
	 *            プロパティ名
	 */

	public void set(String name, Object value) throws PpsDocumentsException {
		setConstraint(name, value, Constraint.ConstraintTypes.EQ);
	}


	/**
	 * 指定した名前のプロパティに、指定した条件実行種別で条件制限要素を設定します。
	 * プロパティが未登録の場合は実行時に生成されます。
	 *
	 * @see org.aldenor.PpsDocuments.Constraint.ConstraintTypes
	 */

	public Constraint setConstraint(String name, Object value, Constraint.ConstraintTypes type) throws PpsDocumentsException {
		// Each call appends a new Constraint, even for a name that already exists. For example,
		// set("A","x") then set("A","y") leaves two constraints, and write emits both, while
		// get("A") returns "y" because the Constraint constructor overwrites the shared Property's
		// value.
		Property property = getProperty(name);
		if (property == null) {
			property = createProperty(name);
		}
		if (property == null) {
			throw new PpsDocumentsException("該当するプロパティは登録されていません。");
		}
		Constraint constraint = new Constraint(property, value, type);
		constraints.add(constraint);
		return constraint;
	}

	/**
	 * ドキュメント条件を初期化します。
	 * 通常、ユーザがこのメソッドを呼び出す必要はありません。
	 */

	public Condition(DocumentElement document, DocumentManager manager) {
		this.document = document;
		this.manager = manager;
		this.properties = new ArrayList<Property>();
		this.constraints = new ArrayList<Constraint>();
	}

	/**
	 * ドキュメント条件内のプロパティのリストを取得します。
	 *
	 * @return プロパティのリスト
	 */

	public List<Property> getProperties() {
		return this.properties;
	}

	/**
	 * Throws when the document's profile has no property of that name, so only profiled names can
	 * be constrained; the new Property is marked for Condition use and kept for later lookups.
	 */
	private Property createProperty(String name) throws PpsDocumentsException {
		DomainObjectProfile profile = document.getDomainObjectProfile();
		PropertyProfile profileProperty = profile.getProperty(name);
		if (profileProperty == null) {
			throw new PpsDocumentsException("指定したプロパティは登録されていません。" + name);
		}
		Property field = new Property(profileProperty, manager);
		field.setPropertyUseType(Property.PropertyTypes.Condition);
		properties.add(field);
		return field;
	}

	/**
	 * 指定した名前のプロパティの値を文字列として取得します。
	 * プロパティが存在しない場合はnullを返します。
	 *
	 * @param name
	 *            プロパティ名
	 */

	public String getConstraint(String name) {
		Property field = getProperty(name);
		return getConstraint(field);
	}


	private String getConstraint(Property property) {
		if (property == null) {
			return null;
		}

		// Because of the cast, a property holding a value that is not a String throws
		// ClassCastException here.
		return (String) property.getValue();
	}


	private Property getProperty(String name) {
		// A null or empty name matches nothing; otherwise the first Property with an equal name
		// wins.
		if (name == null || name.length() == 0) {
			return null;
		}
		for (Property field : properties) {
			if (name.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

	protected void write(XMLStreamWriter writer, int depth) throws XMLStreamException {
		String ns = manager.getNsAll();

		// With no constraints the element is written self-closed, and the end-tag step at the
		// bottom is skipped to match.
		boolean isEmptyElement = (constraints.size()==0);

		XMLWriteHelper.writeIndent(writer, depth);

		if (isEmptyElement) {
			writer.writeEmptyElement("", CONDITION, ns);
		} else {
			writer.writeStartElement("", CONDITION, ns);
		}
		// Attributes must follow the start tag directly. Null and empty strings are both left out,
		// and read turns an absent attribute back into null.
		if (id != null && id.length() > 0) {
			writer.writeAttribute("id", id);
		}

		if (wildcard != null && wildcard.length() > 0) {
			writer.writeAttribute("wildcard", wildcard);
		}

		if (value != null && value.length() > 0) {
			writer.writeAttribute("value", value);
		}

		if (version != null && version.length() > 0) {
			writer.writeAttribute("version", version);
		}

		XMLWriteHelper.writeNewLine(writer);
		for (Constraint constraint : constraints) {
			constraint.write(writer, manager, depth + 1);
		}

		if (!isEmptyElement) {
			XMLWriteHelper.writeIndent(writer, depth);
			writer.writeEndElement();
			XMLWriteHelper.writeNewLine(writer);
		}
	}

	protected void read(XMLStreamReader reader) throws XMLStreamException, PpsDocumentsException {
		String ns = manager.getNsAll();

		// The reader must be positioned on the Condition start tag, because the attributes are
		// taken from the current event.
		id = reader.getAttributeValue(null, "id");
		wildcard = reader.getAttributeValue(null, "wildcard");
		value = reader.getAttributeValue(null, "value");
		version = reader.getAttributeValue(null, "version");
		while (reader.hasNext()) {
			int nextTag = reader.next();
			if (reader.isWhiteSpace()) {
				continue;
			}
			// Whitespace and events outside the manager's namespace are skipped; the loop ends at
			// the Condition end tag or when input runs out.
			if (!ns.equals(reader.getNamespaceURI())) {
				continue;
			}
			String name = reader.getLocalName();
			if ((nextTag == XMLStreamConstants.END_ELEMENT) && name.equals(CONDITION)) {
				break;
			}			
			
			// Each Property child finds or creates its Property by the name attribute, so a name
			// missing from the profile aborts reading with PpsDocumentsException.
			if (nextTag == XMLStreamConstants.START_ELEMENT && name.equals(Property.PROPERTY)) {
				String propertyName = reader.getAttributeValue(null, "name");
				Property property = getProperty(propertyName);
				if (property == null) {
					property = createProperty(propertyName);
				}
				if (property == null) {
					throw new PpsDocumentsException("該当するプロパティは登録されていません。");
				}
				// The Constraint starts out holding only its property; Constraint.read then sets
				// its type and value from the child value element.
				Constraint constraint = new Constraint(property);
				constraints.add(constraint);
				constraint.read(reader, manager);				
				// As with setConstraint, the property holds the value that get returns.
				if (constraint.getValue() != null) {
					property.setValue(constraint.getValue());
				}
			}
		}
	}
}
