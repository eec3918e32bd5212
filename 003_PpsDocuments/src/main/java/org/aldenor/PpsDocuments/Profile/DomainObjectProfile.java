/*
 * Builds a tree of domain objects, each with its own properties and child objects, where the
 * position of a property in the tree comes from its path. Adding a property splits the path, finds
 * or creates a child object for each leading part, and attaches the property to the deepest one it
 * reaches. Lookups search the local properties first and then each child in turn. Each child keeps
 * a reference to its parent and has a depth one greater than its parent's.
 */
package org.aldenor.PpsDocuments.Profile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.aldenor.PpsDocuments.ObjectPath;
import org.aldenor.PpsDocuments.Property;
import org.aldenor.PpsDocuments.util.BinaryStringParameters;
import org.aldenor.PpsDocuments.util.Util;

public final class DomainObjectProfile {

	/**
	 * ドメイン構造を保持するクラスである。
	 */

	protected String name;

	/**
	 * Taken from the path at construction; modifier comes from the same parsed ObjectPath.
	 */
	protected String elementName;

	protected String description;

	protected String modifier;

	protected PropertyProfile primaryKey;

	/**
	 * Set to the same path value as path at construction.
	 */
	protected String primitive;

	protected int depth;

	protected String path;

	protected List<PropertyProfile> localProperties;

	protected List<DomainObjectProfile> subObjects;

	/**
	 * 親オブジェクトを取得します。親オブジェクトがnullで有る場合には、最上位階層クラスであることが分かります。
	 */
	protected DomainObjectProfile parent;

	protected DomainObjectProfile(String name, String path, int depth, DomainObjectProfile parent, String description)
			throws ParseException {
		this.name = name;
		this.primitive = path;
		this.path = path;
		this.depth = depth;
		this.parent = parent;
		this.description = description;
		ObjectPath oPath = new ObjectPath(path);
		elementName = oPath.getElementName();
		modifier = oPath.getAttributeValue();
		localProperties = new ArrayList<PropertyProfile>();
		subObjects = new ArrayList<DomainObjectProfile>();
	}

	/**
	 * Missing child objects along the path are created as a side effect, and the property's parent
	 * is set to whichever object receives it.
	 */
	protected PropertyProfile addProperty(String name, String path, Property.DataTypes dataType, boolean isMultiple,
			int multiLimit, String description) throws ParseException {
		PropertyProfile propertyProfile = new PropertyProfile(name, path, dataType, isMultiple, multiLimit, description);
		DomainObjectProfile subProfile = getLowestObject(path);
		if (subProfile != null) {
			subProfile.getLocalProperties().add(propertyProfile);
			propertyProfile.setParent(subProfile);
		} else {
			localProperties.add(propertyProfile);
			propertyProfile.setParent(this);
		}
		return propertyProfile;
	}

	/**
	 * Depth-first search that returns the first match, checking local properties before those of
	 * any child.
	 */
	public PropertyProfile getProperty(String name) {
		PropertyProfile result = getPropertyLocal(name);
		if (result == null) {
			for (DomainObjectProfile object : subObjects) {
				result = object.getProperty(name);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	public PropertyProfile getPropertyLocal(String propertyName) {

		// A null or empty name returns null without searching.
		if (propertyName == null || propertyName.length() == 0) {
			return null;
		}
		PropertyProfile result = null;
		for (PropertyProfile property : localProperties) {
			if (propertyName.equals(property.getName())) {
				result = property;
				break;
			}
		}
		return result;
	}

	/**
	 * Builds a new list with local properties first and then each child's properties, recursively,
	 * in child order.
	 */
	public List<PropertyProfile> getAllProperties() {
		List<PropertyProfile> list = new ArrayList<PropertyProfile>();
		list.addAll(localProperties);
		for (DomainObjectProfile object : subObjects) {
			list.addAll(object.getAllProperties());
		}
		return list;
	}

	/**
	 * Util.divide splits the path into two parts; the first part selects or creates a child
	 * object, and the rest is resolved inside that child. The recursion ends when the first part
	 * is null or empty.
	 */
	private DomainObjectProfile getLowestObject(String path) throws ParseException {
		BinaryStringParameters params = new BinaryStringParameters();
		Util.divide(path, params);
		String path1 = params.param1;
		String path2 = params.param2;

		DomainObjectProfile subObject = createSubObject(path1);
		if (subObject == null) {
			return null;
		}
		DomainObjectProfile lowest = subObject.getLowestObject(path2);
		if (lowest == null) {
			return subObject;
		} else {
			return lowest;
		}
	}

	/**
	 * Returns an existing child with exactly this path, or creates and keeps a new one with a null
	 * name, an empty description, this object as parent and depth + 1.
	 */
	private DomainObjectProfile createSubObject(String path) throws ParseException {
		if (path == null || path.length() == 0) {
			return null;
		}
		for (DomainObjectProfile obj : subObjects) {
			if (obj.getPath().equals(path)) {
				return obj;
			}
		}
		DomainObjectProfile newObj = new DomainObjectProfile(null, path, depth + 1, this, "");
		subObjects.add(newObj);
		return newObj;
	}

	/**
	 * Compares by reference and searches the whole subtree, including this object.
	 */
	public boolean hasProfileObject(DomainObjectProfile domainObjectProfile) {
		if (this == domainObjectProfile) {
			return true;
		}
		for (DomainObjectProfile profile : subObjects) {
			if (profile == domainObjectProfile) {
				return true;
			}
			if (profile.hasProfileObject(domainObjectProfile)) {
				return true;
			}
		}
		return false;
	}

	public boolean contains(String propertyName) {
		if (getProperty(propertyName) != null) {
			return true;
		} else {
			return false;
		}
	}

	public String getName() {
		return name;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String value) {
		elementName = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}

	public String getModifier() {
		return modifier;
	}

	public PropertyProfile getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PropertyProfile value) {
		primaryKey = value;
	}

	public String getPrimitive() {
		return primitive;
	}

	public int getDepth() {
		return depth;
	}

	public String getPath() {
		return path;
	}

	public ObjectPath getPathObject() throws ParseException {
		return new ObjectPath(path);
	}

	public DomainObjectProfile getSubObject(String elementName, String modifier) {
		for (DomainObjectProfile pObj : subObjects) {
			// Objects.equals lets a null modifier match a child whose modifier is also null.
			if (pObj.getElementName().equals(elementName) && Objects.equals(pObj.getModifier(), modifier)) {
				return pObj;
			}
		}
		return null;
	}

	public List<PropertyProfile> getLocalProperties() {
		return localProperties;
	}

	public List<DomainObjectProfile> getPropertyObjects() {
		return subObjects;
	}

	public DomainObjectProfile getParent() {
		return parent;
	}

	public PropertyProfile addUserProperty(String propertyName, Property.DataTypes dataType, String description)
			throws ParseException {
		// ユーザー定義属性は Spec[@type='user:名前'] 配下の値(@value)として追加する。
		String typeString;
		// Time maps to "Time", Qty to "Qty", and every other data type to "Char".
		if (dataType == Property.DataTypes.Time) {
			typeString = "Time";
		} else if (dataType == Property.DataTypes.Qty) {
			typeString = "Qty";
		} else {
			typeString = "Char";
		}
		// For example, name "Color" with type Char gives the path
		// Spec[@type='user:Color']/Char/@value, which places the property on the object that path
		// leads to.
		PropertyProfile propertyProfile = addProperty(propertyName,
				"Spec[@type='user:" + propertyName + "']/" + typeString + "/@value", dataType, false, 0, description);
		propertyProfile.setExtended(true);
		return propertyProfile;
	}
}
