/*
 * Holds one property entry as plain fields and maps it to and from a single empty XML element.
 * Boolean settings are stored as fixed keywords that are written only when the flag is true. Link
 * and data type are written and read only for user-extended properties. The DocumentManager from
 * the constructor supplies the namespace.
 */
package org.aldenor.PpsDocuments.Implementions;

import java.text.ParseException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.Profile.PropertyProfile;
import org.aldenor.PpsDocuments.Property;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

public final class ImplementProperty {

	/**
	 * 属性情報を要素として保持するクラスです。
	 */

	protected static String IMPLEMENTPROPERTY = "ImplementProperty";

	private String name;
	public String getName() {
		return name;
	}
	public void setName(String value) {
		name = value;
	}

	/**
	 * For example, an extended property named "Color" gives "user:Color"; a property that is not
	 * extended gives its plain name.
	 */
	public String getExtendedName() {
		if (extended) {
			return "user:" + name;
		} else {
			return name;
		}
	}

	private String title;
	public String getTitle() {
		return title;
	}
	public void setTitle(String value) {
		title = value;
	}

	private boolean multiple;
	public boolean getMultiple() {
		return multiple;
	}
	public void setMultiple(boolean value) {
		multiple = value;
	}

	private boolean use;
	public boolean getUse() {
		return use;
	}
	public void setUse(boolean value) {
		use = value;
	}

	private boolean typical;
	public boolean getTypical() {
		return typical;
	}
	public void setTypical(boolean value) {
		typical = value;
	}

	private String description;
	public String getDescription() {
		return description;
	}
	public void setDescription(String value) {
		description = value;
	}

	private boolean extended = false;
	public boolean isExtended() {
		return extended;
	}
	public void setExtended(boolean value) {
		extended = value;
	}

	/**
	 * Char until it is set, or until a user-extended element with a parsable dataType is read.
	 */
	private Property.DataTypes dataType = Property.DataTypes.Char;
	public Property.DataTypes getDataType() {
		return dataType;
	}
	public void setDataType(Property.DataTypes value) {
		dataType = value;
	}

	private String link;
	public String getLink() {
		return link;
	}
	public void setLink(String value) {
		link = value;
	}

	protected PropertyProfile definition;

	public PropertyProfile getDefinition() {
		return definition;
	}

	/**
	 * The element is always empty, and every value is written as one of its attributes.
	 */
	protected void write(XMLStreamWriter writer, int depth) throws XMLStreamException {
		String ns = manager.getNsAll();
		XMLWriteHelper.writeIndent(writer, depth);
		writer.writeEmptyElement("", IMPLEMENTPROPERTY, ns);
		if (name != null) {
			writer.writeAttribute("name", name);
		}
		if (title != null) {
			writer.writeAttribute("title", title);
		}
		// Flags that are false are not written at all, so read treats an absent attribute as
		// false.
		if (multiple) {
			writer.writeAttribute("multiple", "Unbounded");
		}
		if (use) {
			writer.writeAttribute("use", "Required");
		}
		if (typical) {
			writer.writeAttribute("type", "Typical");
		}
		// The link and dataType attributes appear only on user-extended properties.
		if (extended) {
			writer.writeAttribute("extend", "user");
			if (link != null) {
				writer.writeAttribute("link", link);
			}
			writer.writeAttribute("dataType", Property.dataTypeString(dataType));
		}
		if (description != null && description.length() > 0) {
			writer.writeAttribute("description", description);
		}
		XMLWriteHelper.writeNewLine(writer);
	}

	protected void read(XMLStreamReader reader) {
		name = reader.getAttributeValue(null, "name");
		title = reader.getAttributeValue(null, "title");
		String multiString = reader.getAttributeValue(null, "multiple");
		// The comparison ignores case, so "UNBOUNDED" counts as true; any other value, or no
		// attribute, gives false.
		multiple = multiString == null ? false : multiString.equalsIgnoreCase("unbounded");
		String useString = reader.getAttributeValue(null, "use");
		use = useString == null ? false : useString.equalsIgnoreCase("required");
		String typeString = reader.getAttributeValue(null, "type");
		typical = typeString == null ? false : typeString.equalsIgnoreCase("typical");
		String extendedString = reader.getAttributeValue(null, "extend");
		// Only a user extension reads link and dataType; otherwise extended, link and dataType
		// keep their current values.
		if(extendedString != null && extendedString.equalsIgnoreCase("user")) {
			extended = true;
			link = reader.getAttributeValue(null, "link");
			String dataTypeString = reader.getAttributeValue(null, "dataType");
			try {
				dataType = Property.parseDataType(dataTypeString);
			} catch (ParseException e) {
				// If parsing fails, the trace is printed and dataType keeps its previous value.
				e.printStackTrace();
			}
		}
		description = reader.getAttributeValue(null, "description");
	}

	private DocumentManager manager;
	public ImplementProperty(DocumentManager manager) {
		this.manager = manager;
	}
}
