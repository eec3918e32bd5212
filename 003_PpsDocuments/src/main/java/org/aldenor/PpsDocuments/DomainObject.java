/*
 * Represents one node of a business document as a tree: each object keeps its own properties and
 * its child objects, all typed by a DomainObjectProfile, and links to its parent and document.
 * Lookups such as get and getProperty search the node's own properties first, then each child
 * depth-first. set and createProperty route a name that belongs to a deeper profile down to the
 * object at that profile's depth, creating missing intermediate objects through
 * getTargetLevelObject and createLocalPropertyObject. read builds the tree from a StAX reader
 * positioned on this object's start tag, and write emits it back with the modifier as a "type"
 * attribute and children ordered by the fixed ElementList.
 */
package org.aldenor.PpsDocuments;

import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.aldenor.PpsDocuments.Profile.DomainObjectProfile;
import org.aldenor.PpsDocuments.Profile.PropertyProfile;
import org.aldenor.PpsDocuments.util.Util;
import org.aldenor.PpsDocuments.util.XMLWriteHelper;

/**
 * Pps 業務オブジェクト
 * 
 */
public final class DomainObject implements DomainElement {
	
	/**
	 * Pps-Document で定義されている要素名一覧
	 */
	private static final String[] ElementList = new String[] {
		"Party","Plan","Order","Item","Resource","Process","Lot","Task",
		"Operation","Compose","Produce","Consume","Assign","Relation","Location",
		"Capacity","Progress","Spec","Start","End","Event","Price","Cost",
		"Priority","Display","Description","Author","Date","Qty","Char","Time"
		};

	// ********************************************************************************
	//											Parameters
	// ********************************************************************************

	/**
	 * 親オブジェクト
	 */
	private DomainObject parent;

	/**
	 * 親オブジェクト取得
	 * @return 親オブジェクト
	 */
	public DomainObject getParent() {
		// Null for a root object; the parent link is set only by createLocalPropertyObject and by
		// read when a child is attached.
		return parent;
	}

	/**
	 * プロパティ取得
	 * @return プロパティリスト
	 */
	public List<Property> getLocalProperties() {
		// Returns the live list, so additions through it change this object; createProperty relies
		// on that to attach a property to a deeper object. removeProperties replaces the list, so
		// a reference obtained earlier then no longer reflects this object.
		return localProperties;
	}

	/**
	 * プロパティリスト
	 */
	private List<Property> localProperties = new ArrayList<Property>();

	/**
	 * プロパティオブジェクト取得
	 * @return プロパティオブジェクトリスト
	 */
	public List<DomainObject> getPropertyObjects() {
		// Also the live list; createPropertyObjects, removePropertyObjects and removeProperties
		// replace it with a new list, so callers should fetch it again after those calls.
		return propertyObjects;
	}

	/**
	 * プロパティオブジェクトリスト
	 */
	private List<DomainObject> propertyObjects = new ArrayList<DomainObject>();

	/**
	 * 要素名
	 */
	private String elementName;

	/**
	 * 要素名取得
	 * @return 要素名
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * 要素名取得
	 * @return 要素名
	 */
	public String getName() {
		return elementName;
	}
	
	/**
	 * 修飾子
	 */
	private String modifier;

	/**
	 * 修飾子取得
	 * @return 修飾子
	 */
	public String getModifier() {
		// Taken from the profile path's attribute value in the constructor and overwritten by
		// createPropertyObjects; write emits it as the "type" attribute.
		return modifier;
	}

	/**
	 * プロパティプロファイル参照を取得
	 * @return プロパティプロファイル参照
	 */
	public DomainObjectProfile getProfile() {
		return domainObjectProfile;
	}
	
	/**
	 * プロパティプロファイル
	 */
	private DomainObjectProfile domainObjectProfile;
	
	/**
	 * 属するドキュメント
	 */
	private Document document;

	// ********************************************************************************
	//												Methods
	// ********************************************************************************

	/**
	 * オブジェクトからプロパティに対応する値を取得
	 * @param name		プロパティ名
	 * @return	オブジェクト値(取得できないときはヌル)
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	 */
	public Object get(String name) throws PpsDocumentsException
	{
		// getProperty throws when the profile does not know the name, so null here means the name
		// is defined but no value exists in this object or below.
		Property property = getProperty(name);
		if (property != null)
			return property.getValue();
		return null;
	}
	
