/*
 * Represents one implementation document: a name and option bound to a document definition in the
 * manager's current profile, plus ordered lists of actions, properties and events. Properties
 * enter through addProperty, addPropertyExtended and addPropertyLinked. Each of these resolves the
 * property against the domain object profile; the extended forms also register a user property in
 * the document definition. write emits an ImplementDocument element whose children appear as
 * actions, then properties, then events. read rebuilds those children in any order and reconciles
 * each property with the profile. The manager supplies the namespace and the profile shared by
 * this class and its children.
 */
package org.aldenor.PpsDocuments.Implementions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.Duration;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Document;
import org.aldenor.PpsDocuments.DocumentElement;
import org.aldenor.PpsDocuments.DocumentManager;
import org.aldenor.PpsDocuments.Profile.DocumentProfile;
import org.aldenor.PpsDocuments.Profile.DomainObjectProfile;
import org.aldenor.PpsDocuments.Profile.PpsProfileException;
import org.aldenor.PpsDocuments.Profile.ProfileDefinition;
import org.aldenor.PpsDocuments.Profile.PropertyProfile;
import org.aldenor.PpsDocuments.Property;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

/**
 * 実装 ドキュメント
 */
public final class ImplementDocument implements DocumentElement {
	//------------------------------------------------------------
	//プロパティ : Name
	//------------------------------------------------------------
	private String name;
	public String getName() { return name; }
	//------------------------------------------------------------
	//プロパティ : Option
	//------------------------------------------------------------
	private String option;
	public String getOption() { return option; }
	public ImplementDocument(DocumentManager manager, String name, String option) {
		this.manager = manager;
		this.name = name;
		this.option = option;
		// definition, profileName and domainObjectProfile come from the manager's current profile
		// at construction. definition is null when the profile has no document of this name.
		profile = manager.getProfile();
		definition = profile.getDocument(name);
		profileName = profile.getName();
		// Resolves documentProfile and domainObjectProfile from the same profile; both stay null
		// when the name is unknown.
		setProfiles();
	}
	//------------------------------------------------------------
	//プロパティ : Title
	//------------------------------------------------------------
	private String title;
	public String getTitle() { return title; }
	public void setTitle(String value) { title = value; }
	//------------------------------------------------------------
	//プロパティ : ProfileName
	//------------------------------------------------------------
	//＜自動取得＞	
	//Implementation.ProfileName[dom:IdType#optional]:
	//	実装の前提となるプロファイル名を定義します。
	//	省略すると、最新の（読み込みに成功した）プロファイル名が補完されます。
	//	プロファイル名のスコープは、Implementation以下に属します。
	private String profileName;
	/**
	 * Written as the "profile" attribute and read back from it; it is not used to choose the
	 * profile for lookups.
	 */
	public String getProfileName() { return profileName; }
	public void setProfileName(String value) { profileName = value; }
	//------------------------------------------------------------
	//プロパティ : Actions
	//------------------------------------------------------------
	public List<ImplementAction> getActions() { return actions; }
	/**
	 * Insertion order is kept and is the order in which write emits the entries.
	 */
	private List<ImplementAction> actions = new ArrayList<ImplementAction>();
	//------------------------------------------------------------
	//プロパティ : Properties
	//------------------------------------------------------------
	public List<ImplementProperty> getProperties() { return properties; }
	private List<ImplementProperty> properties = new ArrayList<ImplementProperty>();
	//------------------------------------------------------------
	//プロパティ : Events
	//------------------------------------------------------------
	public List<ImplementEvent> getEvents() { return events; }
	private List<ImplementEvent> events = new ArrayList<ImplementEvent>();
	//------------------------------------------------------------
	//プロパティ : Definition
	//------------------------------------------------------------
	private DocumentProfile definition;
	/**
	 * When null, addProperty and addPropertyExtended skip all profile lookups and registration.
	 */
	public DocumentProfile getDefinition() { return definition; }
	//------------------------------------------------------------
	//関数 : addAction
	//------------------------------------------------------------
	public ImplementAction addAction(Document.ActionTypes action, ImplementAction.RoleTypes role, int level) {
		// No duplicate check, so the same action may be added more than once.
		ImplementAction item = new ImplementAction(manager, action, role, level);
		actions.add(item);
		return item;
	}
	//------------------------------------------------------------
	//関数 : addProperty
	//------------------------------------------------------------
	//■既定のプロパティの使用
	//既定のプロパティをこのドキュメントで使用するためには、以下の項目を定義します。
	//	Name ：既定のプロパティの名前を定義します。
	//	Title ：既定のタイトルを変更する場合は、変更したタイトルを定義します。
	//	Use ：既定では、プロパティは使用されます（true）。オプションのプロパティを使用しない場合は、false を定義します。
	//	Typical ：オブジェクトとして必須とするプロパティや 表示列として設定を優先するプロパティでは、true を定義します。
	//	Multiple ：このドキュメント専用に複数の値を持たせるのか、あるいはしないのかを定義します。
	//	    複数の値を持たせるのに関して、ここでこれを選択可能とするのは、この項目の既定値がそうである
	//	    ことを排除しないためです（このドキュメントで単一の値のみを設定させればいいというケースはあります）。
	//	    ただし、既定のプロパティで複数を許さない場合、ここで複数を定義しても意味を持ちません。
	//	Description ：このドキュメントのプロパティの説明を加えることができます。
	//	Action ：なし。
	public ImplementProperty addProperty(String name, String title, boolean use , boolean typical , boolean multi, String description) {
		// An item with the same name is reused, not created and added again. Title, use, typical,
		// multiple and description are always overwritten. The data type is copied only when the
		// object profile knows the property; otherwise it stays as it was.
		ImplementProperty item = getProperty(name);
		// A new item is only added to the list at the end, after all fields are set.
		if(item == null) item = new ImplementProperty(manager);//新規作成
		//操作の種類
		if(definition != null) {
			// Looks up the object profile through the manager at call time rather than using the
			// cached domainObjectProfile.
			DomainObjectProfile objectProf = manager.getProfile().getObject(definition.getObjectName());
			if(objectProf != null) {
				item.definition = objectProf.getProperty(name);
				// Without a matching property profile, item.definition is still assigned, and it
				// becomes null.
				if(item.definition != null) item.setDataType(item.definition.getDataType());
			}
		}
		item.setName(name);
		item.setTitle(title);
		item.setMultiple(multi);
		item.setUse(use);
		item.setTypical(typical);
		item.setDescription(description);
		if(!properties.contains(item)) properties.add(item);
		return item;
	}
	//------------------------------------------------------------
	//関数 : addPropertyExtended
	//------------------------------------------------------------
	//■ユーザ拡張プロパティ
	//既定のプロパティでは対応できない場合、プロパティの拡張を宣言し、新しいプロパティとして追加することができます。
	//この拡張プロパティは、プロパティ同様、情報登録の場面で扱うことができます。
    //
	//プロパティを新規に追加するには、プロパティに関して以下の項目を定義します。
	//	Name ：プロパティの名前を定義します。
	//	Title ：プロパティの名前に関するタイトルを定義します。
	//	Use ：既定では、プロパティは使用されます（true）。オプションのプロパティを使用しない場合は、false を定義します。
	//	Typical ：オブジェクトとして必須とするプロパティや 表示列として設定を優先するプロパティでは、true を定義します。
	//	DataType ：プロパティのデータ型を選択します。利用可能なものについては、データ型の定義を参照してください。
	//	Description ：このドキュメントのプロパティの説明を加えることができます。
	public ImplementProperty addPropertyExtended(String name, String title, boolean use , boolean typical , Property.DataTypes dataType, String description) throws ParseException {
		//ユーザプロパティが拡張なされていない場合、拡張する。
		PropertyProfile prof = domainObjectProfile.getProperty(name);
		//実装プロパティの既定値を追加する
		ImplementProperty item = addProperty(name, title, use, typical, false, description);
		// If the object profile already knows the property, its data type overrides the dataType
		// argument before the user property is added to the definition. Without a definition,
		// nothing is registered and the argument's type is used. The preceding domainObjectProfile
		// lookup needs that field to be non-null.
		if(definition != null) {
			if(prof != null) dataType = prof.getDataType();//データ型が指定されている場合、それを優先する
			item.definition = definition.addUserProperty(name, dataType, description);
		}
		// Marking the item extended makes a later read treat it as a user property again; multiple
		// is already false from the addProperty call.
		item.setExtended(true);
		//実装プロパティのデータ型を設定する
		item.setDataType(dataType);
		return item;
	}
	//------------------------------------------------------------
	//関数 : addPropertyLinked
	//------------------------------------------------------------
	//属性に対して、ユーザプロパティを拡張しています。
	//プロパティを新規に追加するには、プロパティに関して以下の項目を定義します。
	//	Name ：プロパティの名前を定義します。連結先ドキュメントに、この名前のプロパティが存在しないとエラーとなります。
	//	Title ：プロパティの名前に関するタイトルを定義します。
	//	Use ：既定では、プロパティは使用されます（true）。オプションのプロパティを使用しない場合は、false を定義します。
	//	Typical ：オブジェクトとして必須とするプロパティや 表示列として設定を優先するプロパティでは、true を定義します。
	//	Description ：このドキュメントのプロパティの説明を加えることができます。
	//	Action ：なし。
	//繰り返しは 1 回のみとなります。於って、Multiple 属性は false として自動登録されます。
	public ImplementProperty addPropertyLinked(String name, String document, String key, String title, boolean use, boolean typical, String description)
		throws PpsProfileException, ParseException
	{
		//つなぎ先が存在しなければエラーとする。
		DocumentProfile documentProf = manager.getProfile().getDocument(document);
		// An unknown linked document, or one whose object profile is missing, both end at the
		// exception below.
		if(documentProf != null) {
			DomainObjectProfile objectProf = manager.getProfile().getObject(documentProf.getObjectName());
			if(objectProf != null) {
				//ユーザプロパティが拡張なされていること
				PropertyProfile prop = objectProf.getProperty(name);
				// The property must exist on the linked document's object, and its data type is
				// passed on, so the new property matches the linked one.
				if(prop != null) {
					//実装プロパティの既定値を追加する
					ImplementProperty item = addPropertyExtended(name, title, use, typical, prop.getDataType(), description);
					//つなぎ先の設定
					item.setLink(key + ":" + document);
					// The link has the form key + ":" + document; e.g. key "code" and document
					// "Item" give "code:Item".
					return item;
				}
				else throw new PpsProfileException("プロパティ名が連結先のドキュメントにありません。" + name);
			}
		}
		throw new PpsProfileException("連結先のドキュメント名に誤りがあります。" + document);
	}
	//------------------------------------------------------------
	//関数 : getProperty
	//------------------------------------------------------------
	public ImplementProperty getProperty(String name) {
		// Linear search that returns the first name match, or null. Every stored item needs a
		// non-null name because equals is called on it.
		for(ImplementProperty item : properties) {
			if(item.getName().equals(name)) return item;
		}
		return null;
	}
	//------------------------------------------------------------
	//関数 : addEvent
	//------------------------------------------------------------
	public ImplementEvent addEvent(String name, String property, ImplementEvent.EventTypes eventType, Duration cycle, Date expire, String description) {
		// Events are not de-duplicated by name; getEvent returns the first one that matches.
		ImplementEvent item = new ImplementEvent(this, manager);
		item.setName(name);
		item.setProperty(property);
		item.setType(eventType);
		item.setCycle(cycle);
		item.setExpire(expire);
		item.setDescription(description);
		events.add(item);
		return item;
	}
	public ImplementEvent addEvent(String name, String property, ImplementEvent.EventTypes eventType, Duration cycle, String description) {
		// Delegates with expire set to null.
		return addEvent(name, property, eventType, cycle, null, description);
	}
	
