/*
 * Pairs a document name with the domain object profile it is based on, and forwards user property
 * definitions to that object profile.
 */
package org.aldenor.PpsDocuments.Profile;

import java.text.ParseException;

import org.aldenor.PpsDocuments.Property;

public final class DocumentProfile {

	private String name;
	private DomainObjectProfile domainObjectProfile;

	protected DocumentProfile(String name, DomainObjectProfile domainObjectProfile) {
		this.name = name;
		this.domainObjectProfile = domainObjectProfile;
	}

	public PropertyProfile addUserProperty(String name, Property.DataTypes dataType, String description)
			throws ParseException {
		return domainObjectProfile.addUserProperty(name, dataType, description);
	}

	public String getName() {
		return name;
	}

	public String getObjectName() {
		return domainObjectProfile.getName();
	}

	public DomainObjectProfile getObjectProfile() {
		return domainObjectProfile;
	}

	public PropertyProfile setUserProperty(String name, Property.DataTypes dataType) throws ParseException {
		// Removes a leading "user:" prefix, so "user:Size" is added as "Size", with an empty
		// description.
		if (name.startsWith("user:")) {
			name = name.substring(5);
		}
		return domainObjectProfile.addUserProperty(name, dataType, "");
	}
}