	/**
	 * オブジェクトから指定したプロパティに対応する値を設定
	 * @param name		プロパティ名
	 * @param value		設定する値
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	 */
	public void set(String name, Object value) throws PpsDocumentsException
	{
		// Case 1: the profile declares the name directly. An existing single-valued property found
		// anywhere by getProperty is updated in place; when none exists or it is multiple,
		// setLocalProperty updates the first same-named local property or appends a new one.
		PropertyProfile propertyProfile = this.domainObjectProfile.getPropertyLocal(name);
		if (propertyProfile != null) {
			Property tag = getProperty(name);
			if (tag == null || tag.isMultiple()) {
				setLocalProperty(propertyProfile, value);
				return;
			}
			tag.setValue(value);
			return;
		}
		// Case 2: the name belongs to a deeper profile. getPropertyObject finds or creates the
		// object at the owning profile's depth, and the call repeats there, where case 1 applies
		// if that object's profile declares the name.
		propertyProfile = this.domainObjectProfile.getProperty(name);
		if (propertyProfile == null)
			throw new PpsDocumentsException("対応するプロパティは登録されていません。" + name);
		DomainObject domainObject = getPropertyObject(this, propertyProfile, propertyProfile.getParent().getDepth());
		if (domainObject == null)
			throw new PpsDocumentsException("対応するプロパティは登録されていません。" + name);
		domainObject.set(name, value);
	}
	
	/**
	 * オブジェクトから指定したプロパティに対応する日時を取得
	 * @param name プロパティ名
	 * @return 日時
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	*/
	public Date getDateValue(String name) throws PpsDocumentsException
	{
		Property property = getProperty(name);
		if (property != null)
			return property.getDateValue();
		return null;
	}

	/**
	 * オブジェクトから指定したプロパティに対応する文字列を取得
	 * @param name プロパティ名
	 * @return 文字列
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	 */
	public String getStringValue(String name) throws PpsDocumentsException
	{
		Property property = getProperty(name);
		if (property != null)
			return property.getStringValue();
		return null;
	}
	
	/**
	 * オブジェクトから指定したプロパティに対応する整数値を取得
	 * @param name プロパティ名
	 * @return 整数値
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	 */
	public int getIntValue(String name) throws PpsDocumentsException
	{
		// 0 is returned both for an absent property and for a stored zero, so callers that must
		// tell these apart should use get.
		Property property = getProperty(name);
		if (property != null)
			return property.getIntValue();
		return 0;
	}

	/**
	 * オブジェクトからプロパティオブジェクトを作成する(プロパティリストにのみ作成)
	 * @param name	対応するプロパティオブジェクト名
	 * @return 作成したプロパティオブジェクト
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	 */
	public Property createProperty(final String name) throws PpsDocumentsException
	{
		PropertyProfile propertyProfile = domainObjectProfile.getProperty(name);
		if (propertyProfile == null)
			throw new PpsDocumentsException("対応するプロパティは登録されていません。" + name);
		// The returned reference is the same object placed in the tree, so values set on it
		// afterwards are kept.
		Property newTag = new Property(propertyProfile, this.document.manager); 
		// Properties owned by this profile are added here, and others go to the object at the
		// owning profile's depth, as in set. This always appends, so repeated calls add
		// duplicates, unlike set.
		if (propertyProfile.getParent() == this.domainObjectProfile)
			localProperties.add(newTag);
		else {
			DomainObject pObj = getPropertyObject(this, propertyProfile, propertyProfile.getParent().getDepth());
			if (pObj == null)
				throw new PpsDocumentsException("対応するプロパティを登録できません。" + propertyProfile.getName());
			pObj.getLocalProperties().add(newTag);
		}
		return newTag;
	}