	//------------------------------------------------------------
	//関数 : getEvent
	//------------------------------------------------------------
	public ImplementEvent getEvent(String name) {
		// Returns the first event with this name, or null when there is none.
		for(ImplementEvent item : events) {
			if(item.getName().equals(name)) return item;
		}
		return null;
	}

	private DocumentManager manager;
	/**
	 * Set only by the name-taking constructor; the reading constructor leaves it null, and
	 * setProfiles would then fail.
	 */
	protected ProfileDefinition profile;
	protected DocumentProfile documentProfile;
	/**
	 * Null when the profile has no document of this name or no matching object.
	 */
	protected DomainObjectProfile domainObjectProfile;
	//現在の定義をもとに、ドメインオブジェクトプロパイルを返します。
	//プロファイルのデータが更新されると、これも更新します。
	@Override
	public DomainObjectProfile getDomainObjectProfile() { return domainObjectProfile; }
	//Profileの参照を更新します。
	protected void setProfiles() {
		// Re-resolves both references from profile; call it after the profile data changes.
		documentProfile = profile.getDocument(name);
		if(documentProfile != null) domainObjectProfile = profile.getObject(documentProfile.getObjectName());
	}
	
	//------------------------------------------------------------
	//コンストラクタ
	//------------------------------------------------------------
	public ImplementDocument(DocumentManager manager) {
		// Reading constructor: name, definition and the profile references stay null until read
		// sets them.
		this.manager = manager;
	}
	/**
	 * Local name used both for the start tag and to detect this element's end tag in read.
	 */
	protected static String IMPLEMENTDOCUMENT = "ImplementDocument";
	//------------------------------------------------------------
	//関数 : write
	//------------------------------------------------------------
	protected void write(XMLStreamWriter writer, int indentLevel) throws XMLStreamException {
		//書き込み準備
		String nsAll = manager.getNsAll();
		//開始タグ
		XMLWriteHelper.writeIndent(writer, indentLevel);//Indent
		// A start element is used rather than an empty one because the child elements are nested
		// inside it.
		writer.writeStartElement("", IMPLEMENTDOCUMENT, nsAll);
		//属性
		writer.writeAttribute("name", name);//必須のため無条件書き込み
        // Option, title and profile are written only when non-empty, so an empty string and null
        // read back alike as null.
        if(option != null && option.length() > 0) writer.writeAttribute("option", option);
		if(title != null && title.length() > 0) writer.writeAttribute("title", title);
		if(profileName != null && profileName.length() > 0) writer.writeAttribute("profile", profileName);
		// Children are written in groups, first actions, then properties, then events, regardless
		// of the order in which they were added across the lists.
		XMLWriteHelper.writeNewLine(writer);
		//子要素
		for(ImplementAction item : actions) item.write(writer, indentLevel + 1); 
		for(ImplementProperty item : properties) item.write(writer, indentLevel + 1);
		for(ImplementEvent item : events) item.write(writer, indentLevel + 1);
		//閉じタグ
		XMLWriteHelper.writeIndent(writer, indentLevel);
		// Closes the element opened at the start; the children's own write calls must leave the
		// writer balanced.
		writer.writeEndElement();//</ImplementDocument>
		XMLWriteHelper.writeNewLine(writer);
	}
	//------------------------------------------------------------
	//関数 : read
	//------------------------------------------------------------
	protected boolean read(XMLStreamReader reader) throws XMLStreamException, ParseException {
		//読み込み準備
		String nsAll = manager.getNsAll();
		//必須項目の読み取り
		name = reader.getAttributeValue(null, "name");
		option = reader.getAttributeValue(null, "option");
		title = reader.getAttributeValue(null, "title");
		profileName = reader.getAttributeValue(null, "profile");

		// The definition comes from the manager's current profile, looked up by name, not from the
		// profile attribute.
		definition = manager.getProfile().getDocument(name);
		// A document that the profile lacks is read without a domain object profile.
		domainObjectProfile = definition != null ? definition.getObjectProfile() : null;

		//子要素の読み取り
		int ev;
		// The reader's cursor is on this element's start tag when read is called.
		while(reader.hasNext()) {
			ev = reader.next();
			// Whitespace, elements of other namespaces and unknown local names are skipped. The
			// loop stops at this element's own end tag.
			if(reader.isWhiteSpace()) continue;//空白文字は読み飛ばす
			//名前空間判定
			if(!nsAll.equals(reader.getNamespaceURI())) continue;
			//終了時判定
			if(ev == XMLStreamReader.END_DOCUMENT) break;
			// Only start elements are dispatched; text and other events fall through to the
			// end-tag check.
			if(ev == XMLStreamReader.START_ELEMENT) {
				String localName = reader.getLocalName();
				if(localName.equals(ImplementAction.IMPLEMENTACTION)) {
					// Each action is added to the list before it reads its own attributes.
					ImplementAction subElement = new ImplementAction(manager);
					actions.add(subElement);
					subElement.read(reader);
				}
				else if(localName.equals(ImplementProperty.IMPLEMENTPROPERTY)) {
					// The property reads its attributes first, then is reconciled with the profile
					// before being added.
					ImplementProperty subElement = new ImplementProperty(manager);
					subElement.read(reader);
					//プロパイルの定義を更新
					if(domainObjectProfile != null) subElement.definition = domainObjectProfile.getProperty(subElement.getName());
					// A property is treated as extended when the profile does not define it or
					// when it was saved as extended. It is then registered as a user property, its
					// title defaults to its name, and multiple is forced off.
					if(subElement.definition == null || subElement.isExtended()) {//拡張プロパティ
						subElement.setExtended(true);
						if(domainObjectProfile != null) subElement.definition = domainObjectProfile.addUserProperty(subElement.getName(), subElement.getDataType(), subElement.getDescription());
						if(subElement.getTitle() == null) subElement.setTitle(subElement.getName());
						subElement.setMultiple(false);
					}
					else {//定義済みプロパティ
						//データ型を厳密に合わせる
						subElement.setDataType(subElement.definition.getDataType());
						// For defined properties, a missing title falls back to the definition's
						// name.
						if(subElement.getTitle() == null) subElement.setTitle(subElement.definition.getName());
						// Multiple is only cleared when the definition forbids it, never switched
						// on here.
						if(!subElement.definition.isMultiple()) subElement.setMultiple(false);
					}
					properties.add(subElement);
				}
				else if(localName.equals(ImplementEvent.IMPLEMENTEVENT)) {
					// Each event holds a reference to this document so that its conditions and
					// selections can be built against it.
					ImplementEvent subElement = new ImplementEvent(this, manager);
					events.add(subElement);
					subElement.read(reader);
				}
			}
			//終了時判定
			if(ev == XMLStreamReader.END_ELEMENT && reader.getLocalName().equals(IMPLEMENTDOCUMENT)) break;
		}
		// Returns false in every case, even after a complete read.
		return false;
	}
}
