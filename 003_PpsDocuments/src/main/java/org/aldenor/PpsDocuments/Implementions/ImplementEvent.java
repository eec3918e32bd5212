/*
 * Holds one event of an implementation document: a name, the property it watches, an event type,
 * and an optional cycle duration, start and expire time. It also keeps lists of conditions,
 * selections and constraints. Conditions and selections are created against the owning document
 * and manager. write emits an ImplementEvent element with its attributes followed by its
 * constraints. read parses the same attributes and rebuilds constraints from Property children.
 * The three *Specified flags record which optional values are present and decide which attributes
 * are written.
 */
package org.aldenor.PpsDocuments.Implementions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Condition;
import org.aldenor.PpsDocuments.Constraint;
import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.PpsDocumentsException;
import org.aldenor.PpsDocuments.Property;
import org.aldenor.PpsDocuments.Selection;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

public final class ImplementEvent {
	//------------------------------------------------------------
	//プロパティ : Name
	//------------------------------------------------------------
	private String name;
	public String getName() { return name; }
	public void setName(String value) { name = value; }
	
	//------------------------------------------------------------
	//プロパティ : Property
	//------------------------------------------------------------
	private String property;
	public String getProperty() { return property; }
	public void setProperty(String value) { property = value; }
	
	//------------------------------------------------------------
	//プロパティ : Type
	//------------------------------------------------------------
	// True, False, Enter, Leave, Change, Add, Remove, Always 
	public enum EventTypes { True, False, Enter, Leave, Change, Add, Remove, Always };
	private ImplementEvent.EventTypes eventType;
	public ImplementEvent.EventTypes getType() { return eventType; }
	public void setType(ImplementEvent.EventTypes value) { eventType = value; }
	//------------------------------------------------------------
	//プロパティ : Cycle
	//------------------------------------------------------------
	// 'P1Y2M3DT10H30M' という表記の期間です。
	private static DatatypeFactory datatypeFactory;
	private Duration cycle;
	public Duration getCycle() { return cycle; }
	public void setCycle(Duration value) {
		// The flag follows the value: null clears it, any duration sets it.
		cycle = value;
		cycleSpecified = cycle != null;
	}
	private boolean cycleSpecified = false;
	public boolean getCycleSpecified() { return cycleSpecified; }

	//------------------------------------------------------------
	//プロパティ : Expire
	//------------------------------------------------------------
	private Calendar expire;
	/**
	 * Needs expire to be set; with a null expire, getTime throws NullPointerException.
	 */
	public Date getExpire() { return expire.getTime(); }
	public Calendar getExpireCalendar() { return expire; }
	public void setExpire(Date value) { setExpire(DocumentManager.getDateValue(value)); }
	public void setExpire(Calendar value) {
		expire = value;
		// As with cycle, the flag tracks whether the value is null.
		expireSpecified = expire != null;
	}
	private boolean expireSpecified = false;
	public boolean getExpireSpecified() { return expireSpecified; }
	
	//------------------------------------------------------------
	//プロパティ : Start
	//------------------------------------------------------------
	private Calendar start;
	/**
	 * Needs start to be set; with a null start, getTime throws NullPointerException.
	 */
	public Date getStart() { return start.getTime(); }
	public Calendar getStartCalendar() { return start; }
	public void setStart(Date value) { setStart(DocumentManager.getDateValue(value)); }
	public void setStart(Calendar value) {
		start = value;
		// Unlike cycle and expire, the flag is set to true even for a null value;
		// setStartSpecified can clear it.
		startSpecified = true;
	}
	private boolean startSpecified = false;
	public boolean getStartSpecified() { return startSpecified; }
	public void setStartSpecified(boolean value) { startSpecified = value; }