	/**
	 * オブジェクトからすべてのプロパティを取得する
	 * @return 全てのプロパティリスト
	 */
	public Property[] getAllProperties()
	{
		// Collects properties depth-first: this object's own first, then each child's full set in
		// child-list order. The array is a snapshot, so later changes to the tree do not show in
		// it.
		List<Property> list = new ArrayList<Property>();
		//自分のタグ
		for (Property prop : localProperties)
			list.add(prop);
		//プロパティオブジェクトのタグ
		for (DomainObject pObj : propertyObjects) {
			for ( Property adds: pObj.getAllProperties())
				list.add(adds);
		}
		return list.toArray(new Property[list.size()]);
	}

	/**
	 * オブジェクトからProfileに対応するObjectを取得する
	 * @param profile
	 * @return 取得されたObjects(ObjectsToArray)
	 */
	public DomainObject[] getPropertyObjects(DomainObjectProfile profile)
	{
		List<DomainObject> list = new ArrayList<DomainObject>();
		for ( DomainObject obj : propertyObjects ) {
			// Matches by identity, so only children built from this exact profile instance are
			// returned.
			if ( obj.getProfile() == profile)
				list.add(obj);
		}
		return list.toArray(new DomainObject[0]);
	}

	/**
	 * オブジェクトから下位のオブジェクトリストを取得する
	 * @param elementName	対応する要素名
	 * @param modifier		対応する修飾子
	 * @return 取得されたオブジェクトリスト
	 */
	public DomainObject[] getPropertyObjects(String elementName, String modifier)
	{
		List<DomainObject> list = new ArrayList<DomainObject>();
		for ( DomainObject property: propertyObjects) {
			try {
				// A match needs the profile path to carry an attribute named "type" whose value
				// equals modifier. Paths that fail to parse or carry no attribute are skipped.
				ObjectPath path = new ObjectPath(property.domainObjectProfile.getPath());
				String pathElementName = path.getElementName();
				String attributeName = path.getAttributeName();
				String value = path.getAttributeValue();
				if (pathElementName.equals(elementName) && "type".equals(attributeName) && value.equals(modifier))
					list.add(property);
			} catch (ParseException e) {}
		}
		return list.toArray(new DomainObject[0]);
	}

	/**
	 * オブジェクトから下位のオブジェクトリストを取得する
	 * @param name	対応するプロパティオブジェクト名
	 * @return 取得されたオブジェクトリスト
	 * @throws PpsDocumentsException	対応するプロパティオブジェクトが見つからない場合
	 */
	public DomainObject[] getPropertyObjects(String name) throws PpsDocumentsException
	{
		// Depth 1 resolves the first level below this object, which getTargetLevelObject creates
		// if missing, so this lookup can add an empty child as a side effect.
		PropertyProfile pProfile = getPropertyProfile(name);
		if (pProfile == null)
			throw new PpsDocumentsException("対応するプロパティは登録されていません。" + name);
		return getPropertyObjects(pProfile, 1);
	}

	/**
	 * オブジェクトにIDを設定する。
	 * ID(主キー)が設定されているとき主キーにセットする。
	 * @param value 設定値
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	 */
	public void setId(Object value) throws PpsDocumentsException 
	{
		// Does nothing when the profile defines no primary key, so the caller gets no sign that
		// the value was ignored.
		PropertyProfile primaryKey = domainObjectProfile.getPrimaryKey();
		if (primaryKey == null)
			return;
		set(primaryKey.getName(), value);
	}

	/**
	 * オブジェクトからIDを取得する。
	 * @return value 設定値(取得できないときはヌル)
	 */
	public Object getId() throws PpsDocumentsException 
	{
		// Unlike getPrimaryKey, returns the stored value rather than the Property; both return
		// null when no key is defined or none is set.
		PropertyProfile primaryKey = domainObjectProfile.getPrimaryKey();
		if (primaryKey == null)
			return null;
		Property tag = getProperty(primaryKey.getName());
		if (tag == null)
			return null;
		return tag.getValue();
	}

	/**
	 * オブジェクトからプライマリキーに対応するプロパティオブジェクトを取得
	 * @return プロパティオブジェクト
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	 */
	public Property getPrimaryKey() throws PpsDocumentsException 
	{
		PropertyProfile primaryKey = domainObjectProfile.getPrimaryKey();
		if (primaryKey == null)
			return null;
		return getProperty(primaryKey.getName());
	}

