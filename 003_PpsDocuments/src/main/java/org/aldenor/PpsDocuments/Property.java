/*
 * Holds one named property of a domain element: its value, its display text, and the role, sort
 * and calculation settings it carries inside a Condition or Selection. When built from a
 * PropertyProfile, the profile's data type decides how setValue converts and stores the value
 * (BigDecimal for Qty, DocumentManager's date value for Time, String otherwise) and how write
 * renders it. read fills the object from a Property element and its Qty, Char or Time child,
 * stopping at the matching end tag. write instead emits the value as one attribute on an element
 * the caller has already opened. The static parse and string methods convert the enums to and from
 * their XML text.
 */
package org.aldenor.PpsDocuments;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.aldenor.PpsDocuments.Profile.PropertyProfile;
import org.aldenor.PpsDocuments.util.Util;

//プロパティクラス
public final class Property implements DomainElement {

    // Propertyの名前
    protected static String PROPERTY = "Property";

    /**
     * Role of this property in its owner; Selection.addProperty sets it to Selection. It is a
     * separate field from propertyType, which read fills from the "type" attribute.
     */
    private PropertyTypes propertyUseType = PropertyTypes.Undefined;

    public PropertyTypes getPropertyUseType() {
        return propertyUseType;
    }

    public void setPropertyUseType(PropertyTypes value) {
        propertyUseType = value;
    }

    private String name;

    public String getName() {
        return name;
    }