	//------------------------------------------------------------
	//プロパティ : Description
	//------------------------------------------------------------
	private String description;
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value; }
	//------------------------------------------------------------
	//プロパティ : Conditions
	//------------------------------------------------------------
	public List<Condition> getConditions() { return conditions; }
	private List<Condition> conditions = new ArrayList<Condition>();
	//------------------------------------------------------------
	//プロパティ : Selections
	//------------------------------------------------------------
	public List<Selection> getSelections() { return selections; }
	/**
	 * Replaces the whole list, so selections created earlier are dropped.
	 */
	public void setSelections(List<Selection> value) { selections = value; }
	private List<Selection> selections = new ArrayList<Selection>();
	//------------------------------------------------------------
	//プロパティ : Constraints
	//------------------------------------------------------------
	public List<Constraint> getConstraints() { return constraints; }
	private List<Constraint> constraints = new ArrayList<Constraint>();
	//------------------------------------------------------------
	//関数 : createCondition
	//------------------------------------------------------------
	public Condition createCondition() {
		// The condition is bound to the owning document, so its property names resolve against
		// that document.
		Condition item = new Condition(document, manager);
		conditions.add(item);
		return item;
	}
	public Condition createCondition(String id) {
		Condition item = new Condition(document, manager);
		item.setId(id);
		conditions.add(item);
		return item;
	}
	//------------------------------------------------------------
	//関数 : createSelection
	//------------------------------------------------------------
	public Selection createSelection() {
		Selection item = new Selection(document, manager);
		selections.add(item);
		return item;
	}
	//------------------------------------------------------------
	//関数 : createSelection
	//------------------------------------------------------------
	public Selection createSelection(String propertyName, Object value) throws PpsDocumentsException {
		// Builds a selection holding one equality condition; e.g. ("status", "open") matches
		// status EQ "open". Failures from setConstraint propagate as PpsDocumentsException.
		Selection item = new Selection(document, manager);
		Condition condition = item.createCondition();
		condition.setConstraint(propertyName, value, Constraint.ConstraintTypes.EQ);
		selections.add(item);
		return item;
	}
	//------------------------------------------------------------
	//関数 : setConstraint
	//------------------------------------------------------------
	public Constraint setConstraint(Object value, Property.DataTypes dataType, Constraint.ConstraintTypes constraintType) {
		// The new constraint is kept in constraints, which write emits inside this element.
		Constraint item = new Constraint(value, dataType, constraintType);
		constraints.add(item);
		return item;
	}
	
	
	private DocumentManager manager;
	private ImplementDocument document;

	public ImplementEvent(ImplementDocument document, DocumentManager manager) {
		this.document = document;
		this.manager = manager;
		try {
			// A fresh factory is created on every construction; if creation fails, the error is
			// ignored and the previous static value stays in place.
			datatypeFactory = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e) { }
	}
	/**
	 * Local name that the document reader dispatches on and that this read uses to find its own
	 * end tag.
	 */
	protected static String IMPLEMENTEVENT = "ImplementEvent";
	//------------------------------------------------------------
	//関数 : write
	//------------------------------------------------------------
	protected void write(XMLStreamWriter writer, int indentLevel) throws XMLStreamException {
		//書き込み準備
		String nsAll = manager.getNsAll();
		//開始タグ
		XMLWriteHelper.writeIndent(writer, indentLevel);//Indent
		// A start element is used because the constraints are written inside it.
		writer.writeStartElement("", IMPLEMENTEVENT, nsAll);
		//属性
		writer.writeAttribute("name", name);
		//プロパティ
		if(property != null) writer.writeAttribute("property", property);
		// The type attribute is always written; a null type becomes an empty value, which read
		// turns into Change.
		writer.writeAttribute("type", eventTypeString(eventType));
		//サイクル
		if(cycleSpecified) writer.writeAttribute("cycle", cycle.toString());
		//開始
		if(startSpecified) writer.writeAttribute("start", DocumentManager.getDateString(start));
		//終了
		if(expireSpecified) writer.writeAttribute("expire", DocumentManager.getDateString(expire));
		// Constraints follow the attributes directly and are passed the same indent level as the
		// event itself.
		for(Constraint constraint : constraints) {
			constraint.write(writer, manager, indentLevel);
		}
		//閉じタグ
		XMLWriteHelper.writeIndent(writer, indentLevel);
		// Closes the ImplementEvent element after its constraints.
		writer.writeEndElement();//IMPLEMENTEVENT
		XMLWriteHelper.writeNewLine(writer);
	}

	//------------------------------------------------------------
	//関数 : read
	//------------------------------------------------------------
	protected void read(XMLStreamReader reader) throws XMLStreamException, ParseException {
		//読み込み準備
		String nsAll = manager.getNsAll();
		//必須項目の読み取り
		name = reader.getAttributeValue(null, "name");
		// The property attribute is optional and stays null when absent.
		property = reader.getAttributeValue(null, "property");
		String typeS = reader.getAttributeValue(null, "type");
		// A missing or unknown type does not fail the read; it becomes Change.
		eventType = parseEventType(typeS);
		//サイクルの読み取り
		String cycleS = reader.getAttributeValue(null, "cycle");
		if(cycleS != null && cycleS.length() != 0) {
			// Depends on datatypeFactory having been created by the constructor. Text that is not
			// a valid duration makes newDuration throw, and that exception propagates out of read.
			cycle = datatypeFactory.newDuration(cycleS);
			cycleSpecified = true;
		}
		//ビギンの読み取り
		String startS = reader.getAttributeValue(null, "start");
		// An empty attribute is treated as absent, so startSpecified keeps its earlier value.
		if(startS != null && startS.length() != 0) {
			start = DocumentManager.getDateValue(startS);
			startSpecified = true;
		}
		//エンドの読み取り
		String endS = reader.getAttributeValue(null, "expire");
		// Same rule as start: an empty expire attribute is treated as absent.
		if(endS != null && endS.length() > 0) {
			expire = DocumentManager.getDateValue(endS);
			expireSpecified = true;
		}
		//子要素の読み取り
		int ev;
		// The reader's cursor is on this element's start tag when read is called.
		while(reader.hasNext()) {
			ev = reader.next();
			if(reader.isWhiteSpace()) continue;//空白文字は読み飛ばす
			//名前空間判定
			if(!nsAll.equals(reader.getNamespaceURI())) continue;
			//終了時判定
			if(ev == XMLStreamReader.END_DOCUMENT) break;
			if(ev == XMLStreamReader.START_ELEMENT) {
				String localName = reader.getLocalName();
				// Only Property children become constraints; other elements are skipped. The loop
				// stops at this element's own end tag.
				if(localName.equals("Property")) {
					// Each constraint parses its own element before it is appended.
					Constraint subElement = new Constraint();
					subElement.read(reader, manager);
					constraints.add(subElement);
				}
			}
			//終了時判定
			if(ev == XMLStreamReader.END_ELEMENT && reader.getLocalName().equals(IMPLEMENTEVENT)) break;
		}
	}
	//------------------------------------------------------------
	//Enum関数 : eventTypeString
	//------------------------------------------------------------
	protected static String eventTypeString(EventTypes value) {
		// Null maps to an empty string, never to null.
		if(value == null) return "";
		else return value.toString();
	}
	//------------------------------------------------------------
	//Enum関数 : parseEventType
	//------------------------------------------------------------
	protected static EventTypes parseEventType(String value) {
		// Change is returned for blank or unknown input instead of an error. Case is normalised
		// first, so "ENTER" becomes "Enter", while "Close" falls back to Change.
		EventTypes result = EventTypes.Change;//既定値.
		if(value == null || value.length() == 0) return result;
		else {
			//顏殻の書式 True, False, Enter, Leave, Change, Add, Remove, Always
			try {
				String s1 = value.substring(0, 1).toUpperCase();
				String s2 = value.substring(1).toLowerCase();
				value = s1 + s2;
				return EventTypes.valueOf(value);
			}
			catch (Exception err) { return result; }
		}
	}
}