	/**
	 * オブジェクトから下位のオブジェクトリストを削除する
	 * @param elementName	対応する要素名
	 * @param modifier		対応する修飾子
	 */
	public void removePropertyObjects(String elementName, String modifier)
	{
		List<DomainObject> allList = new ArrayList<DomainObject>();
		for ( DomainObject propertyObject: propertyObjects) {
			// Compares the stored element name and modifier; Objects.equals lets a null modifier
			// remove only children whose modifier is also null. The list is rebuilt rather than
			// edited in place.
			if ( propertyObject.elementName.equals(elementName) && Objects.equals(propertyObject.modifier, modifier) ) {
				continue;
			}
			allList.add(propertyObject);
		}
		propertyObjects = allList;
	}

	/**
	 * オブジェクトから下位のオブジェクトリストを削除する
	 * @param name	対応するプロパティオブジェクト名
	 * @throws PpsDocumentsException 対応するプロパティが見つからない場合
	 */
	public void removePropertyObjects(String name) throws PpsDocumentsException
	{
		PropertyProfile propertyProfile = getPropertyProfile(name);
		if (propertyProfile == null)
			return;
		// An unknown name is ignored here, whereas createPropertyObjects(String, int) throws for
		// it.
		removePropertyObjects(propertyProfile, propertyProfile.getParent().getDepth());
	}

	/**
	 * オブジェクトから下位のオブジェクトリストを生成する
	 * 生成済のオブジェクトがあるときは、それを利用する
	 * @param elementName	対応する要素名
	 * @param modifier		対応する修飾子
	 * @param size			設定するサイズ(達していないときは作成)
	 * @return 作成されたオブジェクトリスト
	 * @throws PpsDocumentsException 対応するプロパティが見つからない場合
	 */
	public DomainObject[] createPropertyObjects(String elementName, String modifier, int size) throws PpsDocumentsException
	{
		// The profile lookup happens before the list is touched, so an unknown element name and
		// modifier pair leaves the children as they were.
		DomainObjectProfile objectProfile = domainObjectProfile.getSubObject(elementName, modifier);
		if (objectProfile == null)
			throw new PpsDocumentsException("要素名と修飾子に相当するプロファイルがありません。" + elementName + "//" + modifier);
		List<DomainObject> allList = new ArrayList<DomainObject>();
		List<DomainObject> newList = new ArrayList<DomainObject>();
		// Children with the same element name and modifier go to newList; in the rebuilt list they
		// end up behind all other children.
		for ( DomainObject propertyObject: propertyObjects) {
			if ( propertyObject.elementName.equals(elementName) && Objects.equals(propertyObject.modifier, modifier) ) {
				newList.add(propertyObject);
			} else {
				allList.add(propertyObject);
			}
		}
		// Only the first size matching children stay in the tree; for example, with three matches
		// and size 2, the third is left out of propertyObjects.
		for (int i = 0; i < size; i++) {
			if ( i >= newList.size())
				break;
			DomainObject propertyObject = newList.get(i);
			allList.add(propertyObject);
		}
		// Adds fresh children until size is reached: with one existing match and size 3, two
		// objects are created. createLocalPropertyObject also appends each one to the old list,
		// which the assignment below discards, so each new object appears once in the tree.
		for (int i = newList.size(); i < size; i++) {
			DomainObject newObj = createLocalPropertyObject(objectProfile);
			newObj.elementName = elementName;
			newObj.modifier = modifier;
			allList.add(newObj);
			newList.add(newObj);
		}
		propertyObjects = allList;
		return newList.toArray(new DomainObject[0]);
	}

	/**
	 * 指定したプロパティオブジェクトを作成
	 * @param name	対応するプロパティオブジェクト名
	 * @param size	設定するサイズ(達していないときは作成)
	 * @return	作成されたオブジェクトリスト
	 * @throws PpsDocumentsException 対応するプロパティが見つからない場合
	 */
	public DomainObject[] createPropertyObjects(String name, int size) throws PpsDocumentsException
	{
		PropertyProfile propertyProfile = getPropertyProfile(name);
		if (propertyProfile == null)
			throw new PpsDocumentsException("対応するプロパティは登録されていません。" + name);
		// Only multiple-valued properties have a multiple definition, which gives the element name
		// and modifier of the repeated child.
		if (!propertyProfile.isMultiple())
			throw new PpsDocumentsException("対応するプロパティは複数型ではありせん。" + name);
		DomainObjectProfile propObject = propertyProfile.getMultipleDefinition();
		return createPropertyObjects(propObject.getElementName(), propObject.getModifier(), size);
	}

