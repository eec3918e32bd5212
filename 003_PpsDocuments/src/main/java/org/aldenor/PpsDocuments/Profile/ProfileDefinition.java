/*
 * Reads an XML application profile into memory and looks up its parts by name. A read method
 * parses the source with namespace awareness and external entities turned off. The private
 * read(Document) then takes the profile name and prefix from the root AppProfile element, builds a
 * DomainObjectProfile with its PropertyProfile entries for each AppObject, and builds a
 * DocumentProfile for each AppDocument. Objects must exist before documents, since each document
 * finds its object by name through getObject. Every XPath query uses the evaluator and namespace
 * prefix supplied by the DocumentManager, and repeated reads add to the same lists until clear is
 * called.
 */
package org.aldenor.PpsDocuments.Profile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.Property;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ProfileDefinition {
	/**
	 * Set by read from the name attribute of the root AppProfile, or an empty string if that
	 * attribute is absent; prefix on the next line is filled the same way from the prefix
	 * attribute.
	 */
	protected String name;
	protected String prefix;
	/**
	 * Kept in document order; lookups by name return the first match, so a repeated name hides
	 * later entries.
	 */
	protected List<DomainObjectProfile> objects;
	protected List<DocumentProfile> documentProfiles;

	/**
	 * Supplies the XPath evaluator and the namespace prefix used in every query made while
	 * reading.
	 */
	private DocumentManager manager;

	public ProfileDefinition(DocumentManager manager) {
		this.manager = manager;
		this.objects = new ArrayList<DomainObjectProfile>();
		this.documentProfiles = new ArrayList<DocumentProfile>();
	}

	private String getAttribute(Document doc, String path)
			throws TransformerException, XPathExpressionException {
		NodeList nodes = (NodeList) manager.getXPath().evaluate(path, doc,
				XPathConstants.NODESET);
		// An absent attribute gives an empty string rather than null, so callers can store the
		// result directly.
		if (nodes.getLength() == 0) {
			return "";
		}

		// Only the first match is used; for an attribute node its value is the attribute text.
		return nodes.item(0).getNodeValue();
	}

	private void createObject(Document document) throws ParseException,
			PpsProfileException {
		String prefix = manager.getPrefixAll();
		NodeList nodes;
		try {
			nodes = (NodeList) manager.getXPath().evaluate(
					"/" + prefix + ":AppProfile/" + prefix + ":AppObject",
					document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new PpsProfileException(
					"プロファイルを読み込めません。\nプロファイルのデータ形式が不正です。");
		}

		// The scan ends at the first node whose local name is not "AppObject", so any nodes
		// after it are not read.
		for (int i = 0; true; i++) {
			if (i >= nodes.getLength()) {
				break;
			}
			Node node = nodes.item(i);
			if (!node.getLocalName().equals("AppObject")) {
				break;
			}
			String objectName = node.getAttributes().getNamedItem("name")
					.getNodeValue();
			String objectPrimitive = node.getAttributes()
					.getNamedItem("primitive").getNodeValue();

			// Unlike name and primitive, description is optional and becomes null when absent.
			Node descriptionNode = node.getAttributes()
					.getNamedItem("description");
			String description = descriptionNode != null ? descriptionNode
					.getNodeValue() : null;

			// The object is added to the list before its properties are read, so each property is
			// attached to the stored object.
			DomainObjectProfile obj = addObject(objectName, objectPrimitive,
					description);
			NodeList propNodes;
			try {
				// The path is relative to the AppObject node, so only its direct AppProperty
				// children are read, not deeper descendants.
				propNodes = (NodeList) manager.getXPath().evaluate(
						prefix + ":AppProperty", node, XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
				throw new PpsProfileException(
						"プロファイルを読み込めません。\nプロファイルのデータ形式が不正です。");
			}

			for (int j = 0; true; j++) {
				if (j >= propNodes.getLength()) {
					break;
				}
				Node propNode = propNodes.item(j);
				NamedNodeMap attributes = propNode.getAttributes();
				String propertyName = attributes.getNamedItem("name")
						.getNodeValue();
				String propertyPath = attributes.getNamedItem("path")
						.getNodeValue();
				String propertyDataTypeString = attributes.getNamedItem(
						"dataType").getNodeValue();

				Property.DataTypes propertyDataType = Property
						.parseDataType(propertyDataTypeString);

				// "unbounded" or any integer marks the property as multiple, and the integer is kept
				// as its limit; otherwise the text is read as a boolean. For example, "3" and "0"
				// give true, "-1" gives false, and "yes" gives false.
				Node multipleNode = attributes.getNamedItem("multiple");
				boolean isMultiple = false;
				int propertyMultiInt = 0;
				if (multipleNode != null) {
					String propertyMultiString = multipleNode.getNodeValue();
					if (propertyMultiString.length() > 0) {
						if (propertyMultiString.equalsIgnoreCase("unbounded")) {
							// "unbounded" sets multiple with a limit of 0, the same limit a
							// property that is not multiple has.
							isMultiple = true;
						} else {
							// -1 marks text that is not an integer, so an explicit "-1" is also
							// reread as a boolean, while its limit stays -1.
							Integer work = -1;
							try {
								work = Integer.parseInt(propertyMultiString);
								propertyMultiInt = work;
								isMultiple = true;
							} catch (NumberFormatException e) {
							}
							if (work == -1) {
								try {
									isMultiple = Boolean
											.parseBoolean(propertyMultiString);
								} catch (NumberFormatException e) {
								}
							}
						}
					}
				}

				// Boolean.parseBoolean is true only for "true" in any letter case; any other text,
				// or no key attribute, leaves the property as a non-key.
				Boolean isPrimaryKey = false;
				Node primaryKeyNode = attributes.getNamedItem("key");
				if (primaryKeyNode != null) {
					String primaryKeyString = primaryKeyNode.getNodeValue();
					try {
						isPrimaryKey = Boolean.parseBoolean(primaryKeyString);
					} catch (NumberFormatException e) {
					}
					// The check runs before setPrimaryKey below, so the first key property of an
					// object is accepted and a second one marked true stops the whole read.
					if (isPrimaryKey && obj.getPrimaryKey() != null) {
						throw new PpsProfileException("主キーが重複しています。");
					}
				}

				// The object's description variable is reused for the property's own description;
				// the object was already created, so its description is unaffected.
				descriptionNode = attributes.getNamedItem("description");
				description = descriptionNode != null ? descriptionNode
						.getNodeValue() : null;

				PropertyProfile propertyProfile = obj.addProperty(
						propertyName, propertyPath, propertyDataType,
						isMultiple, propertyMultiInt, description);
				if (isPrimaryKey) {
					obj.setPrimaryKey(propertyProfile);
				}
			}
		}
	}

	private void createDocument(Document document) throws TransformerException,
			PpsProfileException {
		String prefix = manager.getPrefixAll();
		NodeList nodes;
		try {
			// Selects the AppDocument children of the root; unlike the object scan, every match is
			// processed.
			nodes = (NodeList) manager.getXPath().evaluate(
					"/" + prefix + ":AppProfile/" + prefix + ":AppDocument",
					document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new PpsProfileException(
					"プロファイルを読み込めません。\nプロファイルのデータ形式が不正です。");
		}

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NamedNodeMap attributes = node.getAttributes();
			String objectName = attributes.getNamedItem("object")
					.getNodeValue();
			String documentName = attributes.getNamedItem("name")
					.getNodeValue();

			// This lookup depends on createObject having run first; a document naming an unknown
			// object, or with an empty object attribute, aborts the read.
			DomainObjectProfile objectProfile = this.getObject(objectName);
			if (objectProfile == null) {
				throw new PpsProfileException("業務オブジェクトの定義がありません。");
			}
			this.addDocument(documentName, objectProfile);
		}
	}

	public void read(InputStream is) throws SAXException, IOException,
			PpsProfileException, ParseException, TransformerException,
			ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because every XPath query matches elements by prefix and
		// local name.
		factory.setNamespaceAware(true);
		// 外部エンティティを無効化
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parser and I/O errors from this overload reach the caller unwrapped, unlike
		// read(String).
		Document profileDom = builder.parse(is);
		read(profileDom);
	}

	public void read(String uri) throws PpsProfileException, ParseException,
			TransformerException {

		// XML文書解析クラスを取得
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document profileDom;
		try {
			// 外部エンティティを無効化
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// XML文書を解析
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			File fProfile;
			// Text starting with http:, https: or file: is parsed as a URI; anything else, such as
			// a relative path, is opened as a local file.
			if (uri.startsWith("http:") || uri.startsWith("https:")
					|| uri.startsWith("file:")) {
				profileDom = builder.parse(uri);
			} else {
				fProfile = new File(uri);
				profileDom = builder.parse(fProfile);
			}
		} catch (Exception e) {
			throw new PpsProfileException("プロファイルを読み込めません。" + uri);
		}
		read(profileDom);
	}

	private void read(Document profileDom) throws PpsProfileException,
			ParseException, TransformerException {
		// Nothing is cleared first, so a second read adds its objects and documents to those
		// already held while name and prefix are overwritten.
		String prefix = manager.getPrefixAll();
		try {

			// profile部の読み込み
			this.name = getAttribute(profileDom, "/" + prefix
					+ ":AppProfile/@name");
			this.prefix = getAttribute(profileDom, "/" + prefix
					+ ":AppProfile/@prefix");

		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new PpsProfileException(
					"プロファイルを読み込めません。\nプロファイルのデータ形式が不正です。");
		} catch (TransformerException e) {
			e.printStackTrace();
			throw new PpsProfileException(
					"プロファイルを読み込めません。\nプロファイルのデータ形式が不正です。");
		}

		// AppObjectの読み込み
		this.createObject(profileDom);

		// AppDocumentの読み込み
		this.createDocument(profileDom);
	}

	/**
	 * Linear search by exact, case-sensitive name; null or empty input and no match both give
	 * null.
	 */
	public DocumentProfile getDocument(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}

		for (DocumentProfile p : this.documentProfiles) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	private DocumentProfile addDocument(String documentName,
			DomainObjectProfile objectProfile) throws PpsProfileException {
		DocumentProfile document = new DocumentProfile(documentName,
				objectProfile);
		this.documentProfiles.add(document);
		return document;
	}

	/**
	 * Used by createDocument to resolve an AppDocument's object attribute, with the same
	 * first-match rule as getDocument.
	 */
	public DomainObjectProfile getObject(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}

		for (DomainObjectProfile p : this.objects) {
			if (name.equals(p.name)) {
				return p;
			}
		}
		return null;
	}

	private DomainObjectProfile addObject(String objectName,
			String primitive, String description)
			throws ParseException {
		DomainObjectProfile obj = new DomainObjectProfile(objectName,
				primitive, 0, null, description);
		this.objects.add(obj);
		return obj;
	}

	public String getName() {
		return name;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Returns a new array each call, so changing it does not alter the stored list, though the
	 * profile objects themselves are shared.
	 */
	public DomainObjectProfile[] getObjects() {
		return this.objects.toArray(new DomainObjectProfile[0]);
	}

	public DocumentProfile[] getDocuments() {
		return this.documentProfiles.toArray(new DocumentProfile[0]);
	}

	/**
	 * Leaves name and prefix as they are; only the object and document lists are emptied.
	 */
	public void clear() {
		this.objects.clear();
		this.documentProfiles.clear();
	}
}
