/*
 * Serializes a profile element with id, name and action attributes and a list of ImplementDocument
 * children to XML with StAX, and rebuilds it from a reader. Documents are added directly or
 * created while reading, and can be looked up by name and option. The DocumentManager given to the
 * constructor supplies the namespace for both writing and reading, and is passed on to every
 * ImplementDocument created here. The read method leaves the reader on this element's end tag, or
 * at the end of input.
 */
package org.aldenor.PpsDocuments.Implementions;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Document;
import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.PpsDocumentsException;
import org.aldenor.PpsDocuments.util.Helper;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

public final class ImplementProfile {

	/**
	 * Local name used both to write the element and to recognize its start and end tags while
	 * reading.
	 */
	protected static String IMPLEMENTPROFILE = "ImplementProfile";

	protected String id;
	public String getId() {
		return id;
	}
	public void setId(String value) {
		id = value;
	}

	protected String name;
	public String getName() {
		return name;
	}
	public void setName(String value) {
		name = value;
	}

	/**
	 * Starts as Notify, so a profile that was never given an action still writes one.
	 */
	private Document.ActionTypes actionType = Document.ActionTypes.Notify;
	public Document.ActionTypes getActionType() {
		return actionType;
	}
	public void setActionType(Document.ActionTypes value) {
		actionType = value;
	}

	/**
	 * The getter returns this same list, so changes made through it change what write emits.
	 */
	private List<ImplementDocument> implDocuments = new ArrayList<ImplementDocument>();

	public List<ImplementDocument> getDocuments() {
		return implDocuments;
	}
	public void setDocuments(List<ImplementDocument> value) {
		implDocuments = value;
	}
	/**
	 * The new document's constructor sets its profiles before it is added to the list.
	 */
	public ImplementDocument addDocument(String name, String option) {
		ImplementDocument implDocument = new ImplementDocument(manager, name, option);
		implDocuments.add(implDocument);
		return implDocument;
	}

	public ImplementDocument getDocument(String name, String option) {
		ImplementDocument result = null;
		for (ImplementDocument implDocument : implDocuments) {
			// A document whose option is null never matches here, whatever option is passed.
			if (implDocument.getName().equals(name) && implDocument.getOption() != null && implDocument.getOption().equals(option)) {
				result = implDocument;
				break;
			}
		}
		return result;
	}

	public ImplementDocument getDocument(String name) {
		ImplementDocument result = getDocument(name, null);
		if (result == null) {
			// This loop has no break, so when several documents share the name, the last one in
			// list order is returned.
			for (ImplementDocument implDocument : implDocuments) {
				if (implDocument.getName().equals(name)) {
					result = implDocument;
				}
			}
		}
		return result;
	}

	public void clearDocuments() {
		implDocuments.clear();
	}

	public String getXmlString() throws XMLStreamException, PpsDocumentsException, IOException {
		return getXmlString(true);
	}

	/**
	 * xmlDeclaration controls both the XML header and the namespace declaration on this element.
	 */
	public String getXmlString(boolean xmlDeclaration) throws XMLStreamException, PpsDocumentsException, IOException {
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = Helper.xmlOutputFactory.createXMLStreamWriter(writer);
		if (xmlDeclaration) {
			XMLWriteHelper.writeXmlHeader(xmlWriter);
		}
		write(xmlWriter, xmlDeclaration, 0);
		// Closing the stream writer flushes its buffered output into the StringWriter before the
		// text is read.
		xmlWriter.close();
		writer.close();
		return writer.toString();
	}

	public void write(XMLStreamWriter writer) throws XMLStreamException {
		write(writer, true, 0);
	}