	/**
	 * 指定階層のプロパティオブジェクトリストを取得
	 * @param propertyProfile プロパティプロファイル
	 * @param depth			対応階層
	 * @return プロパティオブジェクトリスト
	 * @throws PpsDocumentsException 対応する階層に対応するオブジェクトが見つからない場合
	 */
	protected DomainObject[] getPropertyObjects(PropertyProfile propertyProfile, int depth) throws PpsDocumentsException 
	{
		List<DomainObject> result = new ArrayList<DomainObject>();
		// Returns null, not an empty array, when the property has no owning profile.
		DomainObjectProfile objectProfile = propertyProfile.getParent();
		if ( objectProfile == null )
			return null;
		// getTargetLevelObject may create missing objects on the way, so this query can grow the
		// tree. The result holds the children of the found object's parent whose profile contains
		// the owning profile.
		DomainObject domainObject = getTargetLevelObject(objectProfile,depth);
		DomainObject parent = domainObject.parent;
		for (DomainObject propertyObject : parent.propertyObjects) {
			if (propertyObject.domainObjectProfile.hasProfileObject(propertyProfile.getParent()) ) {
				result.add(propertyObject);
			}
		}
		return result.toArray(new DomainObject[0]);
	}

	/**
	 * プロパティオブジェクトの検索
	 * @param parent	検索対象オブジェクト
	 * @param propertyProfile		プロパティプロファイル
	 * @param depth		対応階層
	 * @return プロパティオブジェクト
	 * @throws PpsDocumentsException 対応する階層に対応するオブジェクトが見つからない場合
	 */
	private DomainObject getPropertyObject(DomainObject parent, PropertyProfile propertyProfile, int depth) throws PpsDocumentsException
	{
		if (propertyProfile == null)
			return null;
		// Delegates to getTargetLevelObject on this object, so missing intermediate objects down
		// to depth are created.
		DomainObjectProfile parentObjectProfile = propertyProfile.getParent();
		return getTargetLevelObject(parentObjectProfile, depth);
	}

	/**
	 * 指定したプロパティオブジェクトを削除
	 * @param propertyProfile	削除対象
	 * @param depth			対応階層
	 * @throws PpsDocumentsException 対応するプロパティが見つからない場合
	 */
	protected void removePropertyObjects(PropertyProfile propertyProfile, int depth) throws PpsDocumentsException
	{
		// First deletes every property with this name from this subtree through removeProperties,
		// then prunes at the target level. Children of the kind that owns the property are dropped
		// when they hold neither properties nor children; other children are kept in order.
		String name = propertyProfile.getName();
		removeProperties(name);
		List<DomainObject> result = new ArrayList<DomainObject>();
		DomainObjectProfile pobj = propertyProfile.getParent();
		if ( pobj == null )
			return;
			// Resolving the target may itself create empty objects; the pruning below removes them
			// again when they belong to the owning profile.
			DomainObject domainObject = getTargetLevelObject(pobj, depth);
			DomainObject parent = domainObject.parent;
			for (DomainObject propertyObject : parent.propertyObjects) {
				if (propertyObject.domainObjectProfile.hasProfileObject(propertyProfile.getParent()) ) {
					if (propertyObject.propertyObjects.size() > 0 || propertyObject.localProperties.size() > 0)
						result.add(propertyObject);
				} else {
					result.add(propertyObject);
				}
			}
			parent.propertyObjects = result;
	}

	/**
	 * プロパティプロファイルの下位階層からプロパティ定義検索
	 * @param name プロパティ名
	 * @return プロパティプロファイルリスト
	 */
	protected PropertyProfile getPropertyProfile(String name)
	{
		return domainObjectProfile.getProperty(name);
	}

	// ********************************************************************************
	// 										Constructors,Accesser
	// ********************************************************************************

