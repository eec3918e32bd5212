/*
 * Describes a selection request within a document: a selection type, an optional count and offset,
 * the properties to return, and the conditions that filter them. Properties are created on demand
 * from the parent document's DomainObjectProfile and looked up by name, so each name appears once.
 * read fills this object from a Selection element by handing each Property or Condition child to
 * that object's own read. write produces the same structure, indenting with XMLWriteHelper by
 * depth. The manager supplies the namespace that both directions use and is passed on to every
 * child it creates.
 */
package org.aldenor.PpsDocuments;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.aldenor.PpsDocuments.Profile.DomainObjectProfile;
import org.aldenor.PpsDocuments.Profile.PropertyProfile;
import org.aldenor.PpsDocuments.util.Util;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

//セレクションクラス
public final class Selection implements DomainElement {

    // 処理モードを定義する
    public enum SelectionTypes {
        Undefined, Insert, Update, Delete, None, Typical, All
    }

    // 定義名は「Selection」
    protected static String SELECTION = "Selection";

    protected static String UNBOUNDED = "Unbounded";

    /**
     * Gives "Unbounded" for true and "0" for false. parseMultipleType reads back only the exact
     * text "Unbounded" as true.
     */
    protected static String multipleTypeString(boolean value) {
        if (value) {
            return UNBOUNDED;
        } else {
            return "0";
        }
    }

    /**
     * str must be non-null. The match is case-sensitive, so "unbounded" gives false.
     */
    protected static boolean parseMultipleType(String str) {
        return str.equals(UNBOUNDED);
    }

    private DocumentElement document;

    private DocumentManager manager;

    /**
     * The parent document supplies the profile for new properties and is handed on to every
     * Condition this creates.
     */
    public Selection(DocumentElement parent, DocumentManager manager) {
        this.manager = manager;
        document = parent;
        properties = new ArrayList<Property>();
        conditions = new ArrayList<Condition>();
    }

    /**
     * None is the default and is the one value write leaves out. A read that finds no type
     * attribute keeps None.
     */
    private SelectionTypes selectionType = SelectionTypes.None;

    public SelectionTypes getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(SelectionTypes value) {
        selectionType = value;
    }