	public void write(XMLStreamWriter writer, boolean xmlDeclaration, int depth) throws XMLStreamException {
		String ns = manager.getNsAll();
		// With no documents the element is self-closing, and no end tag is written later; StAX
		// still accepts attributes after writeEmptyElement.
		boolean isEmptyElement = implDocuments.size() == 0;
		XMLWriteHelper.writeIndent(writer, depth);
		if (isEmptyElement) {
			writer.writeEmptyElement("", IMPLEMENTPROFILE, ns);
		} else {
			writer.writeStartElement("", IMPLEMENTPROFILE, ns);
		}
		if (id != null && id.length() > 0) {
			writer.writeAttribute("id", id);
		}
		if (name != null && name.length() > 0) {
			writer.writeAttribute("name", name);
		}
		// The action attribute is written in every case, unlike id and name, which are skipped
		// when null or empty.
		writer.writeAttribute("action", Document.actionTypeString(actionType));
		if (xmlDeclaration) {
			XMLWriteHelper.writeXmlNs(writer, ns);
		}
		XMLWriteHelper.writeNewLine(writer);
		for (ImplementDocument implDocument : implDocuments) {
			// Children go one indent level deeper and are written after all of this element's
			// attributes, as StAX requires.
			implDocument.write(writer, depth + 1);
		}

		if (!isEmptyElement) {
			XMLWriteHelper.writeIndent(writer, depth);
			writer.writeEndElement();
			XMLWriteHelper.writeNewLine(writer);
		}
	}

	/**
	 * Must be non-null before write or read is called, because both methods take the namespace
	 * from it.
	 */
	private DocumentManager manager;

	public Document.ActionTypes read(XMLStreamReader reader) throws XMLStreamException, ParseException, PpsDocumentsException {
		String ns = manager.getNsAll();
		int nodeType = reader.getEventType();
		// If the reader is already on a start element, that element is used without checking its
		// name. Otherwise the reader moves forward to the ImplementProfile start element in the
		// namespace, and throws when the document ends first.
		if (nodeType == XMLStreamConstants.START_ELEMENT) {
			// 対象要素の先頭を検出した場合
		} else {
			while (true) {
				// 対象となる要素の先頭か、ドキュメントの末尾まで移動する
				if (reader.hasNext()) {
					nodeType = reader.next();
					if (nodeType == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(IMPLEMENTPROFILE) && ns.equals(reader.getNamespaceURI())) {
						// 対象要素の先頭を検出した場合
						break;
					}
					if (reader.getEventType() == XMLStreamConstants.END_DOCUMENT) {
						throw new PpsDocumentsException("このXMLは、<" + IMPLEMENTPROFILE + ">タグで始まりません。");
					}
				} else {
					break;
				}
			}
		}
		// Attributes are looked up without a namespace; an absent attribute yields null.
		id = reader.getAttributeValue(null, "id");
		name = reader.getAttributeValue(null, "name");
		String actionString = reader.getAttributeValue(null, "action");
		Document.ActionTypes type;
		try {
			// If the attribute is absent or cannot be parsed, the trace is printed and Notify is
			// used instead of failing.
			type = Document.parseActionType(actionString);
		} catch (ParseException e) {
			type = Document.ActionTypes.Notify;
			e.printStackTrace();
		}
		// Every ImplementDocument start element in the namespace up to this element's end tag is
		// appended. Documents already in the list are kept, so clear them first to avoid duplicates.
		while (reader.hasNext()) {
			nodeType = reader.next();
			if (nodeType == XMLStreamConstants.START_ELEMENT && ns.equals(reader.getNamespaceURI())) {
				if (reader.getLocalName().equals(ImplementDocument.IMPLEMENTDOCUMENT)) {
					// The new document gets the same manager and is added before it reads its own
					// attributes and content.
					ImplementDocument implDocument = new ImplementDocument(manager);
					implDocuments.add(implDocument);
					implDocument.read(reader);
				}
			}
			// Matches on both local name and namespace, so an end tag with the same name in
			// another namespace does not stop the loop.
			if (nodeType == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals(IMPLEMENTPROFILE) && ns.equals(reader.getNamespaceURI())) {
				break;
			}
		}
		// The parsed action is handed back to the caller; this method does not assign it to the
		// actionType field.
		return type;
	}

	public ImplementProfile(DocumentManager manager) {
		this.manager = manager;
	}
}