	/**
	 * コンストラクタ
	 * @param src プロパティプロファイルリスト
	 * @param document 対応するドキュメント
	 */
	protected DomainObject(Document document, DomainObjectProfile src)
	{
		// The profile path supplies the element name and modifier; if it fails to parse, both stay
		// null.
		this.document = document;
		domainObjectProfile = src;
		try {
			ObjectPath path = src.getPathObject();
			elementName = path.getElementName();
			modifier = path.getAttributeValue();
		} catch (ParseException e) {}
	}

	/**
	 * プロパティオブジェクトを検索取得
	 * 存在しない場合はヌルを返す。
	 * @param name キーとする属性名
	 * @return 属性値
	 * @throws PpsDocumentsException	プロファイルが未登録
	 */
	public Property getProperty(String name) throws PpsDocumentsException
	{
		// Three outcomes: the first match from getPropertyInternal; null when the profile defines
		// the name but no value exists; or an exception when the profile does not know the name,
		// which get, set and the typed getters pass on.
		Property property = getPropertyInternal(name);
		if (property != null)
			return property;
		if (domainObjectProfile.getProperty(name) != null)
			return null;
		throw new PpsDocumentsException("指定したプロパティは、この業務ドキュメントにありません。"
				 + "業務プロパティ:" + name + " 業務ドキュメント:" + elementName);
	}

	/**
	 * プロパティオブジェクトを取得
	 * @param name キーとする属性名
	 * @return 属性値
	 * @throws PpsDocumentsException	
	 */
	private Property getPropertyInternal(String name) throws PpsDocumentsException
	{
		// Depth-first search of own properties first, then each child in list order, returning the
		// first match. A same-named property found earlier hides any later one deeper in the tree.
		if (name == null)
			return null;
		for (Property property : localProperties) {
			if (property.getName().equals(name))
				return property;
		}
		for (DomainObject propertyObject : propertyObjects) {
			Property target = propertyObject.getPropertyInternal(name);
			if ( target != null)
				return target;
		}
		return null;
	}

	/**
	 * プロパティを検索
	 * 該当する属性が存在しない場合は登録されないだけ。
	 * @param name プロパティ名
	 * @return 該当する属性リスト
	 */
	public List<Property> getProperties(String name)
	{
		// Unlike getProperty, returns every match in the same depth-first order, and an empty list
		// rather than an exception for a name nobody holds.
		List<Property> list = new ArrayList<Property>();
		//自分の属性検索
		for (Property property : localProperties) {
			if (property.getName().equals(name))
				list.add(property);
			}
		//下位の属性検索
		for (DomainObject pObj : propertyObjects) {
			List<Property> adds = pObj.getProperties(name);
			for(Property add: adds) {
				list.add(add);
			}
		}
		return list;
	}

	/**
	 * タッグ要素を削除
	 * @param name 削除対象のタッグ名
	 * @return true=このオブジェクトをすべて削除可,false=未削除の要素が残っている
	 */
	private boolean removeProperties(String name)
	{
		// The result tells the caller whether this object ended up with no properties and no
		// children, and may therefore be dropped.
		boolean removed = false;
		List<Property> list = new ArrayList<Property>();
		//自分の属性削除
		for (Property property : localProperties) {
			if (property.getName().equals(name))
				removed = true;
			else
				list.add(property);
		}
		// When this object holds the name locally, all local copies go and children are not
		// searched, so same-named properties deeper in this branch stay.
		if (removed) {
			localProperties = list;
			if ( localProperties.size() == 0 && propertyObjects.size() == 0)
				return true;
			return false;
		}
		//下位の属性削除
		List<DomainObject> oList = new ArrayList<DomainObject>();
		// Each child that reports itself empty is dropped, including a child that was already
		// empty before the call. Example: a child holding only the removed property returns true
		// and disappears, while a sibling that keeps other properties stays.
		for (DomainObject propertyObject : propertyObjects) {
			if (propertyObject.removeProperties(name)) {
				continue;
			}
			oList.add(propertyObject);
		}
		propertyObjects = oList;
		if ( localProperties.size() == 0 && propertyObjects.size() == 0)
			return true;
		return false;
	}