    // 0の時は指定なしとする
    private int dataCount = 0;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int value) {
        dataCount = value;
    }

    /**
     * Like dataCount, 0 or a negative value is not written.
     */
    private int dataOffset = 0;

    public int getDataOffset() {
        return dataOffset;
    }

    public void setDataOffset(int value) {
        dataOffset = value;
    }

    private List<Property> properties;
    private List<Condition> conditions;

    public List<Property> getProperties() {
        return properties;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Looks up only properties already added, so it throws for a name that exists in the profile
     * but was never set. A null or empty name throws IllegalArgumentException instead.
     */
    public Object get(String name) throws PpsDocumentsException {
        Property prop = getProperty(name);
        if (prop == null) {
            throw new PpsDocumentsException(
                    "該当するプロパティは登録されていません。" + name);
        }
        return prop.getValue();
    }

    /**
     * Adds the property on first use, so set followed by get on the same name returns the value
     * after setValue's conversion.
     */
    public void set(String name, Object value) throws PpsDocumentsException {
        Property prop = addProperty(name);
        if (prop == null) {
            throw new PpsDocumentsException(
                    "該当するプロパティは登録されていません。" + name);
        }
        prop.setValue(value);
    }

    /**
     * The new Condition shares this selection's document and manager and is written in creation
     * order.
     */
    public Condition createCondition() {
        Condition condition = new Condition(document, manager);
        conditions.add(condition);
        return condition;
    }

    public Property createProperty(String propertyName)
            throws PpsDocumentsException {
        Property prop = addProperty(propertyName);
        if (prop == null) {
            throw new PpsDocumentsException("該当するプロパティは登録されていません。");
        }
        return prop;
    }

    /**
     * Selection properties are checked in order, then each condition's properties, and the first
     * non-null getMultipleDefinition wins. Each property needs a profile here, which addProperty
     * always provides. With no match, or with no properties at all, it returns null.
     */
    public DomainObjectProfile getDomainObjectProfile()
            throws PpsDocumentsException {
        // プロパティ定義から取得
        DomainObjectProfile profile = null;
        for (Property prop : properties) {
            if (properties.size() > 0) {
                profile = prop.getProfile()
                        .getMultipleDefinition();
                if (profile != null) {
                    return profile;
                }
            }
        }
        for (Condition con : conditions) {
            for (Property prop : con.getProperties()) {
                profile = prop.getProfile()
                        .getMultipleDefinition();
                if (profile != null) {
                    return profile;
                }
            }
        }
        return null;
    }

    //
    // 内部メソッド

    private Property getProperty(String propertyName)
            throws IllegalArgumentException {
        // The search is linear and uses exact, case-sensitive matching on the name.
        if (propertyName == null || propertyName.length() == 0) {
            throw new IllegalArgumentException("name");
        }
        for (Property prop : properties) {
            if (propertyName.equals(prop.getName())) {
                return prop;
            }
        }
        return null;
    }

    private Property addProperty(String propertyName)
            throws PpsDocumentsException {
        // An existing entry is reused, so repeated calls with one name never add duplicates.
        Property property = getProperty(propertyName);
        if (property == null) {
            // A name absent from the document's profile throws PpsDocumentsException rather than
            // returning null.
            PropertyProfile def = document.getDomainObjectProfile()
                    .getProperty(propertyName);
            if (def == null) {
                throw new PpsDocumentsException(
                        "指定したプロパティはプロファイルに存在しません。" + propertyName);
            }
            property = new Property(def, manager);
            // Marks the property as used by a Selection. It is added after its profile is
            // attached, so getDataType works for it at once.
            property.setPropertyUseType(Property.PropertyTypes.Selection);
            properties.add(property);
        }
        return property;
    }

    // 内部メソッド
    //

    protected void write(XMLStreamWriter writer, int depth)
            throws XMLStreamException {
        String ns = manager.getNsAll();
        // An empty selection is written as a self-closing element, so the closing end tag at the
        // bottom is skipped for the same flag.
        boolean isEmpty = conditions.size() == 0 && properties.size() == 0;

        XMLWriteHelper.writeIndent(writer, depth);
        if (isEmpty) {
            writer.writeEmptyElement("", SELECTION, ns);
        } else {
            writer.writeStartElement("", SELECTION, ns);
        }
        // Attributes follow writeEmptyElement or writeStartElement here, because they attach to
        // the most recently opened tag.
        if (selectionType != SelectionTypes.None) {
            writer.writeAttribute("type", selectionTypeString(selectionType));
        }
        if (dataCount > 0) {
            writer.writeAttribute("count", String.valueOf(dataCount));
        }
        if (dataOffset > 0) {
            writer.writeAttribute("offset", String.valueOf(dataOffset));
        }

        XMLWriteHelper.writeNewLine(writer);
        for (Condition con : conditions) {
            XMLWriteHelper.writeIndent(writer, depth + 1);
            writer.writeStartElement(ns, Condition.CONDITION);
            // id takes priority. wildcard with value is used only when there is no id, and
            // constraints only when neither is set. The new line goes after the attributes, which
            // attach only to the open start tag.
            if (con.getId() != null && con.getId().length() > 0) {
                writer.writeAttribute("id", con.getId());
                XMLWriteHelper.writeNewLine(writer);
            } else if (con.getWildcard() != null
                    && con.getWildcard().length() > 0) {
                writer.writeAttribute("wildcard", con.getWildcard());
                writer.writeAttribute("value", con.getValue());
                XMLWriteHelper.writeNewLine(writer);
            } else {
                XMLWriteHelper.writeNewLine(writer);
                for (Constraint constraint : con.getConstraints()) {
                    constraint.write(writer, manager, depth + 2);
                }
            }
            XMLWriteHelper.writeIndent(writer, depth + 1);
            writer.writeEndElement();
            XMLWriteHelper.writeNewLine(writer);
        }

        // Properties are written after all conditions, whatever order they were added in.
        for (Property prop : properties) {
            // 無名プロパティは書き込まない
            if (prop.getName() == null || prop.getName().length() == 0) {
                continue;
            }
            XMLWriteHelper.writeIndent(writer, depth + 1);
            // A null value gives an empty Property element with only its attributes. A value gives
            // a start tag with one typed child and a closing tag.
            if (prop.getValue() != null) {
                writer.writeStartElement("", Property.PROPERTY, ns);
            } else {
                writer.writeEmptyElement("", Property.PROPERTY, ns);
            }
            writer.writeAttribute("name",
                    prop.getName());
            if (prop.getSortType() != Property.SortTypes.Undefined) {
                writer.writeAttribute("sort", Property.sortTypeString(prop
                        .getSortType()));
            }
            if (prop.getCalclationType() != Property.CalclationTypes.Undefined) {
                writer.writeAttribute("calc", Property.calclationTypeString(prop
                        .getCalclationType()));
            }
            XMLWriteHelper.writeNewLine(writer);

            if (prop.getValue() != null) {
                // An Undefined data type writes no child, yet the Property element still gets its
                // end tag.
                Property.DataTypes dType = prop.getDataType();
                XMLWriteHelper.writeIndent(writer, depth + 2);
                if (dType == Property.DataTypes.Char) {
                    writer.writeEmptyElement(ns, "Char");
                    // A Char value is always a String, because setValue stores toString for that
                    // type.
                    writer.writeAttribute("value", (String) prop.getValue());
                } else if (dType == Property.DataTypes.Qty) {
                    writer.writeEmptyElement(ns, "Qty");
                    // toDecimal returns a stored BigDecimal unchanged, so the text matches what
                    // setValue kept, e.g. "12.50".
                    BigDecimal decVal = Property.toDecimal(prop.getValue());
                    writer.writeAttribute("value", decVal.toString());
                } else if (dType == Property.DataTypes.Time) {
                    writer.writeEmptyElement(ns, "Time");
                    writer.writeAttribute("value",
                            DocumentManager.getDateString(prop.getValue()));
                }
                XMLWriteHelper.writeNewLine(writer);
                XMLWriteHelper.writeIndent(writer, depth + 1);
                writer.writeEndElement();
                XMLWriteHelper.writeNewLine(writer);
            }
        }
        // Closes the Selection start tag, which is open only when the selection was not empty.
        if (!isEmpty) {
            XMLWriteHelper.writeIndent(writer, depth);
            writer.writeEndElement();
            XMLWriteHelper.writeNewLine(writer);
        }
    }

    protected boolean read(XMLStreamReader reader)
            throws XMLStreamException, PpsDocumentsException, ParseException {
        String ns = manager.getNsAll();
        String attrValue = reader.getAttributeValue(null, "type");
        if (attrValue != null && attrValue.length() != 0) {
            // Unknown type text becomes Undefined silently, with no error.
            selectionType = parseSelectionType(attrValue);
        }
        attrValue = reader.getAttributeValue(null, "count");
        if (attrValue != null && attrValue.length() != 0) {
            // A non-numeric count or offset throws NumberFormatException out of read.
            dataCount = Integer.parseInt(attrValue);
        }
        attrValue = reader.getAttributeValue(null, "offset");
        if (attrValue != null && attrValue.length() != 0) {
            dataOffset = Integer.parseInt(attrValue);
        }

        while (reader.hasNext()) {
            int eventType = reader.next();
            if (reader.isWhiteSpace()) {
                continue;
            }
            if (!ns.equals(reader.getNamespaceURI())) {
                continue;
            }
            String elName = reader.getLocalName();
            // The end tag is checked before the start-tag filter, so the loop stops right at the
            // Selection closing tag.
            if (eventType == XMLEvent.END_ELEMENT && elName.equals(SELECTION)) {
                break;
            }

            if (eventType != XMLEvent.START_ELEMENT) {
                continue;
            }

            if (elName.equals(Property.PROPERTY)) {
                String propertyName = reader.getAttributeValue(null, "name");

                // A Property name missing from the profile throws here. A repeated name reuses the
                // existing Property and reads into it again.
                Property property = createProperty(propertyName);
                // Property.read consumes the element through its own end tag, so this loop never
                // sees it.
                property.read(reader);
                continue;
            }
            if (elName.equals(Condition.CONDITION)) {
                Condition cond = createCondition();
                cond.read(reader);
                continue;
            }

            // Any other element in the namespace is passed to Util.SkipElements together with the
            // reader.
            Util.SkipElements(elName, ns,
                    reader);
        }

        // Always returns false, whether the end tag was found or the stream ran out.
        return false;
    }

    public static String selectionTypeString(SelectionTypes prop) {
        if (prop == null) {
            // Returns null for a null type, where Property's string helpers return an empty
            // string.
            return null;
        }
        return prop.toString();
    }

    /**
     * Text is normalised as in Property's parsers ("insert" becomes "Insert"), but invalid text
     * returns Undefined instead of throwing.
     */
    public static SelectionTypes parseSelectionType(String str) {
        SelectionTypes selectionType = SelectionTypes.Undefined;
        if (str == null || str.length() == 0) {
            return selectionType;
        }
        try {
            str = str.substring(0, 1).toUpperCase()
                    + str.substring(1).toLowerCase();
            selectionType = SelectionTypes.valueOf(str);
        } catch (Exception ex) {
        }
        return selectionType;
    }

}
