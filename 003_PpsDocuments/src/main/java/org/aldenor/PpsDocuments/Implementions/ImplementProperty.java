package org.aldenor.PpsDocuments.Implementions;

import java.text.ParseException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.Profile.PropertyProfile;
import org.aldenor.PpsDocuments.Property;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

/**
 * One ImplementProperty element. It holds a property's name, title and flags, plus a link and data
 * type for user-defined properties.
 */
public final class ImplementProperty {

	/**
	 * 属性情報を要素として保持するクラスです。
	 */

	protected static String IMPLEMENTPROPERTY = "ImplementProperty";

	private String Name;
	public String getName() {
		return Name;
	}
	public void setName(String value) {
		Name = value;
	}

	/**
	 * User-defined names get a "user:" prefix, so "color" becomes "user:color".
	 * DocumentProfile.setUserProperty strips the same prefix.
	 */
	public String getExtendedName() {
		if (extended) {
			return "user:" + Name;
		} else {
			return Name;
		}
	}

	private String Title;
	public String getTitle() {
		return Title;
	}
	public void setTitle(String value) {
		Title = value;
	}

	private boolean Multiple;
	public boolean getMultiple() {
		return Multiple;
	}
	public void setMultiple(boolean value) {
		Multiple = value;
	}

	private boolean Use;
	public boolean getUse() {
		return Use;
	}
	public void setUse(boolean value) {
		Use = value;
	}

	private boolean Typical;
	public boolean getTypical() {
		return Typical;
	}
	public void setTypical(boolean value) {
		Typical = value;
	}

	private String Description;
	public String getDescription() {
		return Description;
	}
	public void setDescription(String value) {
		Description = value;
	}

	private boolean extended = false;
	public boolean isExtended() {
		return extended;
	}
	public void setExtended(boolean value) {
		extended = value;
	}

	/**
	 * Defaults to Char. It is only written and read when extended is true.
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
	 * Written as an empty element. A false flag or a null name or title is left out, and read maps
	 * a missing flag attribute back to false.
	 */
	protected void write(XMLStreamWriter writer, int depth) throws XMLStreamException {
		String ns = manager.getNsAll();
		XMLWriteHelper.writeIndent(writer, depth);
		writer.writeEmptyElement("", IMPLEMENTPROPERTY, ns);
		if (Name != null) {
			writer.writeAttribute("name", Name);
		}
		if (Title != null) {
			writer.writeAttribute("title", Title);
		}
		// Flags use fixed tokens: multiple="Unbounded", use="Required" and type="Typical". read
		// compares them ignoring case.
		if (Multiple) {
			writer.writeAttribute("multiple", "Unbounded");
		}
		if (Use) {
			writer.writeAttribute("use", "Required");
		}
		if (Typical) {
			writer.writeAttribute("type", "Typical");
		}
		// link and dataType are written only for user-defined properties, matching read, which
		// looks for them only when extend="user".
		if (extended) {
			writer.writeAttribute("extend", "user");
			if (link != null) {
				writer.writeAttribute("link", link);
			}
			writer.writeAttribute("dataType", Property.dataTypeString(dataType));
		}
		if (Description != null && Description.length() > 0) {
			writer.writeAttribute("description", Description);
		}
		XMLWriteHelper.writeNewLine(writer);
	}

	protected void read(XMLStreamReader reader) {
		Name = reader.getAttributeValue(null, "name");
		Title = reader.getAttributeValue(null, "title");
		String multiString = reader.getAttributeValue(null, "multiple");
		Multiple = multiString == null ? false : multiString.equalsIgnoreCase("unbounded");
		String useString = reader.getAttributeValue(null, "use");
		Use = useString == null ? false : useString.equalsIgnoreCase("required");
		String typeString = reader.getAttributeValue(null, "type");
		Typical = typeString == null ? false : typeString.equalsIgnoreCase("typical");
		String extendedString = reader.getAttributeValue(null, "extend");
		// Any other extend value leaves extended, link and dataType at their current values.
		if(extendedString != null && extendedString.equalsIgnoreCase("user")) {
			extended = true;
			link = reader.getAttributeValue(null, "link");
			String dataTypeString = reader.getAttributeValue(null, "dataType");
			// If dataType cannot be parsed, the previous value is kept (Char by default).
			try {
				dataType = Property.parseDataType(dataTypeString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		Description = reader.getAttributeValue(null, "description");
	}

	private DocumentManager manager;
	public ImplementProperty(DocumentManager manager) {
		this.manager = manager;
	}
}