	/**
	 * ターゲットレベルのオブジェクトを取得(ない場合は作成)
	 * @param parentObjectProfile	プロファイルオブジェクト
	 * @param depth			対応階層
	 * @return	プロパティオブジェクト
	 * @throws PpsDocumentsException 下位レベルに指定したオブジェクトが見つからない場合
	 */
	private DomainObject getTargetLevelObject(DomainObjectProfile parentObjectProfile, int depth) throws PpsDocumentsException
	{
		// Walks up from the given profile towards this object's profile, inserting each profile at
		// index 0, for at most depth+1 steps. The list therefore runs from just below this object
		// down to the given profile. Running past the root throws, and a walk of more than ten
		// steps is treated as a profile cycle.
		List<DomainObjectProfile> list = new ArrayList<DomainObjectProfile>();
		DomainObjectProfile target = parentObjectProfile;
		for (int i=0; i<=depth; i++) {
			if (parentObjectProfile == null)
				throw new PpsDocumentsException("指定プロパティはこのオブジェクトの下位にありません。" + target.getName());
			if ( i > 10 )
				throw new PpsDocumentsException("プロファイルオブジェクトが循環しています。");
			if (parentObjectProfile == this.domainObjectProfile)
				break;
			list.add(0,parentObjectProfile);
			parentObjectProfile = parentObjectProfile.getParent();
		}
		DomainObject parentObject = this;
		boolean found = false;
		int count = 0;
		// Descends one list entry per level and stops after depth levels; each level reuses the
		// first child with the identical profile or creates one. Example: with profiles A (this) →
		// B → C and depth 2, the walk gives [B, C] and the result is the C object, with B and C
		// created if absent. With depth 1, the same list stops at the B object.
		for (DomainObjectProfile objectProfile : list) {
			found = false;
			if (count == depth) {
				found = true;
				break;
			}
			count++;
			for (DomainObject obj : parentObject.propertyObjects) {
				if (obj.domainObjectProfile == objectProfile) {
					parentObject = obj;
					found = true;
					break;
				}
			}
			if (!found) {
				parentObject = parentObject.createLocalPropertyObject(objectProfile);
				// Null means the profile is not allowed under the current object; set and
				// createProperty turn that into an exception.
				if (parentObject == null) {
					return parentObject;
				}
			}
		}
		return parentObject;
	}

	/**
	 * ローカル下位オブジェクトを作成
	 * @param profile	下位のプロファイルオブジェクト
	 * @return 新しい下位オブジェクト
	 */
	private DomainObject createLocalPropertyObject(DomainObjectProfile profile)
	{
		// Returns null for profiles the current profile does not contain, rather than throwing.
		// Otherwise it links the child both ways, by setting its parent and appending it to the
		// current list.
		if (!this.domainObjectProfile.hasProfileObject(profile))
			return null;
		DomainObject property = new DomainObject(document, profile);
		property.parent = this;
		propertyObjects.add(property);
		return property;
	}

	/**
	 * ローカルプロパティを追加
	 * @param propertyProfile プロパティプロファイル
	 * @param value プロパティ値
	 */
	private void setLocalProperty(PropertyProfile propertyProfile, Object value)
	{
		// Replaces the value of the first local property with the same name, so set never creates
		// a duplicate local entry; only createProperty appends unconditionally.
		for (Property property : localProperties) {
			if (property.getName().equals(propertyProfile.getName())) {
				property.setValue(value);
				return;
			}
		}
		Property newProperty = new Property(propertyProfile, this.document.manager);
		newProperty.setValue(value);
		localProperties.add(newProperty);
	}

