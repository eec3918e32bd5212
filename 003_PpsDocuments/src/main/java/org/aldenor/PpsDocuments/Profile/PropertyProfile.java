/*
 * Holds the settings of one profile property: its name, path, data type, whether it repeats and
 * its limit, a description and an extended flag, plus a link to the owning DomainObjectProfile
 * that getMultipleDefinition walks upward.
 */
package org.aldenor.PpsDocuments.Profile;

import org.aldenor.PpsDocuments.PpsDocumentsException;
import org.aldenor.PpsDocuments.Property;

public final class PropertyProfile {
	private String name;
	private String path;
	private boolean isMulti;
	private Property.DataTypes dataType;
	private int multiLimit;

	protected PropertyProfile(String name, String path,
			Property.DataTypes dataType, boolean isMultiple,
			int multipleLimit, String description) {
		this.name = name;
		this.path = path;
		this.dataType = dataType;
		this.isMulti = isMultiple;
		this.multiLimit = multipleLimit;
		this.description	= description;
	}

	public String getAttributeName() {
		// Returns the text after the last '@', so "Item/@code" gives "code"; a path without '@'
		// gives null.
		int p = path.lastIndexOf("@");
		if (p < 0) {
			return null;
		} else {
			return path.substring(p + 1);
		}
	}

	/**
	 * Climbs from this property's parent to the root and returns the object just below the root:
	 * with parents C to B to A, where A has no parent, it returns B, and if the parent is itself
	 * the root, null. Climbing eleven levels without reaching a root is treated as a cycle.
	 */
	public DomainObjectProfile getMultipleDefinition()
			throws PpsDocumentsException {
		DomainObjectProfile profile = getParent();
		DomainObjectProfile child = null;
		for (int i = 0; true; i++) {
			if (i > 10) {
				throw new PpsDocumentsException("プロファイルオブジェクトが循環しています。"
						+ profile.name);
			}
			if (profile.getParent() == null) {
				if (child != null) {
					return child;
				} else {
					return null;
				}
			}
			child = profile;
			profile = profile.getParent();
		}
	}
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isMultiple() {
		return isMulti;
	}

	public Property.DataTypes getDataType() {
		return dataType;
	}

	public void setDataType(Property.DataTypes value) {
		dataType = value;
	}

	public int getMultiLimit() {
		return multiLimit;
	}

	public void setMultiLimit(int value) {
		multiLimit = value;
	}
	/**
	 * Starts false and is only set from a primitive, so it is never null.
	 */
	private Boolean extended = false;
	private String description;
	public Boolean isExtended() {
		return extended;
	}

	public void setExtended(boolean value) {
		extended = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		description = value;
	}
	private DomainObjectProfile parent;

	public DomainObjectProfile getParent() {
		return parent;
	}

	public void setParent(DomainObjectProfile value) {
		parent = value;
	}

}