    // 完全パス
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        path = value;
    }

    // プロパティの値。無名プロパティの場合Nullも取り得る。DecimalはBigDecimalで返す。TimeはCalendarで返す
    private Object value;

    public Object getValue() {
        return value;
    }

    /**
     * Conversion is chosen by getDataType, so a property without a profile (Undefined) always
     * stores the String form. For Undefined and Char the argument must not be null, because
     * toString is called on it.
     */
    public void setValue(Object value) {
        if (getDataType() == DataTypes.Qty) {
            this.value = toDecimal(value);
        } else if (getDataType() == DataTypes.Time) {
            this.value = DocumentManager.getDateValue(value);
        } else {
            this.value = value.toString();
        }
    }

    /**
     * Double goes through new BigDecimal(double), which keeps the exact binary expansion, so 0.1
     * becomes 0.1000000000000000055511151231257827... Any type not listed here, Float included, is
     * parsed from its toString text.
     */
    protected static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer) {
            return new BigDecimal((Integer) value);
        }
        if (value instanceof Long) {
            return new BigDecimal((Long) value);
        }
        if (value instanceof Double) {
            return new BigDecimal((Double) value);
        }
        return new BigDecimal(value.toString());
    }

    /**
     * The String form of a stored BigDecimal or Calendar is whatever that class's toString gives.
     */
    public String getStringValue() throws PpsDocumentsException {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return value.toString();
    }

    public Date getDateValue() throws PpsDocumentsException {
        return getCalendarValue().getTime();
    }

    public Calendar getCalendarValue() throws PpsDocumentsException {
        return DocumentManager.getDateValue(value);
    }

    /**
     * A null value reads as 0. A Qty value such as BigDecimal 12.50 is parsed from "12.50", which
     * Integer.parseInt rejects with NumberFormatException.
     */
    public int getIntValue() throws PpsDocumentsException {
        if (value == null) {
            return 0;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return Integer.parseInt(value.toString());
    }

    // 表示文字列
    private String display;

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String value) {
        display = value;
    }

    // プロパティ定義が無い場合はUndefinedを返す
    public DataTypes getDataType() {
        if (profileProperty == null) {
            return DataTypes.Undefined;
        }
        return profileProperty.getDataType();
    }

    // 複数定義が可能か
    public boolean isMultiple() {
        // Unlike getDataType, this needs a profile and has no fallback when profileProperty is
        // null.
        return profileProperty.isMultiple();
    }

    // プロパティ定義がある場合、割り当てる
    private PropertyProfile profileProperty;

    public PropertyProfile getProfile() {
        return profileProperty;
    }

    // Conditionで使用される
    protected PropertyTypes propertyType;

    // Selectionで使用される。初期はUndefinedとする
    private CalclationTypes calculationType = CalclationTypes.Undefined;

    public CalclationTypes getCalclationType() {
        return calculationType;
    }

    public void setCalclationType(CalclationTypes value) {
        calculationType = value;
    }

    public enum CalclationTypes {
        Undefined, Sum, Ave, Max, Min, Count
    }

    // SortはSelectionで使用される
    protected SortTypes sortType;

    public boolean multi;

    public enum SortTypes {
        Undefined, Asc, Desc
    }

    /**
     * Leaves profileProperty null, so getDataType is Undefined and write outputs nothing for this
     * property.
     */
    protected Property(String name, DocumentManager manager) {
        this.name = name;
        this.manager = manager;
    }

    /**
     * Takes the name from the profile, so getName matches the profile's property name.
     */
    protected Property(PropertyProfile propertyProfile, DocumentManager manager) {
        this(propertyProfile.getName(), manager);
        profileProperty = propertyProfile;
    }

    // 要素の定義名称は「Property」のみ。
    protected boolean read(XMLStreamReader reader) throws XMLStreamException,
            ParseException {
        // Only events in this namespace are handled, so a child in another namespace is passed
        // over without being skipped as a whole.
        String ns = manager.getNsAll();

        display = reader.getAttributeValue(null, "display");

        String attrValue = reader.getAttributeValue(null, "type");
        if (attrValue != null && attrValue.length() != 0) {
            // Fills propertyType, not propertyUseType. Text that cannot be parsed throws
            // ParseException out of read.
            setPropertyType(parsePropertyType(attrValue));
        }

        attrValue = reader.getAttributeValue(null, "value");
        if (attrValue != null && attrValue.length() != 0) {
            // Goes through setValue, so the text is converted by the profile's data type, e.g.
            // "12.5" becomes BigDecimal 12.5 for Qty.
            setValue(attrValue);
        }

        try {
            // A missing sort attribute gives Undefined. Invalid text only prints the stack trace,
            // leaving sortType as it was.
            attrValue = reader.getAttributeValue(null, "sort");
            setSortType(parseSortType(attrValue));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The calc text is normalised as in the other parse methods, so "sum" reads as Sum.
        attrValue = reader.getAttributeValue(null, "calc");
        if (attrValue != null && attrValue.length() != 0) {
            setCalclationType(parseCalclationType(attrValue));
        }

        String elName;
        // Child elements of this Property are consumed here, so the caller's reader resumes after
        // the Property end tag.
        while (reader.hasNext()) {
            int eventType = reader.next();
            if (reader.isWhiteSpace()) {
                continue;
            }
            if (!ns.equals(reader.getNamespaceURI())) {
                continue;
            }

            switch (eventType) {
            case XMLEvent.START_ELEMENT:
                elName = reader.getLocalName();
                // Elementの場合は、タグ情報、アトリビュートの情報が必要
                Object childValue = reader.getAttributeValue(null, "value");

                // A Qty, Char or Time child with a value overrides the value attribute read above.
                // The element name does not pick the conversion; setValue converts by the
                // profile's data type.
                if (elName.equals("Qty")) {
                    if (childValue != null) setValue(childValue);
                } else if (elName.equals("Char")) {
                    if (childValue != null) setValue(childValue);
                } else if (elName.equals("Time")) {
                    if (childValue != null) setValue(childValue);
                } else {
                    Util.SkipElements(elName, ns,
                            reader);
                }
                break;
            case XMLEvent.END_ELEMENT:
                elName = reader.getLocalName();
                // Qty, Char and Time end tags also reach this case; only the Property end tag ends
                // the read.
                if (elName.equals(PROPERTY)) {
                    return true;
                }
                break;
            case XMLEvent.SPACE:
                break;
            default:
                break;
            }
        }

        // Reached only when the stream runs out before the Property end tag.
        return true;
    }

    // 要素の定義名称は「Property」のみ。
    protected void write(XMLStreamWriter writer) throws XMLStreamException,
            PpsDocumentsException {
        // Null values, and properties with no profile or whose profile has no attribute name,
        // write nothing. The value goes out as a single attribute named by the profile, not as a
        // Property element.
        if (value == null) {
            return;
        }
        // The caller must have a start tag open, because writeAttribute adds to the element
        // currently being written.
        String attributeName = profileProperty == null ? null : profileProperty.getAttributeName();
        if (attributeName == null) {
            // 無名プロパティは処理しない
            return;
        }
        switch (getDataType()) {
        case Qty:
            writer.writeAttribute(attributeName, value.toString());
            break;
        case Time:
            // Time is formatted by DocumentManager.getDateString. Qty and every other type use
            // toString, so a Qty of 12.50 is written as "12.50".
            writer.writeAttribute(attributeName,
                    DocumentManager.getDateString(value));
            break;
        default:
            writer.writeAttribute(attributeName, value.toString());
            break;
        }
    }

    public void setPropertyType(PropertyTypes value) {
        propertyType = value;
    }

    public PropertyTypes getPropertyType() {
        return propertyType;
    }

    public enum PropertyTypes {

        Undefined, Target, Condition, Selection
    }

    public void setSortType(SortTypes value) {
        sortType = value;
    }

    /**
     * sortType has no initial value, so this maps the unset state to Undefined.
     */
    public SortTypes getSortType() {
        if (sortType == null) {
            return SortTypes.Undefined;
        }
        return sortType;
    }

    /**
     * Unlike parseCalclationType, this uses valueOf directly, so the text must match the constant
     * exactly ("Sum", not "sum"). Other text throws IllegalArgumentException.
     */
    public void setCalculationType(String value) {
        calculationType = CalclationTypes.valueOf(value);
    }

    /**
     * Returns the same field as getCalclationType.
     */
    public CalclationTypes getCalculationType() {
        return calculationType;
    }

    public static String propertyTypeString(PropertyTypes prop) {
        if (prop == null) {
            return "";
        }
        return prop.toString();
    }

    public static PropertyTypes parsePropertyType(String str)
            throws ParseException {
        if (str == null || str.length() == 0) {
            return PropertyTypes.Undefined;
        }
        try {
            // The first letter is upper-cased and the rest lower-cased, so "TARGET" and "target"
            // both become "Target" before valueOf.
            str = str.substring(0, 1).toUpperCase()
                    + str.substring(1).toLowerCase();
            return PropertyTypes.valueOf(str);
        } catch (Exception ex) {
            // The message quotes the normalised text, and the error offset is always 0.
            throw new ParseException("'" + str + "'は、無効です。", 0);
        }
    }

    public static String calclationTypeString(CalclationTypes prop) {
        if (prop == null) {
            return "";
        }
        return prop.toString();
    }

    public static CalclationTypes parseCalclationType(String str)
            throws ParseException {
        if (str == null || str.length() == 0) {
            return CalclationTypes.Undefined;
        }
        try {
            // Same normalisation: "AVE" becomes "Ave". Names such as "Undefined" are accepted too.
            str = str.substring(0, 1).toUpperCase()
                    + str.substring(1).toLowerCase();
            return CalclationTypes.valueOf(str);
        } catch (Exception ex) {
            throw new ParseException("'" + str + "'は、無効です。", 0);
        }
    }

    public static String sortTypeString(SortTypes prop) {
        if (prop == null) {
            return "";
        }
        return prop.toString();
    }

    /**
     * null or empty gives Undefined. Otherwise "desc" normalises to "Desc", and unknown text
     * throws ParseException.
     */
    public static SortTypes parseSortType(String str) throws ParseException {
        if (str == null || str.length() == 0) {
            return SortTypes.Undefined;
        }
        try {
            str = str.substring(0, 1).toUpperCase()
                    + str.substring(1).toLowerCase();
            return SortTypes.valueOf(str);
        } catch (Exception ex) {
            throw new ParseException("'" + str + "'は、無効です。", 0);
        }
    }

    private DocumentManager manager;

    public enum DataTypes {

        Undefined, Qty, Char, Time
    }

    public static String dataTypeString(DataTypes prop) {
        if (prop == null) {
            return "";
        }
        return prop.toString();
    }

    public static DataTypes parseDataType(String str) throws ParseException {
        if (str == null || str.length() == 0) {
            return DataTypes.Undefined;
        }
        try {
            // "qty" normalises to "Qty". Unknown text, such as "number", throws ParseException.
            str = str.substring(0, 1).toUpperCase()
                    + str.substring(1).toLowerCase();
            return DataTypes.valueOf(str);
        } catch (Exception ex) {
            throw new ParseException("'" + str + "'は、無効です。", 0);
        }
    }

}