	/**
	 * ストリームから読み込み
	 * @param reader

	 * @return 常に false
	 * @throws XMLStreamException XMLストリーム
	 * @throws PpsDocumentsException Ppsドキュメント
	 * @throws ParseException 解析
	 */
	protected boolean read(XMLStreamReader reader) throws XMLStreamException, PpsDocumentsException, ParseException
	{
		// Expects the reader to be on this object's start tag. Its attributes are read first, and
		// each one present is stored through set under its property name, so those values arrive
		// as strings.
		String ns = document.manager.getNsAll();
		PrintStream warningStream = document.manager.getWarningOutputStream();
		
		for (PropertyProfile propertyProfile : domainObjectProfile.getLocalProperties()) {
			String value = reader.getAttributeValue(null, propertyProfile.getAttributeName());
			if (value != null)
				set(propertyProfile.getName(), value);
		}
		// Consumes events until this object's end tag. Each child's read runs recursively and
		// returns after its own end tag, so nested same-named elements do not end this loop early.
		while (reader.hasNext()) {
			int nodeType = reader.next();
			if (reader.isWhiteSpace())
				continue;

			//名前空間が合わないときは飛ばす
			if (!ns.equals(reader.getNamespaceURI()))
				continue;

			if (nodeType == XMLStreamConstants.START_ELEMENT) {
				String localName = reader.getLocalName();
				String propertyTypeString = reader.getAttributeValue(null, "type");
				boolean found = false;
				// The first profile whose element name matches, and whose modifier is null or
				// equals the "type" attribute, wins. A profile without a modifier placed earlier
				// therefore takes elements of every type.
				for (DomainObjectProfile profile : domainObjectProfile.getPropertyObjects()) {
					if (!localName.equals(profile.getElementName()))
						continue;
					String modifier = profile.getModifier();
					if (modifier != null && !modifier.equals(propertyTypeString))
						continue;
					// The child is attached before it reads, so its parent link already exists
					// while its own attributes are stored through set.
					DomainObject childObj = new DomainObject(document, profile);
					childObj.parent = this;
					propertyObjects.add(childObj);
					childObj.read(reader);
					found = true;
					break;
				}
				// An undefined element is reported and skipped with its subtree, and the loop carries
				// on with the following nodes at this level.
				if (!found) {
					//定義されていない要素の場合ワーニングを表示しておく
					if (warningStream != null)
						warningStream.println("プロファイルに定義されていない要素です。" + localName + "[@type=" + propertyTypeString + "]");
					Util.SkipElements(localName, ns, reader);
				}
				continue;
			}

			// Only an end tag with this object's element name stops the loop; the final false is
			// constant and carries no status.
			if (nodeType == XMLStreamConstants.END_ELEMENT) {
				String name = reader.getLocalName();
				if (name.equals(elementName))
					break;
			}
		}
		return false;
	}

	/**
	 * ストリームに書き込み
	 * @param writer		ライター
	 * @param depth			インデントする段階
	 * @throws XMLStreamException XMLストリーム
	 * @throws PpsDocumentsException Ppsドキュメント
	 */
	protected void write(XMLStreamWriter writer, int depth) throws XMLStreamException, PpsDocumentsException
	{
		DocumentManager manager = document.manager;
		String ns = manager.getNsAll();

		//この要素が空要素か判定
		boolean isEmptyElement = propertyObjects.size() == 0;
		XMLWriteHelper.writeIndent(writer, depth);
		if (isEmptyElement)
			writer.writeEmptyElement("", elementName, ns);
		else
			writer.writeStartElement("", elementName, ns);

		//修飾子の書き込み
		if (modifier != null)
			writer.writeAttribute("type", modifier);

		//ローカルタグの書き込み
		for (Property property : localProperties)
			property.write(writer);

		//空要素でないときは下位タグを書き込み
		if (!isEmptyElement) {
			XMLWriteHelper.writeNewLine(writer);
			//ElementList定義順に出力
			for (String elementName : ElementList) {
				for (DomainObject propertyObject : propertyObjects) {
					if (propertyObject.elementName.equals(elementName))
						propertyObject.write(writer, depth + 1);
				}
			}
		}
		//終了タグ
		if (!isEmptyElement) {
			XMLWriteHelper.writeIndent(writer, depth);
			writer.writeEndElement();
		}
		XMLWriteHelper.writeNewLine(writer);
	}

	/**
	 * このオブジェクトからprofileを取得する
	 * @return 取得されたプロファイルリスト(重複は含まない)
	 */
	public DomainObjectProfile[] getPropertyObjectProfiles()
	{
		// contains uses equals, so a profile equal to an earlier one is left out; the order
		// follows the first child that uses each profile.
		List<DomainObjectProfile> list = new ArrayList<DomainObjectProfile>();
		for ( DomainObject propertyObject : propertyObjects ) {
			DomainObjectProfile profile = propertyObject.getProfile();
			if (!list.contains(profile))
				list.add(profile);
		}
		return list.toArray(new DomainObjectProfile[0]);
	}
}
